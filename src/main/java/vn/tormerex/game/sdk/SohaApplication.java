package vn.tormerex.game.sdk;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's application. It keeps the application context for the SDK's helpers that are called
 * without one.
 */
public class SohaApplication extends Application {
	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext returns null until this has run, so VietTokenManager cannot be used before
		// then.
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
