/*
 * Builds a timestamped JPEG path in a folder named by the caller under external storage, for the
 * first-frame picture. It also reads the app's label from the package manager.
 */
package com.dortarix.vinnylive;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

	/** The first-frame picture. */
	public static final int MEDIA_TYPE_FIRST_FRAME = 4;

	/**
	 * A new, timestamp-named file in a folder named after the app under the external storage
	 * directory; null for an unknown type.
	 */
	public static File getOutputMediaFile(int type, String appName) {
		File dir = new File(Environment.getExternalStorageDirectory(), appName);
		dir.mkdirs();
		// Milliseconds in the pattern give different names to files made within the same second.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		if (type == MEDIA_TYPE_FIRST_FRAME) {
			return new File(dir, "IMG_" + timeStamp + ".jpg");
		}
		// By this point the folder has already been created, even though an unknown type gets
		// null.
		return null;
	}

	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
