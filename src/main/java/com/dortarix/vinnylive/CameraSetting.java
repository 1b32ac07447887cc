/*
 * Static helpers for camera preview setup. They map the display's Surface rotation constant to
 * degrees and combine those degrees with a camera's mounting angle into the value for
 * Camera.setDisplayOrientation. They also test whether a value appears in a list the camera
 * reports.
 */
package com.dortarix.vinnylive;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

public class CameraSetting {

	/**
	 * The display's rotation in degrees: 0, 90, 180 or 270.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The value for Camera.setDisplayOrientation; a front camera's preview is mirrored.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// For front cameras the turn is added first and then taken from 360 to undo the
			// mirror: orientation 270 at 0 degrees gives 270, then (360 - 270) % 360 = 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			// Adding 360 keeps the sum non-negative before the modulo. For example, 90 - 270 + 360
			// = 180.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	public static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}
}
