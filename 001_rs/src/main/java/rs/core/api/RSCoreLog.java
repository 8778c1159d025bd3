/*
 * Static wrappers over android.util.Log that write every message under one fixed tag.
 */
package rs.core.api;

import android.util.Log;

/**
 * RS:Core's log, under the tag RSCore.
 */
public class RSCoreLog {
	private static final String TAG = "RSCore";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable e) {
		Log.e(TAG, message, e);
	}
}
