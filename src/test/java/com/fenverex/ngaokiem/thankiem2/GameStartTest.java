/*
 * Robolectric tests of the game client's start-up: the install of game files and library on first
 * start, what later starts copy or reinstall, the no-network prompt, the INI reader and the
 * application's set-up. GameRun gives each test a new process, starts the activity, pumps until a
 * condition holds, and records native calls as text lines. Tests judge install progress from those
 * lines through progress(). restart ends the activity and starts a new process on the same
 * storage.
 */
package com.fenverex.ngaokiem.thankiem2;

import static org.cocos2dx.lib.GameRun.nativeCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.frontia.Frontia;
import com.fenverex.platform.GameApplication;
import com.fenverex.platform.GlobalString;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.GameRun;
import org.fenverex.util.GameHelper;
import org.fenverex.util.IniReaderHasSection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import vn.tormerex.game.sdk.SohaApplication;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	String mGameDir;

	@Before
	public void setUp() {
		// Each test starts in a fresh process, so state from earlier tests does not carry over.
		GameRun.newProcess();
	}

	private ActivityController<GameClient> startAndInstall() {
		ActivityController<GameClient> controller = GameRun.start(GameClient.class);
		mGameDir = Cocos2dxActivity.mStrGameResDirFullPath;
		// The install counts as done once vietnaminst.dat exists in the game folder.
		GameRun.pumpUntil(() -> new File(mGameDir + "/vietnaminst.dat").exists());
		return controller;
	}

	/** Ends the process and starts the app again on the same storage. */
	private ActivityController<GameClient> restart(ActivityController<GameClient> controller) {
		controller.pause().stop().destroy();
		// This JVM keeps the library of the ended process mapped: the new one must get a new file,
		// not the mapped one rewritten in place.
		new File(controller.get().getDir("libs", Context.MODE_PRIVATE), "libgame.so").delete();
		GameRun.newProcess();
		return GameRun.start(GameClient.class);
	}

	/**
	 * Keeps only messages 1, 2 and 3. For message 2 it adds the first data value, so "native
	 * nativeSendMsg 2 100 ..." becomes "2:100", while messages 1 and 3 become "1" and "3".
	 */
	private List<String> progress() {
		List<String> lines = new ArrayList<String>();
		for (String line : nativeCalls()) {
			if (line.startsWith("native nativeSendMsg 1 ") || line.startsWith("native nativeSendMsg 2 ")
					|| line.startsWith("native nativeSendMsg 3 ")) {
				lines.add(line.split(" ")[2] + (line.startsWith("native nativeSendMsg 2 ") ? ":" + line.split(" ")[3] : ""));
			}
		}
		return lines;
	}

	@Test
	public void firstStartInstallsTheGameAndShowsTheGameView() {
		GameClient client = startAndInstall().get();

		assertTrue(mGameDir.startsWith(android.os.Environment.getExternalStorageDirectory().getPath() + "/Ngao Kiem/"));
		for (String file : new String[] { "font/DroidSansFallback.xhp", "loading/loading.xhp", "GameData1.xhp",
				"Resource1.xhp", "config/StringResource.txt", "config/Tishi.txt", "TVersion.dat", "ZVersion.dat" }) {
			assertTrue(file, new File(mGameDir + "/" + file).exists());
		}
		assertTrue(new File(client.getDir("libs", Context.MODE_PRIVATE), "libgame.so").exists());
		List<String> progress = progress();
		// Progress must open with 1 and end with 2 at 100 and then 3.
		assertEquals("1", progress.get(0));
		assertEquals("2:100", progress.get(progress.size() - 2));
		assertEquals("3", progress.get(progress.size() - 1));
		// The content view's first child is a RelativeLayout holding the edit text first and the
		// GL surface second.
		ViewGroup gameView = (ViewGroup) ((ViewGroup) client.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(gameView instanceof RelativeLayout);
		assertTrue(gameView.getChildAt(0) instanceof Cocos2dxEditText);
		assertTrue(gameView.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
	}

	@Test
	public void laterStartOfTheSameVersionCopiesNothing() {
		restart(startAndInstall());

		// A restart on the same version sends no progress messages at all, yet the game's strings
		// can still be read.
		assertEquals(new ArrayList<String>(), progress());
		assertNotNull(GameHelper.getStringJNI(2));
	}

	@Test
	public void laterStartReinstallsANewerVersionAnotherPackageTypeOrAnotherInstall() {
		ActivityController<GameClient> controller = startAndInstall();
		// The package holds version 1.0.10: newer than 1.0.9, though "1.0.10" sorts before "1.0.9" as text.
		String[][] installed = { { "ZVersion.dat", "[Config]\r\ntype=full\r\nversion=1.0.9\r\n" },
				{ "TVersion.dat", "[Config]\r\ntype=lite\r\nversion=1.0.0\r\n" }, { "vietnaminst.dat", "12345" } };
		// Each case changes one marker file to a stale value and restarts. Each must trigger a
		// full reinstall that starts with message 1 and restores version 1.0.10 and type full.
		for (String[] file : installed) {
			GameHelper.SaveStringToFile(mGameDir + "/" + file[0], file[1]);
			controller = restart(controller);
			// Message 3 marks the end of the reinstall.
			GameRun.pumpUntil(() -> progress().contains("3"));
			assertEquals(file[0], "1", progress().get(0));
			assertEquals("1.0.10", new IniReaderHasSection(mGameDir + "/ZVersion.dat").getValue("Config", "version"));
			assertEquals("full", new IniReaderHasSection(mGameDir + "/TVersion.dat").getValue("Config", "type"));
		}
	}

	@Test
	public void aLibraryPutInTheSharedGameFolderIsNotTheOneLoaded() throws Exception {
		ActivityController<GameClient> controller = startAndInstall();
		// Writes a foreign file named like the library into the game folder before the restart.
		Files.write(Paths.get(mGameDir, "libgame.so"), "another app's code".getBytes());

		GameClient client = restart(controller).get();

		File loaded = new File(client.getDir("libs", Context.MODE_PRIVATE), "libgame.so");
		// The loaded library must equal the copy packaged in the assets, byte for byte.
		assertArrayEquals(IOUtils.toByteArray(client.getAssets().open("vn.shgame.ngaokiem/libgame.so")),
				Files.readAllBytes(loaded.toPath()));
	}

	@Test
	public void laterStartWithALostDataFileSaysSoAndReinstalls() {
		ActivityController<GameClient> controller = startAndInstall();
		// Losing a data file must raise the lost-file alert on the next start and then a reinstall
		// that brings the file back.
		new File(mGameDir + "/GameData1.xhp").delete();

		restart(controller);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(GlobalString.mStrLostFileInit, shadowOf(dialog).getMessage().toString());
		GameRun.pumpUntil(() -> new File(mGameDir + "/GameData1.xhp").exists());
		GameRun.pumpUntil(() -> progress().contains("3"));
	}

	@Test
	public void startWithoutNetworkOffersTheSettings() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are set to disconnected, so no network is available.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		GameClient client = startAndInstall().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(GlobalString.mStrSetNetwork, shadowOf(dialog).getMessage().toString());
		// The positive button must open the wireless settings screen.
		GameRun.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(client).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
	}

	@Test
	public void iniReaderFindsKeysOfTheirOwnSectionInFilesAndAssets() throws Exception {
		File ini = File.createTempFile("version", ".dat");
		// The key before any header is ignored, spaces around keys and values are trimmed, and the
		// same key appears again in another section.
		GameHelper.SaveStringToFile(ini.getPath(), "version=0\r\n[Config]\r\n type = full \r\n[Other]\r\nversion=2\r\n");

		IniReaderHasSection file = new IniReaderHasSection(ini.getPath());
		assertEquals("full", file.getValue("Config", "type"));
		assertEquals("", file.getValue("Config", "version"));
		assertEquals("2", file.getValue("Other", "version"));
		assertEquals("", file.getValue("Missing", "type"));
		// A missing file, or a missing asset, gives "" for every key.
		assertEquals("", new IniReaderHasSection(ini.getPath() + ".missing").getValue("Config", "type"));
		assertEquals("1.0.10", new IniReaderHasSection(RuntimeEnvironment.getApplication(),
				"vn.shgame.ngaokiem/ZVersion.dat").getValue("Config", "version"));
		assertEquals("", new IniReaderHasSection(RuntimeEnvironment.getApplication(), "missing.dat").getValue("Config", "version"));
	}

	@Test
	public void theApplicationStartsTheSdkAndFrontia() {
		// The application class must be the game's, and it must have set up the SDK context and
		// Frontia push.
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		assertNotNull(SohaApplication.getContext());
		assertNotNull(Frontia.getPush());
	}
}
