/*
 * Writes SDK messages to the Android log at error level under one fixed tag.
 */
package vn.tormerex.game.sdk.utils;

import android.util.Log;

public class Logger {
	public static void e(String message) {
		Log.e("SohaSDK", message);
	}
}
