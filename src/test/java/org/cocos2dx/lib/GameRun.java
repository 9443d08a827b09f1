package org.cocos2dx.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the tests: a new process on mounted storage, the activity started and the
 * main looper pumped, and the lines that the native game stand-in wrote since the process began.
 */
public final class GameRun {
	/**
	 * GAME_NATIVE_LOG must be set. The native side appends one line per call to this file.
	 */
	private static final File LOG = new File(System.getenv("GAME_NATIVE_LOG"));
	private static long sMark;

	/** Mounts the storage and forgets the earlier process: the game is not loaded yet. */
	public static void newProcess() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so the next activity loads the game again, as a new process would.
		Cocos2dxActivity.mbHaveLoad = false;
		// Calls logged before this length belong to earlier tests and are skipped.
		sMark = LOG.length();
	}

	/** Starts the activity and pumps until the game view shows and the game is installed. */
	public static <T extends Cocos2dxActivity> ActivityController<T> start(Class<T> activityClass) {
		final ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		// Installed, splash removed and the game frame attached: only then is the activity ready
		// for tests.
		pumpUntil(() -> controller.get().mbHaveInstallGame && controller.get().mSplashScreenLayout == null
				&& controller.get().mViewframelayout != null && controller.get().mViewframelayout.getParent() != null);
		return controller;
	}

	public static void pumpUntil(BooleanSupplier condition) {
		// The limit is 30 s, and the failure lists every native call so far.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; native calls: " + nativeCalls());
			}
			// The main looper's clock moves with the real one, so delayed posts come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle runs what came due while the condition was being checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a dialog's button as a player would and lets the click run. */
	public static void click(AlertDialog dialog, int whichButton) {
		dialog.getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines that the native game stand-in wrote since newProcess. */
	public static List<String> nativeCalls() {
		try (RandomAccessFile log = new RandomAccessFile(LOG, "r")) {
			// A log shorter than the mark reads as no calls.
			byte[] bytes = new byte[(int) Math.max(0, log.length() - sMark)];
			log.seek(sMark);
			log.readFully(bytes);
			// One entry per call line. split drops the empty string after a trailing newline.
			return bytes.length == 0 ? new ArrayList<String>() : Arrays.asList(new String(bytes, "UTF-8").split("\n"));
		} catch (Exception e) {
			// An unreadable log gives no calls, so waits time out rather than throw here.
			return new ArrayList<String>();
		}
	}

	/** Pumps until the native game stand-in has been called with exactly this line. */
	public static void awaitNative(String line) {
		pumpUntil(() -> nativeCalls().contains(line));
	}
}
