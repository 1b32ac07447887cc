/*
 * Shows the camera preview in a TextureView and, while publishing, hands each preview frame to
 * NativeLive. init sizes and places the view so it covers the screen at the preview's aspect
 * ratio, and registers the view as its own SurfaceTextureListener. The camera is opened and
 * previewed only when the texture becomes available, and released when the texture is destroyed.
 * Frames arrive through one reused callback buffer; the first frame seen while publishing is
 * copied to a background thread, written as a JPEG file and reported through CameraCallback.
 */
package com.dortarix.vinnylive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CameraNewView extends TextureView implements TextureView.SurfaceTextureListener, Constants {

	public CameraNewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CameraNewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraNewView(Context context) {
		super(context);
	}

	/**
	 * Quality level from Constants; setPixel_type stores TYPE_HDPI for any value outside the three
	 * levels.
	 */
	private int pixel_type = TYPE_HDPI;

	/**
	 * Preview frame size in the camera's own landscape orientation; these defaults hold until
	 * setPixel_type replaces them, and they size the callback buffer and the saved frame.
	 */
	protected int mPreviewWidth = 640;

	protected int mPreviewHeight = 480;

	/**
	 * True between startPreview and stopPreview; destroyCamera reads it to decide whether
	 * stopPreview is needed.
	 */
	public boolean mIsPreviewing = false;

	/**
	 * Read on each preview frame; frames are pushed and the first frame saved only while this is
	 * true.
	 */
	private boolean mIsPublishing = false;

	private int mCameraId = CAMERA_FRONT;

	private Camera mCamera = null;

	protected Activity mActivity = null;

	private boolean mFlashLightOn = false;

	private boolean mIsMiddleScreen = true;

	private ViewGroup.LayoutParams layoutParams = null;

	private GestureUtils.Screen mScreen = null;

	private boolean mIsAutoFocus = true;

	private SurfaceTexture mSurfaceTexture;

	/**
	 * Set only by the preview callback and cleared nowhere in this class, so a later startPublish
	 * saves no second frame.
	 */
	private boolean isFirstFrameSaved = false;//是否已保存过第一帧

	private CameraCallback mCameraCallback = null;

	private NativeLive mNativeLive = null;

	public void setmCameraCallback(CameraCallback mCameraCallback) {
		this.mCameraCallback = mCameraCallback;
	}

	public void setPixel_type(int pixel_type) {
		if (pixel_type != TYPE_HDPI && pixel_type != TYPE_XHDPI && pixel_type != TYPE_XXHDPI) {
			this.pixel_type = TYPE_HDPI;
		} else {
			this.pixel_type = pixel_type;
		}
		mPreviewWidth = LiveParam.getVideoWidth(pixel_type);
		mPreviewHeight = LiveParam.getVideoHeight(pixel_type);
	}

	public int getPixel_type() {
		return pixel_type;
	}

	public int getmCameraId() {
		return mCameraId;
	}

	public void setmNativeLive(NativeLive mNativeLive) {
		this.mNativeLive = mNativeLive;
	}

	/**
	 * Resets state to front camera, autofocus on and not publishing, then sets the preview size.
	 * Without this call no surface listener is registered, so no camera is ever opened.
	 */
	public void init(int pixel_type, Activity activity, ViewGroup.LayoutParams layoutParams) {
		mActivity = activity;
		this.layoutParams = layoutParams;
		mIsPreviewing = false;
		mIsPublishing = false;
		mFlashLightOn = false;
		mIsAutoFocus = true;
		mIsMiddleScreen = true;
		mCameraId = CAMERA_FRONT;
		setPixel_type(pixel_type);
		this.setSurfaceTextureListener(this);
		mScreen = GestureUtils.getScreenPix(mActivity);
		if (mIsMiddleScreen) {
			// In portrait the frame is shown rotated 90 degrees, so the preview width is compared
			// against the screen height and the preview height against the screen width.
			if (activity.getRequestedOrientation() == Screen_orientation_portrait) {
				mScreen.heightPixels -= 40; // menu的高度为40，有待改善
				int screen_width = mScreen.widthPixels;
				int screen_height = mScreen.heightPixels;
				int viewWidth, viewHeight;
				// Picks the scale that makes the view cover the screen. Example: 1080x1880 screen,
				// 640x480 preview: 1080*640=691200 is not greater than 1880*480=902400, so
				// viewHeight=1880 and viewWidth=1880*480/640=1410.
				if ((screen_width * mPreviewWidth) > (screen_height * mPreviewHeight)) {
					viewWidth = screen_width;
					viewHeight = viewWidth * mPreviewWidth / mPreviewHeight;
				} else {
					viewHeight = screen_height;
					viewWidth = viewHeight * mPreviewHeight / mPreviewWidth;
				}
				// Negative when the view is wider than the screen; in the example
				// xoff=(1080-1410)/2=-165, so the overflow is cropped equally on both sides.
				int xoff = (screen_width - viewWidth) / 2;
				int yoff = screen_height - viewHeight; // 由于中间surfaceview有手势处理
															// 因此这变保持了相同的原样边距
				if (layoutParams instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams cameraLayoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
					cameraLayoutParams.setMargins(xoff, yoff, xoff, yoff);
					this.setLayoutParams(cameraLayoutParams);
				} else if (layoutParams instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams cameraLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
					cameraLayoutParams.setMargins(xoff, yoff, xoff, yoff);
					this.setLayoutParams(cameraLayoutParams);
				} else if (layoutParams instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
					cameraLayoutParams.setMargins(xoff, yoff, xoff, yoff);
					this.setLayoutParams(cameraLayoutParams);
				}
			} else {
				int screen_width = mScreen.widthPixels;
				int screen_height = mScreen.heightPixels;
				int viewWidth, viewHeight;
				// Same cover rule without rotation. Example: 1920x1080 screen, 640x480 preview:
				// 1920*480=921600 > 1080*640=691200, so viewWidth=1920, viewHeight=1440, and
				// yoff=(1080-1440)/2=-180 crops 180 px at top and bottom.
				if ((screen_width * mPreviewHeight) > (screen_height * mPreviewWidth)) {
					viewWidth = screen_width;
					viewHeight = viewWidth * mPreviewHeight / mPreviewWidth;
				} else {
					viewHeight = screen_height;
					viewWidth = viewHeight * mPreviewWidth / mPreviewHeight;
				}
				int xoff = (screen_width - viewWidth) / 2;
				int yoff = (screen_height - viewHeight) / 2;
				if (layoutParams instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams cameraLayoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
					cameraLayoutParams.setMargins(xoff, yoff, xoff, yoff);
					this.setLayoutParams(cameraLayoutParams);
				} else if (layoutParams instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams cameraLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
					cameraLayoutParams.setMargins(xoff, yoff, xoff, yoff);
					this.setLayoutParams(cameraLayoutParams);
				} else if (layoutParams instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
					cameraLayoutParams.setMargins(xoff, yoff, xoff, yoff);
					this.setLayoutParams(cameraLayoutParams);
				}
			}
			this.invalidate();
		}
	}

	/**
	 * mCamera must already be open; configures it, queues one frame buffer and starts preview on
	 * the given texture.
	 */
	private void startCameraPreview(SurfaceTexture surface) {
		mIsPreviewing = false;
		setCameraParameter();
		// Preview frames here use 12 bits per pixel, so 640x480 needs 640*480*3/2=460800 bytes;
		// the buffer has to fit the preview size set just before.
		mCamera.addCallbackBuffer(new byte[mPreviewWidth * mPreviewHeight * 3 / 2]);
		mCamera.setPreviewCallbackWithBuffer(mCameraPreviewCallback);
		int displayRotation = CameraSetting.getDisplayRotation(mActivity);
		int mOrientation = CameraSetting.getDisplayOrientation(displayRotation, mCameraId);
		// The display rotation is applied only in portrait; in landscape the frame is shown as
		// delivered.
		if (mActivity.getRequestedOrientation() == Screen_orientation_portrait) {
			mCamera.setDisplayOrientation(mOrientation);
		}
		try {
			mCamera.setPreviewTexture(surface);
		} catch (IOException ioe) {
			destroyCamera();
		}

		mCamera.startPreview();
		mIsPreviewing = true;
	}

	// 释放摄像头
	public void destroyCamera() {
		// Does nothing when no camera is open, so repeated calls are harmless. Frame delivery is
		// stopped first so mCameraPreviewCallback, which uses mCamera, receives no more frames
		// before release.
		if (mCamera != null) {
			mCamera.setPreviewCallbackWithBuffer(null);
			if (mIsPreviewing) {
				mCamera.stopPreview();
				mIsPreviewing = false;
			}
			mCamera.release();
			mCamera = null;
		}
	}

	private void setCameraParameter() {
		// A failure is passed on to the caller: the camera would keep its previous preview size,
		// which the callback buffer does not fit.
		try {
			Camera.Parameters parameters = mCamera.getParameters();

			// 设置预览width height
			parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
			// Continuous focus is set only with autofocus enabled; while it is on, focusOnTouch
			// returns early.
			if (mIsAutoFocus) {
				setFocusContinuousMode(parameters);
			}

			mCamera.setParameters(parameters);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Runs for each frame written into the queued buffer. The pushed rotate flag is 0 for the back
	 * camera and 1 for the front. The last step requeues the only buffer, so no further frame
	 * arrives until it runs.
	 */
	private Camera.PreviewCallback mCameraPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

			if (mIsPublishing) {
				//用多线程写图片
				if (!isFirstFrameSaved && mCameraCallback != null) {
					// The camera refills data once it is requeued below, so the thread's
					// constructor copies it here, on the callback thread.
					new SaveFirstPicThread(data).start();
					isFirstFrameSaved = !isFirstFrameSaved;
				}
				int rotate = (mCameraId == CAMERA_BACK) ? 0 : 1;
				if (mNativeLive != null) {
					mNativeLive.PushVideoData(data, rotate, 0L);
				}
			}

			mCamera.addCallbackBuffer(data);
		}
	};

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
		try {
			this.mSurfaceTexture = surface;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				mCamera = Camera.open();
			else {
				// 2.3以上才能按id打开摄像头
				mCamera = Camera.open(mCameraId);
			}

			startCameraPreview(surface);
		} catch (Exception e) {
			Toast.makeText(mActivity, "调用摄像头失败！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
		destroyCamera();
		// Returning true lets the view release the SurfaceTexture; a new one comes with the next
		// onSurfaceTextureAvailable.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
	}

	public void startPublish() {
		// Takes effect from the next preview frame.
		mIsPublishing = true;
	}

	public void stopPublish() {
		mIsPublishing = false;
	}

	// 切换前后摄像头
	public void changeCamera() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		if (mCameraId == CAMERA_FRONT) {
			mCameraId = CAMERA_BACK;
		} else {
			mCameraId = CAMERA_FRONT;
			// 前置摄像头没有flashlight
			mFlashLightOn = false;
		}
		try {
			destroyCamera();
			mCamera = Camera.open(mCameraId);
			startCameraPreview(mSurfaceTexture);
		} catch (Exception e) {
			destroyCamera();
			e.printStackTrace();
		}
	}

	// 开启闪光灯
	public boolean changeFlash() {
		if (mFlashLightOn) {
			mFlashLightOn = false;
			if (null != mCamera) {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			}
		} else {
			mFlashLightOn = true;
			if (null != mCamera) {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
			}
		}
		return mFlashLightOn;
	}

	/**
	 * Leaves the focus mode as it is when continuous video focus is not among the supported modes.
	 */
	private void setFocusContinuousMode(Camera.Parameters parameters) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return;
		}
		List<String> supportedFocus = parameters.getSupportedFocusModes();
		if (CameraSetting.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocus)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
	}

	/**
	 * Holds a private copy of one frame for saveFirstPic.
	 */
	class SaveFirstPicThread extends Thread {
		private byte[] out;

		public SaveFirstPicThread(byte[] in) {
			out = new byte[in.length];
			System.arraycopy(in, 0, out, 0, in.length);
		}

		@Override
		public void run() {
			saveFirstPic(out);
		}
	}

	/**
	 * Runs on SaveFirstPicThread, so onFirstFrame is invoked off the UI thread. On an IOException
	 * the callback is not made.
	 */
	private void saveFirstPic(byte[] data) {
		File f = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_FIRST_FRAME, FileUtil.getApplicationName(mActivity));
		byte[] dst = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
		int[] rgb = new int[mPreviewWidth * mPreviewHeight * 2];
		int width = 0, height = 0;
		// Portrait frames are rotated 90 degrees so the image stands upright, which swaps the
		// size: 640x480 becomes 480x640. The rotation flag is chosen as in the frame callback.
		if (mActivity.getRequestedOrientation() == Screen_orientation_portrait) {
			int rotate = (mCameraId == CAMERA_BACK) ? 0 : 1;
			NativeLive.YUV420spRotate90(data, dst, mPreviewWidth, mPreviewHeight, rotate);
			width = mPreviewHeight;
			height = mPreviewWidth;
		} else {
			width = mPreviewWidth;
			height = mPreviewHeight;
			// Landscape keeps the frame unrotated; data and dst have equal length when the frame
			// matches the preview size.
			System.arraycopy(data, 0, dst, 0, data.length);
		}
		decodeYUV420SPrgb565(rgb, dst, width, height);
		// The decoder's ARGB ints are converted to the RGB_565 config as the bitmap is built.
		Bitmap bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.RGB_565);
		OutputStream mOutputStream = null;
		try {
			mOutputStream = new FileOutputStream(f.getAbsoluteFile());
			// Quality 100 is the highest JPEG quality.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, mOutputStream);
			mOutputStream.flush();
			mOutputStream.close();
			// Called only after the file is written and closed, so the path it receives points to
			// a complete file.
			if (mCameraCallback != null) {
				mCameraCallback.onFirstFrame(f.getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mOutputStream = null;
			dst = null;
			rgb = null;
		}
	}

	/**
	 * 聚焦。此为自定义聚焦
	 * 
	 * @param event
	 */
	@SuppressWarnings("unused")
	private void focusOnTouch(MotionEvent event) {
		// Together with the two checks below, touch focus acts only for the front camera with
		// autofocus off on Android 2.3 and later.
		if (mIsAutoFocus) { // 若开启自动聚焦，则不进行触摸聚焦。因有些手机可能自动聚焦的方法系统内部做了处理
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) { // 2.3以上才能使用这段代码
			return;
		}
		if (mCameraId == CAMERA_BACK) { // 前置摄像头才聚焦
			return;
		}
		// The metering square is 1.5 times the focus square: 450 against 300 units per side.
		Rect focusRect = calculateTapArea(event.getRawX(), event.getRawY(), 1f);
		Rect meteringRect = calculateTapArea(event.getRawX(), event.getRawY(), 1.5f);

		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		// Each area is set only if the camera supports at least one; weight 1000 is the top of the
		// Camera.Area range.
		if (parameters.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(new Camera.Area(focusRect, 1000));

			parameters.setFocusAreas(focusAreas);
		}

		if (parameters.getMaxNumMeteringAreas() > 0) {
			List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
			meteringAreas.add(new Camera.Area(meteringRect, 1000));

			parameters.setMeteringAreas(meteringAreas);
		}

		mCamera.setParameters(parameters);
		// The empty callback ignores the focus result.
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
			}
		});
	}

	/**
	 * 将屏幕上的触摸点换算成摄像头的聚焦区域（-1000~1000坐标系）
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
		// Maps the raw touch point linearly onto -1000..1000 per axis and centers a square of
		// 300*coefficient units there. Example: on a 1080-wide display x=540 gives centerX=0, so
		// with coefficient 1 left=-150 and right=150.
		float focusAreaSize = 300; // 聚焦区域边长
		int areaSize = (int) (focusAreaSize * coefficient);
		// The scale uses the full display size from getResolution, not the view's size.
		int centerX = (int) (x / getResolution(mActivity).width * 2000 - 1000);
		int centerY = (int) (y / getResolution(mActivity).height * 2000 - 1000);

		int left = clamp(centerX - areaSize / 2, -1000, 1000);
		// right is built from the clamped left: x=1080 gives centerX=1000, left=850 and right
		// clamped to 1000, so the square shrinks at the edge instead of shifting.
		int right = clamp(left + areaSize, -1000, 1000);
		int top = clamp(centerY - areaSize / 2, -1000, 1000);
		int bottom = clamp(top + areaSize, -1000, 1000);

		return new Rect(left, top, right, bottom);
	}

	private int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	class Resolution {
		public float width;
		@SuppressWarnings("unused")
		public float height;
		@SuppressWarnings("unused")
		public float density;

		public Resolution(float width, float height, float density) {
			super();
			this.width = width;
			this.height = height;
			this.density = density;
		}

	}

	private Resolution getResolution(Activity activity) {
		// Reads the default display's metrics on every call.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		float density = displayMetrics.density;
		float width = displayMetrics.widthPixels;
		float height = displayMetrics.heightPixels;
		return new Resolution(width, height, density);
	}

	// YUV420SP 转为 ARGB 像素数组，供生成 RGB_565 的 Bitmap
	public static void decodeYUV420SPrgb565(int[] rgb, byte[] yuv420sp, int width, int height) {
		// frameSize is where the interleaved chroma plane starts, right after the full-size luma
		// plane.
		final int frameSize = width * height;
		int y1192, r, g, b, y;
		for (int j = 0, yp = 0; j < height; j++) {
			// One chroma row serves two luma rows, hence j>>1; each chroma pair serves two
			// neighbouring pixels and is read when i is even, V before U.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				y = (0xff & yuv420sp[yp]) - 16;

				// Luma is offset by 16 and floored at 0.
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				// Channels are scaled integers; clamping to 262143 keeps each within 18 bits, so
				// bits 10 to 17 hold the 8-bit channel value.
				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				// 依次拼出 alpha、r、g、b 各8位
				rgb[yp] = 0xff000000;
				// Each shift lands bits 10-17 in the channel's byte: r<<6 in bits 16-23, g>>2 in
				// 8-15, b>>10 in 0-7. Example: r=262143 gives (262143<<6)&0xff0000=0xff0000.
				rgb[yp] |= (r << 6) & 0xff0000;
				rgb[yp] |= (g >> 2) & 0xff00;
				rgb[yp] |= (b >> 10) & 0xff;
			}
		}
	}

	// 拍照回调接口
	public static interface CameraCallback {
		// 拍第一帧回调
		void onFirstFrame(String firstFrameUrl);
	}

}
