/*
 * Starts the real GameClient activity under Robolectric and prints what it ends up showing, with
 * no assertions. Storage is mounted and PlatformServer started before the activity is built, so
 * both are in place for its first lifecycle calls. The main looper is then pumped until the
 * content view exists and vietnaminst.dat appears in the game folder. After that the test prints
 * the view tree and any alert dialog that is still showing.
 */
package com.fenverex.ngaokiem.thankiem2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.PlatformServer;

/**
 * The start: does the host's part (storage, the platform server, the activity, the main looper)
 * and prints what the screen shows. Run with: mvn -q test -Dtest=StartGameClient
 */
@RunWith(RobolectricTestRunner.class)
public class StartGameClient {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new PlatformServer().start();
		GameClient client = Robolectric.buildActivity(GameClient.class).setup().get();
		// The 60-second cap ends the loop even if vietnaminst.dat never appears; the printout then
		// shows whatever state was reached.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !(client.findViewById(android.R.id.content) != null
				&& new File(Cocos2dxActivity.mStrGameResDirFullPath + "/vietnaminst.dat").exists())) {
			shadowOf(Looper.getMainLooper()).idle();
			// idle only runs work already posted to the main looper; the sleep lets work off the
			// main thread move on between passes.
			Thread.sleep(20);
		}
		// A last pause and idle run work posted just after the file appeared, so the tree is not
		// printed mid-update.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Game folder: " + Cocos2dxActivity.mStrGameResDirFullPath);
		System.out.println("Screen:");
		print(client.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}

	/**
	 * Depth-first walk adding two spaces per level; a TextView also shows its text in quotes, so a
	 * child prints as four spaces, class name, size such as 200x40, then the text.
	 */
	private static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
