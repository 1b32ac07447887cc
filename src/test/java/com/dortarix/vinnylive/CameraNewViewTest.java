/*
 * Robolectric tests for CameraNewView against shadow cameras, with a back camera 0 and a front
 * camera 1 registered before each test. They check the view's layout size for each pixel type and
 * orientation, and that the surface-texture callbacks open and release the camera. They check the
 * toast shown when no camera exists. They check that preview frames reach a local publisher and
 * player only while publishing, with the first frame saved as a JPEG. They also check camera
 * switching and the torch.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraNewViewTest implements Constants {

	/**
	 * One 640x480 4:2:0 frame: 307200 luma bytes plus half that again for chroma, 460800 in all.
	 */
	private static final int FRAME = 640 * 480 * 3 / 2;
	private Activity activity;
	private CameraNewView view;

	@Before
	public void device() {
		// an ordinary device: camera 0 faces back, camera 1 front
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// setup() takes the activity through create, start and resume, so its window and display
		// exist when the view is made.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setRequestedOrientation(Screen_orientation_portrait);
		view = new CameraNewView(activity);
	}

	/**
	 * Opens and releases the camera once, only to list continuous-video focus as supported, so the
	 * focus mode asserted later is in the camera's list.
	 */
	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		camera.release();
	}

	private Camera camera() {
		// The view keeps its Camera private; the tests need that very object to query its shadow.
		return ReflectionHelpers.getField(view, "mCamera");
	}

	/**
	 * The six values are compared as one list, so a failure shows them all. Left and right margins
	 * must both be xoff and top and bottom both yoff.
	 */
	private void assertLayout(int width, int height, int xoff, int yoff) {
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(width, height, xoff, yoff, xoff, yoff),
				Arrays.asList(p.width, p.height, p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin));
	}

	@Test
	public void layoutCoversTheScreenAtThePreviewsAspect() {
		// the default screen is 320x470; portrait leaves 40 px for the menu and shows the frame turned
		view.init(TYPE_HDPI, activity, new FrameLayout.LayoutParams(-1, -1));
		// init keeps the subclass of LayoutParams it is given, so the view fits whatever parent
		// the caller uses.
		assertTrue(view.getLayoutParams() instanceof FrameLayout.LayoutParams);
		// A turned 640x480 frame is 3:4, so 430 rows need 430 * 480 / 640 = 322.5, cut to 322
		// columns. That is 2 more than the screen, so each side gets -1.
		assertLayout(322, 430, -1, 0);

		view.init(TYPE_XHDPI, activity, new LinearLayout.LayoutParams(-1, -1));
		assertTrue(view.getLayoutParams() instanceof LinearLayout.LayoutParams);
		// 320 columns at a turned 16:9 frame give 320 * 16 / 9 = 568 rows. The asserted top and
		// bottom margins are each 430 - 568 = -138.
		assertLayout(320, 568, 0, -138);

		RuntimeEnvironment.setQualifiers("+land");
		activity.setRequestedOrientation(Screen_orientation_landscape);
		// Pixel type 9 is unknown and falls back to TYPE_HDPI.
		view.init(9, activity, new RelativeLayout.LayoutParams(-1, -1));
		assertEquals(TYPE_HDPI, view.getPixel_type());
		assertTrue(view.getLayoutParams() instanceof RelativeLayout.LayoutParams);
		// The full 470 width gives 470 * 480 / 640 = 352.5, cut to 352 rows, centred on the
		// 320-pixel height with margins of (320 - 352) / 2 = -16.
		assertLayout(470, 352, 0, -16);
	}

	@Test
	public void previewOpensAndReleasesTheCamera() {
		view.init(TYPE_HDPI, activity, new FrameLayout.LayoutParams(-1, -1));
		// Calling the texture callback directly is what opens the camera; no real surface is
		// drawn.
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		Camera camera = camera();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
		// With no camera chosen yet, the view opens the front one, which is id 1 here.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, info.facing);
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(Arrays.asList(640, 480), Arrays.asList(size.width, size.height));
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
		// The view gives the camera a callback buffer the size of exactly one preview frame.
		assertEquals(FRAME, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
		// front camera at 270 degrees on an unturned display, mirrored
		assertEquals(90, shadowOf(camera).getDisplayOrientation());

		// Destroying the texture must return true and release the camera. The later destroyCamera
		// call must then cope with a camera that is already released.
		assertTrue(view.onSurfaceTextureDestroyed(null));
		assertTrue(shadowOf(camera).isReleased());
		view.destroyCamera();
	}

	@Test
	public void cameraThatCannotBeOpenedShowsAToast() {
		// With no camera info registered, opening fails, and the view reports this with a toast
		// instead of throwing.
		ShadowCamera.clearCameraInfo();
		view.init(TYPE_HDPI, activity, new FrameLayout.LayoutParams(-1, -1));
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		assertEquals("调用摄像头失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishingPushesPreviewFramesAndSavesTheFirst() throws Exception {
		String url = "rtmp://live.example/app/camera";
		// The shared push parameters are set to the same pixel type as the view, so the published
		// size matches the 640x480 preview.
		LiveParam.getPushParam().setPixel_type(TYPE_HDPI);
		NativeLive publisher = new NativeLive(NativeLive.LiveCreateType.kLivePublish.getValue());
		publisher.SetParam(LiveParam.getPushParam().getParamStr(activity));
		publisher.StartPublish(url);
		Recorder seen = new Recorder();
		NativeLive player = new NativeLive(NativeLive.LiveCreateType.kLivePlayer.getValue());
		// A player on the same address records what the publisher sends.
		player.AddObs(new LiveObs(seen));
		player.StartRecv(url);
		final LinkedBlockingQueue<String> pictures = new LinkedBlockingQueue<String>();
		view.init(TYPE_HDPI, activity, new FrameLayout.LayoutParams(-1, -1));
		view.setmNativeLive(publisher);
		view.setmCameraCallback(new CameraNewView.CameraCallback() {
			public void onFirstFrame(String firstFrameUrl) {
				pictures.add(firstFrameUrl);
			}
		});
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		ShadowCamera camera = shadowOf(camera());
		byte[] frame = new byte[FRAME];
		Arrays.fill(frame, (byte) 100);

		// This frame comes before startPublish and must not be pushed. Only the two frames after
		// it count, hence the 2 below.
		camera.invokePreviewCallback(frame);
		view.startPublish();
		camera.invokePreviewCallback(frame);
		camera.invokePreviewCallback(frame);
		assertEquals(2, seen.video.size());
		assertArrayEquals(frame, seen.video.get(0));
		// The expected 4 is the buffer added at opening plus one added back for each of the three
		// frames.
		assertEquals(4, camera.getAddedCallbackBuffers().size());

		// The picture is reported through the callback, so the test waits up to 10 s for it.
		String picture = pictures.poll(10, TimeUnit.SECONDS);
		assertTrue(new File(picture).exists());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture, bounds);
		// The stored JPEG is 480x640, which is the 640x480 frame turned to portrait.
		assertEquals(Arrays.asList(480, 640), Arrays.asList(bounds.outWidth, bounds.outHeight));
		Thread.sleep(200);
		// A further wait that finds nothing queued shows that only the first frame is saved.
		assertTrue(pictures.isEmpty());

		view.stopPublish();
		// After stopPublish, frames no longer reach the player, so the count stays 2.
		camera.invokePreviewCallback(frame);
		assertEquals(2, seen.video.size());
		view.destroyCamera();
		publisher.DestoryDortarixLive();
		player.DestoryDortarixLive();
	}

	@Test
	public void switchCameraAndFlash() {
		view.init(TYPE_HDPI, activity, new FrameLayout.LayoutParams(-1, -1));
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		Camera front = camera();
		// Starting from the front camera, changeCamera releases the old Camera and opens and
		// previews the back one.
		view.changeCamera();
		assertEquals(CAMERA_BACK, view.getmCameraId());
		assertEquals(CAMERA_BACK, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());
		assertTrue(shadowOf(camera()).isPreviewing());

		// changeFlash alternates between torch and off, and returns true when the torch goes on.
		assertTrue(view.changeFlash());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertFalse(view.changeFlash());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

		Camera back = camera();
		view.changeCamera();
		assertEquals(CAMERA_FRONT, ShadowCamera.getLastOpenedCameraId());
		// Switching back must give a new Camera object, not the released one.
		assertNotSame(back, camera());
		assertTrue(shadowOf(back).isReleased());
		view.destroyCamera();
	}
}
