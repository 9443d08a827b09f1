package vn.tormerex.game.sdk.utils;

import android.app.Activity;
import android.net.Uri;

import vn.tormerex.game.sdk.service.ServiceHelper;

public class LogUtils {
	/**
	 * Reports the game state to the SDK server off the UI thread.
	 */
	public static void logGameState(Activity activity, String state) {
		// The URL is built on the calling thread. The request runs on a new thread, and its result
		// is ignored.
		final String url = NameSpace.API_LOG_GAME_STATE + Utils.createSOAPParams(activity) + "&state=" + Uri.encode(state);
		new Thread(new Runnable() {

			@Override
			public void run() {
				ServiceHelper.get(url);
			}
		}).start();
	}
}
