/*
 * Reads the default display's size through DisplayMetrics and returns it in a small holder with
 * plain width and height fields.
 */
package com.dortarix.vinnylive;

import android.app.Activity;
import android.util.DisplayMetrics;

public class GestureUtils {

	public static class Screen {
		public int widthPixels;
		public int heightPixels;
	}

	/**
	 * The display's size in pixels.
	 */
	public static Screen getScreenPix(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Screen screen = new Screen();
		screen.widthPixels = dm.widthPixels;
		screen.heightPixels = dm.heightPixels;
		return screen;
	}
}
