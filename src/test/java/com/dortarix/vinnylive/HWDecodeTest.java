/*
 * Robolectric tests of hardware H.264 decoding through ShadowMediaCodec. One test runs a publisher
 * and a player set to hardware decoding. It checks the decoder's init and destroy events and the
 * frames passed to the callback. The other test drives VideoDecoder directly with a planar decoder
 * whose rows are padded to a wider stride. It checks that the output comes back packed to 640x480,
 * plane by plane.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class HWDecodeTest {

	/**
	 * One 640x480 4:2:0 frame of 460800 bytes, which is also the fake decoder's output buffer
	 * size.
	 */
	private static final int FRAME = 640 * 480 * 3 / 2;

	/** A decoder that reports no stride or crop keys and "decodes" a frame filled with the input's last byte. */
	private static final ShadowMediaCodec.CodecConfig.Codec DECODER = new ShadowMediaCodec.CodecConfig.Codec() {
		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			// The last input byte is the NAL payload the test varies, so each output frame carries
			// it in every byte.
			byte value = in.get(in.limit() - 1);
			// Filling up to FRAME makes each output exactly one frame.
			while (out.position() < FRAME) {
				out.put(value);
			}
		}
	};

	@Test
	public void hardwareDecodedFramesReachTheCallback() {
		// Input buffers of 1024 bytes hold the 5-byte NAL units, and each output buffer holds one
		// frame.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, FRAME, DECODER));
		Context context = RuntimeEnvironment.getApplication();
		String url = "rtmp://live.example/app/hardware";
		LiveParam.getPushParam().setPixel_type(1);
		LiveParam.getWarchParam().setVideo_decoder_mode(LiveParam.VideoDecoderMode.kVideoDecoderModeHardware.getValue());
		NativeLive publisher = new NativeLive(NativeLive.LiveCreateType.kLivePublish.getValue());
		publisher.SetParam(LiveParam.getPushParam().getParamStr(context));
		publisher.StartPublish(url);
		Recorder seen = new Recorder();
		NativeLive player = new NativeLive(NativeLive.LiveCreateType.kLivePlayer.getValue());
		player.AddObs(new LiveObs(seen));
		player.SetParam(LiveParam.getWarchParam().getParamStr(context));
		player.StartRecv(url);
		// LiveParam's watch settings are shared. This player already took the hardware setting
		// through SetParam, so resetting it here leaves later players with software decoding.
		LiveParam.getWarchParam().setVideo_decoder_mode(LiveParam.VideoDecoderMode.kVideoDecoderModeSoftware.getValue());
		// The entry after the first event is the decoder init, which carries the stream size as
		// JSON.
		assertEquals(LiveObs.HWDecoder_Video_Init + " {\"width\":640,\"height\":480}", seen.events.get(1));

		// the first output is the format change; the decoded frames follow, a push behind
		for (int i = 1; i <= 3; i++) {
			publisher.PushH264DataTs(new byte[] {0, 0, 0, 1, (byte) i}, 5, 1, i * 40L);
		}
		// Three pushes give only two frames. Frame 0 carries payload 1 and frame 1 payload 2.
		assertEquals(2, seen.video.size());
		assertEquals(FRAME, seen.video.get(0).length);
		assertEquals(1, seen.video.get(0)[FRAME - 1]);
		assertEquals(2, seen.video.get(1)[0]);
		// In hardware mode, no raw H.264 reaches onH264Video.
		assertEquals(0, seen.h264.size());

		// a new HWDecoder_Video_Init closes the decoder: the next one starts with its format change
		player.StartRecv(url);
		// Push 9 only gives the new decoder's format change, so the count stays 2. Push 10 then
		// lets out the frame made from 9.
		publisher.PushH264Data(new byte[] {0, 0, 0, 1, 9}, 5, 1);
		assertEquals(2, seen.video.size());
		publisher.PushH264Data(new byte[] {0, 0, 0, 1, 10}, 5, 1);
		assertEquals(9, seen.video.get(2)[0]);

		player.StopRecv();
		// StopRecv ends with the destroy event and an empty JSON object.
		assertEquals(LiveObs.HWDecoder_Video_Destory + " {}", seen.events.get(seen.events.size() - 1));
		publisher.DestoryDortarixLive();
		player.DestoryDortarixLive();
	}

	@Test
	public void paddedPlanarFrameIsCopiedPlaneByPlane() {
		// Rows are 704 bytes, 64 more than the 640 visible. Chroma rows scale the same way, so 320
		// visible bytes take 352.
		final int stride = 704;
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, stride * 480 * 3 / 2, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
				// The padded row length reaches the decoder through the format's "stride" key.
				format.setInteger("stride", stride);
			}

			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				// 640x480 of Y (1), then 320x240 each of U (2) and V (3), every row padded with 9
				for (int plane = 1, rows = 480, width = 640; plane <= 3; plane++, rows = 240, width = 320) {
					// Each plane holds rows times padded width. Y is 480 * 704 = 337920 bytes and
					// U and V are 240 * 352 = 84480 each. Together they make 506880, which is 704
					// * 480 * 3 / 2, the output buffer size.
					for (int i = 0; i < rows * width * stride / 640; i++) {
						out.put((byte) (i % (width * stride / 640) < width ? plane : 9));
					}
				}
			}
		}));
		VideoDecoder decoder = new VideoDecoder(640, 480);
		// init returns 0 on success.
		assertEquals(0, decoder.init());
		LiveObs.DecodeVideoInfo frame = new LiveObs.DecodeVideoInfo();
		decoder.Decode(new byte[] {0, 0, 0, 1, 1}, 40);
		decoder.GetDecodeVideoFrame(frame);
		decoder.Decode(new byte[] {0, 0, 0, 1, 2}, 80);
		// The first Decode's output is the format change, so the frame is read after the second
		// Decode; the first read only drains it.
		assertTrue(decoder.GetDecodeVideoFrame(frame) >= 0);
		byte[] expected = new byte[FRAME];
		// Packed planar layout with the padding dropped: Y fills 0 to 307199, U fills 307200 to
		// 383999 and V fills 384000 to 460799.
		Arrays.fill(expected, 0, 640 * 480, (byte) 1);
		Arrays.fill(expected, 640 * 480, 640 * 480 * 5 / 4, (byte) 2);
		Arrays.fill(expected, 640 * 480 * 5 / 4, FRAME, (byte) 3);
		assertArrayEquals(expected, frame.data);
		decoder.close();
	}
}
