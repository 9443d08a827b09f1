/*
 * Tests the game's push handling: Frontia push broadcasts, the package-replaced receiver
 * GetBroadcast, and GetBroadcast.CheckPushMessage, which fetches an item list from PlatformServer.
 * setUp points the game folder at a fresh temp directory and makes userconfig/vietnam_1001.xml two
 * days old. That file's modification time decides whether a type-1 message is shown: two days old
 * shows it, set to now suppresses it. Notifications are read back under id 8100, and the list
 * check saves the index of the shown item in vietnam.msg.
 */
package org.fenverex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.fenverex.ngaokiem.thankiem2.GameClient;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.GameRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	Application mApp = RuntimeEnvironment.getApplication();
	NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	File mGameDir;
	File mUserConfig;
	PlatformServer mServer;

	@Before
	public void setUp() throws Exception {
		mGameDir = Files.createTempDirectory("game").toFile();
		// The path is static, so each test sets its own temp directory to keep files from one test
		// away from the next.
		Cocos2dxActivity.mStrGameResDirFullPath = mGameDir.getPath();
		mUserConfig = new File(mGameDir, "userconfig/vietnam_1001.xml");
		mUserConfig.getParentFile().mkdirs();
		mUserConfig.createNewFile();
		// Two days are 2 * 86400000 milliseconds.
		mUserConfig.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		mServer = new PlatformServer().start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private void broadcast(Intent intent) {
		mApp.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void push(String customContent) {
		// The message text is always "m"; only the custom content JSON changes between pushes.
		broadcast(new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE).putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, "m")
				.putExtra(FrontiaPushMessageReceiver.EXTRA_CUSTOM_CONTENT, customContent));
	}

	private Notification shown() {
		// Null when nothing was posted under id 8100.
		return shadowOf(mNotifications).getNotification(8100);
	}

	/** Plays the system's part: hands the broadcast to the receiver that the manifest declares for it. */
	private void packageReplaced(String data) throws Exception {
		Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse(data));
		// Resolving through the package manager proves the manifest routes ACTION_PACKAGE_REPLACED
		// to GetBroadcast before the receiver is called directly.
		List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(GetBroadcast.class.getName(), receivers.get(0).activityInfo.name);
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(mApp, intent);
	}

	@Test
	public void replacedPackageOfTheGameDeletesTheDownloadedUpdate() throws Exception {
		File apk = new File(mGameDir, "Download/Update.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		// A different package leaves the update file in place; org.fenverex.xia deletes it.
		packageReplaced("package:com.other.app");
		assertTrue(apk.exists());
		packageReplaced("package:org.fenverex.xia");
		assertFalse(apk.exists());
	}

	@Test
	public void pushMessageIsNotifiedUnlessAType1AfterTodaysLogin() {
		// Type 1 with the config two days old is shown, and startclient true points its intent at
		// GameClient.
		push("{\"method\":\"pushmessage\",\"title\":\"Event\",\"message\":\"Double exp tonight\",\"type\":1,\"startclient\":true}");
		Notification notification = shown();
		assertEquals("Event", shadowOf(notification).getContentTitle().toString());
		assertEquals("Double exp tonight", shadowOf(notification).getContentText().toString());
		assertEquals(GameClient.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		mNotifications.cancelAll();
		// With the config now dated today, type 1 is suppressed while type 2 still shows, and
		// startclient false leaves its intent without a component.
		mUserConfig.setLastModified(System.currentTimeMillis());
		push("{\"method\":\"pushmessage\",\"title\":\"Event\",\"message\":\"again\",\"type\":1,\"startclient\":false}");
		assertNull(shown());
		push("{\"method\":\"pushmessage\",\"title\":\"Maintenance\",\"message\":\"at 10\",\"type\":2,\"startclient\":false}");
		assertNull(shadowOf(shown().contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void bindingSetsThePlatformTag() {
		broadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).putExtra(FrontiaPushMessageReceiver.EXTRA_METHOD, "bind"));
		// Binding tags the device with the platform name.
		assertEquals(Arrays.asList("vietnam"), Frontia.getPush().getTags());
	}

	/**
	 * Start and end are offsets from now in milliseconds, formatted as local date and time; the
	 * platform is given in brackets.
	 */
	private String item(int idx, String platform, long fromNow, long toNow, int type) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		return "<item idx=\"" + idx + "\" starttime=\"" + format.format(new Date(now + fromNow)) + "\" endtime=\""
				+ format.format(new Date(now + toNow)) + "\" content=\"text " + idx + "\" ticker=\"t\" title=\"title " + idx
				+ "\" type=\"" + type + "\" startclient=\"1\" platform=\"" + platform + "\"/>";
	}

	private void checkPushList() {
		// The request count is taken first so the wait below is for this check's request, not an
		// earlier one.
		int requests = mServer.requests().size();
		new GetBroadcast().CheckPushMessage(mApp, new Intent().putExtra("packagename", mApp.getPackageName()));
		GameRun.pumpUntil(() -> mServer.requests().size() > requests);
		// The download thread notifies first and saves the index after: wait for the saved index.
		GameRun.pumpUntil(() -> new File(mGameDir, "vietnam.msg").length() > 0);
	}

	@Test
	public void pushListNotifiesTheNewestUnshownItemOfThisPlatformInItsWindowOnce() throws Exception {
		long hour = 3600000L;
		mUserConfig.setLastModified(System.currentTimeMillis());
		// Items go from newest to oldest: 6 is for another platform, 5 has ended, 4 has not
		// started and 3 is type 1 after today's login. That leaves 2 as the newest that qualifies,
		// ahead of the older 1.
		mServer.setPushList("<list>" + item(6, "[other]", -hour, hour, 0) + item(5, "[vietnam]", -2 * hour, -hour, 0)
				+ item(4, "[all]", hour, 2 * hour, 0) + item(3, "[all]", -hour, hour, 1) + item(2, "[vietnam]", -hour, hour, 0)
				+ item(1, "[all]", -hour, hour, 0) + "</list>");

		// Another package name makes no request, which is why only two requests are counted at the
		// end.
		new GetBroadcast().CheckPushMessage(mApp, new Intent().putExtra("packagename", "com.other.app"));
		checkPushList();
		assertEquals("title 2", shadowOf(shown()).getContentTitle().toString());
		assertEquals("2", GameHelper.GetFileContent(mGameDir + "/vietnam.msg"));

		mNotifications.cancelAll();
		checkPushList();
		// The second check finds 2 already saved and must notify nothing; the sleep gives a late
		// notification time to show up.
		Thread.sleep(300);
		assertNull(shown());
		assertEquals(2, mServer.requests().size());
	}
}
