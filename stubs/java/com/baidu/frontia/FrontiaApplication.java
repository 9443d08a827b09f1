/*
 * Stand-in for Baidu Frontia's FrontiaApplication (the Frontia SDK and its push service can't be
 * had here): initFrontiaApplication readies the stand-in's push client.
 */
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {
	public static void initFrontiaApplication(Context context) {
		Frontia.init(context.getApplicationContext());
	}
}
