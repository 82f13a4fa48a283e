/*
 * Static helpers that load a bitmap from a resource id, a resource name or a file, save a bitmap
 * as PNG, and give a short vibration only when Config.IS_VIBRATE is set.
 */
package com.briririo.remote.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;

import com.briririo.remote.constant.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Tools {

	public static Bitmap getBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * path is a resource name ("com.briririo.remote:drawable/x") or a picture file.
	 */
	public static Bitmap getBitmap(Context context, String path) {
		if (path == null || "".equals(path)) {
			return null;
		}
		// With a null type and package, getIdentifier needs a fully qualified name such as
		// "pkg:drawable/x"; it returns 0 when nothing matches, which sends the path on to the file
		// check.
		int resId = context.getResources().getIdentifier(path, null, null);
		if (resId != 0) {
			return getBitmap(context, resId);
		}
		if (new File(path).isFile()) {
			return BitmapFactory.decodeFile(path);
		}
		return null;
	}

	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void smartVibrate(Context context) {
		if (Config.IS_VIBRATE) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// A 50 ms pulse; when the global switch is off, nothing happens.
			vibrator.vibrate(50);
		}
	}
}
