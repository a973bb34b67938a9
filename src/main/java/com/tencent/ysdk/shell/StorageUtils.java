package com.tencent.ysdk.shell;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
	// Checks if external storage is available to at least read
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	// Checks if external storage is available for read and write
	public static boolean isExternalStorageWritable(Context context) {
		// Without storage permission this reports false before the storage state is read.
		if (!PermissionUtils.hasStoragePermission(context)) {
			return false;
		}
		
		boolean writable = false;
		String state = Environment.getExternalStorageState();
		File path = Environment.getExternalStorageDirectory();

		// Writable needs MEDIA_MOUNTED, not the read-only state, and a directory that exists and
		// can be both read and written.
		if (Environment.MEDIA_MOUNTED.equals(state) && path.exists() && path.canWrite() && path.canRead()) {
			writable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			writable = false;
		}
		return writable;
	}
}
