/*
 * Drives the game activity through GameHelper's message entry point, key events, broadcasts and
 * lifecycle calls. It checks the Android effects (dialogs, toasts, started intents, vibration,
 * orientation, web view) and the lines the native side wrote, read through GameRun.nativeCalls.
 * setUp calls newProcess before start, so each test sees only log lines written since its own
 * start. The send, broadcast and click helpers idle the main looper afterward because the activity
 * answers through posted work. pumpUntil and awaitNative cover answers that need more than one
 * pass.
 */
package org.cocos2dx.lib;

import static org.cocos2dx.lib.GameRun.awaitNative;
import static org.cocos2dx.lib.GameRun.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenverex.ngaokiem.thankiem2.GameClient;
import com.fenverex.platform.GlobalString;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.fenverex.util.GameHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineGlueTest {
	/**
	 * Four quoted empty strings, the tail of a nativeSendMsg line whose string arguments are all
	 * empty; "native nativeSendMsg 10 0 0 0" + EMPTY matches message 10 with no text.
	 */
	static final String EMPTY = " \"\" \"\" \"\" \"\"";
	ActivityController<GameClient> mController;
	GameClient mClient;

	@Before
	public void setUp() {
		// Must come before start so the log mark is taken and mbHaveLoad cleared before the
		// activity loads the game.
		GameRun.newProcess();
		mController = GameRun.start(GameClient.class);
		mClient = mController.get();
	}

	/**
	 * Sends msg and data1 as the engine would, with the other ints zero and the other strings
	 * empty, then runs what the activity posted.
	 */
	private void send(int msg, int data1, String str1) {
		GameHelper.SendMsgFromCplusplus(msg, data1, 0, 0, str1, "", "");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks only at the newest alert dialog, which must still be showing with exactly this
	 * message.
	 */
	private AlertDialog dialogSaying(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/**
	 * Counts exact repeats of a line, for checks that a reply was sent once or twice rather than
	 * at least once.
	 */
	private long count(String line) {
		return nativeCalls().stream().filter(line::equals).count();
	}

	@Test
	public void backKeyOrMessage1AsksToExitAndOkTellsTheGame() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		mClient.dispatchKeyEvent(back);
		mClient.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		// Back alone must not finish the activity; it only opens the confirmation.
		assertFalse(mClient.isFinishing());
		AlertDialog dialog = dialogSaying(GlobalString.mStrConfigrExit);
		GameRun.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());

		// Message 1 opens the same exit question, and confirming it replies with message 10.
		send(1, 0, "");
		GameRun.click(dialogSaying(GlobalString.mStrConfigrExit), DialogInterface.BUTTON_POSITIVE);
		awaitNative("native nativeSendMsg 10 0 0 0" + EMPTY);
	}

	@Test
	public void downloadPromptsAnswerTheGame() {
		// Message 2 reports a failed download; confirming replies with message 10 as well.
		send(2, 0, "");
		GameRun.click(dialogSaying(GlobalString.mStrDownloadFail), DialogInterface.BUTTON_POSITIVE);
		awaitNative("native nativeSendMsg 10 0 0 0" + EMPTY);

		// Message 10 puts its string before the Wi-Fi warning. OK replies 9 and Cancel replies 10,
		// so together with the 10 from message 2 the count reaches 2.
		send(10, 0, "12 MB. ");
		GameRun.click(dialogSaying("12 MB. " + GlobalString.mStrDownloadUseWifi), DialogInterface.BUTTON_POSITIVE);
		awaitNative("native nativeSendMsg 9 0 0 0" + EMPTY);
		send(10, 0, "12 MB. ");
		GameRun.click(dialogSaying("12 MB. " + GlobalString.mStrDownloadUseWifi), DialogInterface.BUTTON_NEGATIVE);
		GameRun.pumpUntil(() -> count("native nativeSendMsg 10 0 0 0" + EMPTY) == 2);
	}

	@Test
	public void updatePackageOfThisAppIsInstalledAndAnyOtherRefused() throws Exception {
		// With no Download/Update.apk in the game folder, message 3 only shows this error dialog.
		send(3, 0, "");
		dialogSaying("读取安装包信息失败");

		File apk = new File(Cocos2dxActivity.mStrGameResDirFullPath + "/Download/Update.apk");
		apk.getParentFile().mkdirs();
		// Copies target/resources.ap_ into place as the update file, so the second message 3 has a
		// package to read.
		Files.copy(Paths.get("target/resources.ap_"), apk.toPath());
		send(3, 0, "");
		Intent install = shadowOf(mClient).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getPath(), install.getDataString());
		// After handing the file to the installer with the package-archive type, the activity
		// kills its own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void restartBadFileVibrationAndOrientationMessages() {
		// Message 13 shows the restart toast at once and starts GameClient later, hence the pump,
		// then kills the process.
		send(13, 0, "");
		assertEquals(GlobalString.mstrUpdateRestart, ShadowToast.getTextOfLatestToast());
		GameRun.pumpUntil(() -> shadowOf(mClient).peekNextStartedActivity() != null);
		assertEquals(GameClient.class.getName(), shadowOf(mClient).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		send(14, 0, "");
		dialogSaying(GlobalString.mStrFileBad);

		// data1 is the vibration length in milliseconds.
		send(17, 300, "");
		assertEquals(300, shadowOf((Vibrator) mClient.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Portrait is set first so the check proves message 6 changed the orientation rather than
		// finding it already landscape.
		mClient.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		send(6, 0, "");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mClient.getRequestedOrientation());
	}

	/**
	 * Message 18 carries the URL in str1; the view is created and loaded by posted work, so the
	 * helper waits for both.
	 */
	private WebView openWebPage(String url) {
		send(18, 0, url);
		GameRun.pumpUntil(() -> mClient.m_webView != null && url.equals(shadowOf(mClient.m_webView).getLastLoadedUrl()));
		return mClient.m_webView;
	}

	@Test
	public void webPageShowsAtItsSizeAndClosesThroughItsBridge() {
		// Robolectric's WebView gives the loaded URL as the page's title.
		WebView page = openWebPage("success");
		// With the title "success" the page stays visible; the event URL used as title below
		// closes the page on load instead.
		shadowOf(page).getWebViewClient().onPageFinished(page, "success");
		assertEquals(View.VISIBLE, page.getVisibility());
		// (int) (320 * 0.625) is 200 pixels; the height is 0.67 of the frame layout's height,
		// truncated, so 470 would give 314.
		assertEquals((int) (320 * 0.625), page.getLayoutParams().width);
		assertEquals((int) (mClient.mViewframelayout.getHeight() * 0.67), page.getLayoutParams().height);
		assertTrue(((RelativeLayout.LayoutParams) page.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT] != 0);

		// The page's JavaScript interface named "android" is the activity itself; check with true
		// and then close removes the page and replies 17.
		Cocos2dxActivity bridge = (Cocos2dxActivity) shadowOf(page).getJavascriptInterface("android");
		bridge.webJavascript("check", "true");
		bridge.webJavascript("close", "");
		GameRun.pumpUntil(() -> mClient.m_webView == null);
		awaitNative("native nativeSendMsg 17 0 0 0" + EMPTY);

		page = openWebPage("http://game.example/event");
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://game.example/event");
		GameRun.pumpUntil(() -> mClient.m_webView == null);

		openWebPage("http://game.example/event");
		// Back while a page is open closes it without the exit dialog; neither this nor the close
		// on load sends 17, so the count stays 1.
		mClient.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameRun.pumpUntil(() -> mClient.m_webView == null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, count("native nativeSendMsg 17 0 0 0" + EMPTY));
	}

	@Test
	public void nativeQueriesAnswerFromTheActivity() {
		// Expected getIntJNI answers for types 1 to 8 in order; type 5 counts the single-digit
		// cpuN entries on the machine running the test, so it varies by host.
		int[] ints = { 0, 1, 0, 1, new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]")).length, 1, 1, 0 };
		for (int type = 1; type <= ints.length; type++) {
			assertEquals("getIntJNI " + type, ints[type - 1], GameHelper.getIntJNI(type));
		}
		assertEquals(android.os.Environment.getExternalStorageDirectory().getPath(), GameHelper.getStringJNI(1));
		assertEquals("vietnam", GameHelper.getStringJNI(2));
		assertTrue(GameHelper.getStringJNI(4).contains(" Os:"));
		assertEquals("", GameHelper.getStringJNI(5));
		assertEquals("", GameHelper.getStringJNI(6));
		assertTrue(GameHelper.getLongJNI(1) >= 0);
		assertTrue(GameHelper.getLongJNI(2) > 0);
		assertEquals(0, GameHelper.getLongJNI(3));

		Point size = new Point();
		GameHelper.GetScreenSize(size);
		assertEquals(mClient.getResources().getDisplayMetrics().widthPixels, size.x);
		assertEquals(mClient.getResources().getDisplayMetrics().heightPixels, size.y);

		GameHelper.setClipboardText("gift code");
		assertEquals("gift code", GameHelper.getClipboardText());

		// A size change reaches the native side as message 5 with width and height as its first
		// two ints.
		GameHelper.OnSizeChanged(640, 360);
		awaitNative("native nativeSendMsg 5 640 360 0" + EMPTY);

		String path = Cocos2dxActivity.mStrGameResDirFullPath + "/saved.txt";
		// A missing file reads as an empty string rather than failing; once written, the UTF-8
		// text with Vietnamese letters reads back unchanged.
		assertFalse(GameHelper.FileExist(path));
		assertEquals("", GameHelper.GetFileContent(path));
		assertTrue(GameHelper.SaveStringToFile(path, "Ngao Kiếm"));
		assertTrue(GameHelper.FileExist(path));
		assertEquals("Ngao Kiếm", GameHelper.GetFileContent(path));
	}

	private void broadcast(Intent intent) {
		mClient.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Level and scale as the system sends them; 50 of 100 and 30 of 60 are the same 50 percent.
	 */
	private Intent battery(int level, int scale) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale);
	}

	@Test
	public void batteryChangesReachTheGameOnlyWhenThePercentChanges() {
		// 50 percent is sent, 30 of 60 repeats 50 and is dropped, level -1 is dropped, and 51 is
		// sent, for two calls in all.
		broadcast(battery(50, 100));
		broadcast(battery(30, 60));
		broadcast(battery(-1, 100));
		broadcast(battery(51, 100));
		List<String> calls = nativeCalls();
		assertEquals(1, count("native nativeOnBatteryStateChanged 50"));
		assertEquals(1, count("native nativeOnBatteryStateChanged 51"));
		assertEquals(2, calls.stream().filter(line -> line.startsWith("native nativeOnBatteryStateChanged")).count());
	}

	@Test
	public void networkChangesReachTheGameAsWifi0Slow2Fast1None() {
		ConnectivityManager manager = (ConnectivityManager) mClient.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row holds the connection type, the mobile subtype and the expected value: Wi-Fi 0,
		// EDGE 2, UMTS 1, and LTE -1, the same as no network.
		int[][] networks = { { ConnectivityManager.TYPE_WIFI, 0, 0 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, 1 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, -1 } };
		for (int[] network : networks) {
			shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					network[0], network[1], true, NetworkInfo.State.CONNECTED));
			broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			List<String> calls = nativeCalls();
			// The newest log line must be this broadcast's report.
			assertEquals("native nativeOnNetStateChanged " + network[2], calls.get(calls.size() - 1));
		}
		shadowOf(manager).setActiveNetworkInfo(null);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(2, count("native nativeOnNetStateChanged -1"));
	}

	@Test
	public void screenOnAndWindowFocusReachTheGame() {
		// Screen on is reported to the native side as window focus true.
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(1, count("native nativeOnWindowFocusChanged true"));
		mClient.onWindowFocusChanged(false);
		assertEquals(1, count("native nativeOnWindowFocusChanged false"));
	}

	@Test
	public void engineDialogsAndTheKeyboardAnswerTheGame() throws Exception {
		mClient.showDialog("Notice", "Server maintenance");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = dialogSaying("Server maintenance");
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());

		// Here the field becomes a signed number field limited to 5 characters, so appending 34567
		// to 12 keeps 12345.
		mClient.showEditTextDialog("Amount", "12", 2, 1, 0, 5);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Amount", shadowOf(dialog).getTitle().toString());
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("12", field.getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, field.getInputType());
		field.append("34567");
		assertEquals("12345", field.getText().toString());
		GameRun.click(dialog, DialogInterface.BUTTON_POSITIVE);
		awaitNative("native nativeSetEditTextDialogResult \"12345\"");

		final String[] thread = new String[1];
		// The task must run on the engine's GL thread, not the test thread; its name is recorded
		// to prove it.
		mClient.runOnGLThread(() -> thread[0] = Thread.currentThread().getName());
		GameRun.pumpUntil(() -> thread[0] != null);
		assertTrue(thread[0], thread[0].startsWith("GLThread"));

		((EditText) mClient.mViewframelayout.getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done on the frame layout's first child, its EditText, must tell the native side the
		// keyboard closed.
		awaitNative("native nativeOnImeClose");
	}

	@Test
	public void lifecycleReachesTheEngineAndDestroyUnregistersTheReceiver() {
		// sActivityVisible follows pause and resume, and stop and restart.
		mController.pause();
		assertFalse(Cocos2dxHelper.sActivityVisible);
		mController.resume();
		assertTrue(Cocos2dxHelper.sActivityVisible);
		mController.pause().stop();
		assertFalse(Cocos2dxHelper.sActivityVisible);
		mController.restart();
		assertTrue(Cocos2dxHelper.sActivityVisible);

		// Nothing is checked for these messages, 99 included; they only have to be handled without
		// an exception.
		for (int msg : new int[] { 5, 7, 9, 12, 19, 20, 99 }) {
			send(msg, 0, "");
		}

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// The battery receiver is registered while the activity lives and is gone after destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));
		mController.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));
	}
}
