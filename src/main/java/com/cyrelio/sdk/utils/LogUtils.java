/*
 * Thin wrappers over android.util.Log that put every message under the single tag ReaderSDK.
 */
package com.cyrelio.sdk.utils;

import android.util.Log;

/**
 * 日志工具, 统一标签
 */
public class LogUtils {

	private static final String TAG = "ReaderSDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
