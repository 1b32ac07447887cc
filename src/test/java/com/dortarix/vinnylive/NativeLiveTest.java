/*
 * Exercises NativeLive's Java API. It covers instance lifecycle and return codes, and a
 * publish-to-watch round trip within the test for raw video, PCM, H.264 and AAC. It covers connect
 * and parameter errors reported as events, the static pixel converters on tiny hand-made frames,
 * and OptimizationUtil's watermark setup.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLiveTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void liveInstance() {
		// EnableDebug is called on the class, so the test turns it off again before it ends.
		NativeLive.EnableDebug(true);
		NativeLive live = new NativeLive(NativeLive.LiveCreateType.kLivePublish.getValue());
		assertTrue(live.GetVersion().length() > 0);
		assertEquals(0, live.AddObs(new LiveObs(new Recorder())));
		assertEquals(0, live.SetParam(LiveParam.getPushParam().getParamStr(context)));
		assertEquals(0, live.GetRealityBufferTime());
		live.DestoryDortarixLive();
		// After DestoryDortarixLive, the instance answers calls with a negative code.
		assertTrue(live.SetParam("{}") < 0);
		NativeLive.EnableDebug(false);

		// An instance made with type 7 rejects AddObs and StartPublish with negative codes instead
		// of throwing.
		NativeLive unknownType = new NativeLive(7);
		assertTrue(unknownType.AddObs(new LiveObs()) < 0);
		assertTrue(unknownType.StartPublish("rtmp://x") < 0);
	}

	@Test
	public void publishAndWatch() {
		String url = "rtmp://live.example/app/publish-and-watch";
		LiveParam.getPushParam().setPixel_type(1);
		LiveParam.getWarchParam().setVideo_decoder_mode(LiveParam.VideoDecoderMode.kVideoDecoderModeSoftware.getValue());
		Recorder pubSeen = new Recorder(), seen = new Recorder();
		NativeLive publisher = new NativeLive(NativeLive.LiveCreateType.kLivePublish.getValue());
		publisher.AddObs(new LiveObs(pubSeen));
		publisher.SetParam(LiveParam.getPushParam().getParamStr(context));
		assertEquals(0, publisher.StartPublish(url));
		NativeLive player = new NativeLive(NativeLive.LiveCreateType.kLivePlayer.getValue());
		player.AddObs(new LiveObs(seen));
		player.SetParam(LiveParam.getWarchParam().getParamStr(context));
		assertEquals(0, player.StartRecv(url));

		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 7);
		byte[] pcm = {1, 2, 3, 4};
		byte[] nal = {0, 0, 0, 1, 0x65};
		// Each push must return 0. The player must then get the frame, the PCM and the NAL
		// unchanged.
		assertEquals(0, publisher.PushVideoData(frame, 0, 0L));
		assertEquals(0, publisher.PushAudioData(pcm, 4));
		assertEquals(0, publisher.PushH264Data(nal, nal.length, 1));
		assertEquals(0, publisher.PushAACData(pcm, 4));

		// Each side logs exactly one event, the connect, carrying the address.
		assertEquals(Arrays.asList(LiveObs.OK_PublishConnect + " " + url), pubSeen.events);
		assertEquals(Arrays.asList(LiveObs.OK_WatchConnect + " " + url), seen.events);
		assertArrayEquals(frame, seen.video.get(0));
		assertArrayEquals(pcm, seen.audio.get(0));
		assertArrayEquals(nal, seen.h264.get(0));

		player.StopRecv();
		publisher.PushVideoData(frame, 0, 0L);
		// After StopRecv the player gets no more frames, so the count stays 1.
		assertEquals(1, seen.video.size());
		publisher.StopPublish();
		// Once publishing stops, pushes fail with a negative code.
		assertTrue(publisher.PushAudioData(pcm, 4) < 0);
		publisher.DestoryDortarixLive();
		player.DestoryDortarixLive();
	}

	@Test
	public void connectErrorsAreReported() {
		Recorder seen = new Recorder();
		NativeLive live = new NativeLive(NativeLive.LiveCreateType.kLivePlayer.getValue());
		live.AddObs(new LiveObs(seen));
		assertTrue(live.StartRecv("rtmp://live.example/app/nobody") < 0);
		assertTrue(live.StartPublish("") < 0);
		// StartRecv to an address that nobody publishes fails and posts ERROR_WatchConnect.
		assertEquals(LiveObs.ERROR_WatchConnect + " rtmp://live.example/app/nobody", seen.events.get(0));
		// StartPublish with an empty address on this player-type instance posts ERROR_Param with
		// some message.
		assertTrue(seen.events.get(1).startsWith(LiveObs.ERROR_Param + " "));
		live.DestoryDortarixLive();
	}

	@Test
	public void pixelHelpers() {
		// 4x2 frame: Y 0..7, then two V,U pairs
		byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21};
		byte[] out = new byte[12];
		NativeLive.SwapNV212YuvPlanar(nv21, out, 4, 2);
		// Planar output copies Y, then puts all of U (20, 21) before all of V (10, 11).
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 10, 11}, out);
		OptimizationUtil.SwapNV212SemiPlanar(nv21, out, 4, 2);
		// Semi-planar output turns each V,U pair into U,V: 20, 10, 21, 11.
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11}, out);
		// YV12 holds the V plane (10, 11) before U (20, 21). Both converters must give the same
		// results they gave for NV21.
		byte[] yv12 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};
		NativeLive.SwapYV122YuvPlanar(yv12, out, 4, 2);
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 10, 11}, out);
		OptimizationUtil.SwapYV122SemiPlanar(yv12, out, 4, 2);
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11}, out);

		// 4x2 turns to 2x4: clockwise for the back camera, counter-clockwise for the front
		NativeLive.YUV420spRotate90(nv21, out, 4, 2, 0);
		// Clockwise, each new row reads an old column from the bottom up: (4, 0), then (5, 1). The
		// one chroma row of two pairs stays in order.
		assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 10, 20, 11, 21}, out);
		NativeLive.YUV420spRotate90(nv21, out, 4, 2, 1);
		// Counter-clockwise, the rows start from the old last column, read top-down as (3, 7), and
		// the two chroma pairs swap places.
		assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 11, 21, 10, 20}, out);

		// red and three black pixels, R,G,B,A each
		byte[] rgba = {(byte) 255, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
		byte[] yuv = new byte[6];
		NativeLive.ConvertABGR8888ToYUV420SP(rgba, yuv, 2, 2);
		// These match the BT.601 limited-range values: black gives Y 16, and pure red gives Y 82,
		// V 240 and U 90. The pair is stored V first. It takes red's values alone and does not
		// average the block.
		assertArrayEquals(new byte[] {82, 16, 16, 16, (byte) 240, 90}, yuv);

		// one pixel a row, rows 6 bytes apart, from offset 1
		byte[] plane = {9, 1, 2, 3, 4, 9, 9, 5, 6, 7, 8, 9};
		byte[] packed = new byte[8];
		NativeLive.ConvertABGRPlaneToData(plane, packed, 1, 2, 6, 1);
		// Four bytes are copied per pixel: bytes 1 to 4 from row 0 and 7 to 10 from row 1,
		// skipping the 9s.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, packed);
	}

	@Test
	public void waterMark() throws Exception {
		java.io.File png = java.io.File.createTempFile("mark", ".png");
		java.nio.file.Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0});
		// The file holds nothing past the PNG signature and one byte, yet it is accepted; the GIF
		// header after it is refused.
		assertTrue(OptimizationUtil.InitWaterMarkPngFile(png.getPath(), 2, 2, 0.5));
		java.nio.file.Files.write(png.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 0, 0});
		assertTrue(!OptimizationUtil.InitWaterMarkPngFile(png.getPath(), 2, 2, 0.5));
		byte[] src = {1, 2, 3, 4, 5, 6}, dst = new byte[6];
		// A 2x2 4:2:0 frame is 6 bytes. Here dst comes back equal to src, and a 5-byte dst is
		// refused.
		assertTrue(OptimizationUtil.InitWaterMark(src, dst, 2, 2, 0, 0, 0.5));
		assertArrayEquals(src, dst);
		assertTrue(!OptimizationUtil.InitWaterMark(src, new byte[5], 2, 2, 0, 0, 0.5));
		OptimizationUtil.UnInitWaterMark();
	}
}
