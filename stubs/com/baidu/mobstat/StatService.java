// Stand-in for the Baidu statistics service (com.baidu.mobstat), which no registry serves:
// it only logs the page and event calls the app makes.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String id, String label) {
		Log.i(TAG, "onEvent " + id + ": " + label);
	}
}
