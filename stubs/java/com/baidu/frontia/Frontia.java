/*
 * Stand-in for Baidu Frontia's Frontia entry point (the Frontia SDK can't be had here): it hands
 * out the push client once FrontiaApplication has initialised it, and null before.
 */
package com.baidu.frontia;

import android.content.Context;

import com.baidu.frontia.api.FrontiaPush;

public class Frontia {
	private static FrontiaPush sPush;

	static void init(Context context) {
		sPush = new FrontiaPush(context);
	}

	public static FrontiaPush getPush() {
		return sPush;
	}
}
