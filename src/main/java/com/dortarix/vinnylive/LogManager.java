/*
 * Thin static wrappers over android.util.Log. Only debug and error have forms without a tag.
 */
package com.dortarix.vinnylive;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log; the one-argument forms use one fixed tag.
 */
public class LogManager {

	private static final String TAG = "vinnylive";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
