/*
 * Robolectric tests of the game client's login flows, each run against a fresh PlatformServer that
 * the JVM uses as its HTTP proxy and a newly started GameClient activity. Tests talk to the app as
 * the native side would, through GameHelper.SendMsgFromCplusplus. They then check the dialogs,
 * toasts and started intents, the tokens the app saves and the lines GameRun records from the
 * app's native calls. The static helpers chain together: openLogin shows the page dialog,
 * followPage turns the server's redirect into a page navigation, and logIn and awaitLogin wait for
 * the result. PaymentTest reuses send, webView, followPage and logIn.
 */
package vn.tormerex.game.sdk;

import static org.cocos2dx.lib.GameRun.awaitNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.Session;
import com.fenverex.ngaokiem.thankiem2.GameClient;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.GameRun;
import org.fenverex.util.GameHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.PlatformServer;
import vn.tormerex.game.sdk.utils.Utils;
import vn.tormerex.game.sdk.utils.VietTokenManager;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Package of the account app that installAccountApp registers; PaymentTest registers another
	 * activity under it.
	 */
	static final String ACCOUNT_APP = "vcc.com.sohagame.dev";
	/**
	 * Replaced mid-test in the token-exchange test, so tearDown stops whichever server is current.
	 */
	PlatformServer mServer;
	/**
	 * Kept beside mClient because the tests drive the lifecycle through it: newIntent, pause and
	 * resume.
	 */
	ActivityController<GameClient> mController;
	GameClient mClient;

	@Before
	public void setUp() throws Exception {
		// Started before the activity, so its proxy properties are already set for any request the
		// app makes while starting.
		mServer = new PlatformServer().start();
		GameRun.newProcess();
		mController = GameRun.start(GameClient.class);
		mClient = mController.get();
	}

	@After
	public void tearDown() {
		// The proxy properties stay set after stop; the next test's start overwrites them with its
		// own port.
		mServer.stop();
	}

	/**
	 * The fourth argument is fixed at 0 and the last string at "". Idling the main looper
	 * afterwards runs whatever the message posted to the main thread before send returns, so
	 * callers can assert right away.
	 */
	static void send(int msg, int data1, int data2, String str1, String str2) {
		GameHelper.SendMsgFromCplusplus(msg, data1, data2, 0, str1, str2, "");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Message 4, and the login dialog that it shows. */
	static Dialog openLogin() {
		send(4, 0, 0, "", "");
		// Relies on message 4 showing its dialog within send's idle; otherwise this picks up an
		// older dialog or null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static WebView webView(Dialog dialog) {
		return (WebView) dialog.findViewById(R.id.webview);
	}

	/** Plays the page's part: fetches the page's URL with these extra fields and hands its redirect to the dialog. */
	static void followPage(Dialog dialog, String url) throws Exception {
		// A reply that is not 3xx gives null, and the assertion names the URL that failed.
		String redirect = PlatformServer.redirectOf(url);
		assertNotNull(url, redirect);
		// The redirect target goes to the dialog's WebViewClient as if the page had navigated
		// there. For /dialog/login with username=alice, the target is
		// "sh<app_id>://login#access_token=soap-1&viet_token=viet-alice" on a fresh server.
		shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), redirect);
	}

	/** A new player logs in on the login page; gives the player's token. */
	static String logIn(String userName) throws Exception {
		Dialog dialog = openLogin();
		// The loaded URL already has a query, so the name is appended with &; that username is
		// what makes the server answer with a redirect instead of the form.
		followPage(dialog, shadowOf(webView(dialog)).getLastLoadedUrl() + "&username=" + userName);
		// The dialog closes once the app has handled the redirect, so the token is saved by the
		// time this returns.
		GameRun.pumpUntil(() -> !dialog.isShowing());
		return Utils.getSoapAccessToken(dialog.getContext());
	}

	static String loginLine(String puid, String token) {
		// Four ints and four quoted strings, for example loginLine("1000", "soap-1") gives: native
		// nativeSendMsg 6 0 0 0 "" "1000" "soap-1" "".
		return "native nativeSendMsg 6 0 0 0 \"\" \"" + puid + "\" \"" + token + "\" \"\"";
	}

	/** Pumps until the game has heard of a login of that player id with the saved token. */
	static void awaitLogin(Activity activity, String puid) {
		// The token is read again on every poll, so the line matches whatever token the app has
		// saved by the time the login reaches the game.
		GameRun.pumpUntil(() -> GameRun.nativeCalls().contains(loginLine(puid, Utils.getSoapAccessToken(activity))));
	}

	private Object pageBridge(Dialog dialog) {
		// The dialog's page bridge is looked up by this registered name; tests cast it to
		// DialogLogin.LoginJavascriptInterface to call it as the page would.
		return shadowOf(webView(dialog)).getJavascriptInterface("LoginJavascriptInterface");
	}

	@Test
	public void newPlayerLogsInOnThePageAndLaterWithoutIt() throws Exception {
		// On a fresh server alice is the first user, so she gets id 1000 and the first token,
		// soap-1.
		String token = logIn("alice");

		awaitNative(loginLine("1000", token));
		TextView hello = (TextView) mClient.findViewById(R.id.tv_hello);
		assertEquals("Hello alice", hello.getText().toString());
		// The viet_token from the login redirect is the only one saved.
		assertEquals(Arrays.asList("viet-alice"), Arrays.asList(VietTokenManager.getVietIdToken()));

		// With a token saved, a second message 4 logs in again without showing a dialog: the same
		// login line appears twice and the count of shown dialogs stays the same.
		int dialogs = ShadowDialog.getShownDialogs().size();
		send(4, 0, 0, "", "");
		GameRun.pumpUntil(() -> GameRun.nativeCalls().stream().filter(loginLine("1000", token)::equals).count() == 2);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// The app also reports a game state to /api/log/game_state, which the server logs as
		// "login area=... role=...".
		GameRun.pumpUntil(() -> mServer.gameStates().stream().anyMatch(state -> state.startsWith("login ")));
	}

	@Test
	public void userInfoAnswersOfErrorLockedAccountAndOldVersion() throws Exception {
		// The server knows no user for this token, so user info answers invalid_token and the app
		// must show a new dialog instead of logging in.
		Utils.saveSoapAccessToken(mClient, "unknown-token");
		Dialog dialog = ShadowDialog.getLatestDialog();
		send(4, 0, 0, "", "");
		GameRun.pumpUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());

		String token = logIn("bob");
		// The lock is set after logIn, so the page login itself succeeds and only the next
		// user-info call answers locked.
		mServer.lockUser("bob");
		send(4, 0, 0, "", "");
		GameRun.pumpUntil(() -> "Account bob is locked.".equals(ShadowToast.getTextOfLatestToast()));
		// A locked answer clears the saved token as well as showing the server's message.
		assertEquals("", Utils.getSoapAccessToken(mClient));

		// The good token is restored so that only the version check can fail. The server compares
		// versions as strings, so "1.0" is below "9.0", and the update answer comes before any
		// token check.
		Utils.saveSoapAccessToken(mClient, token);
		mServer.setMinGameVersion("9.0");
		send(4, 0, 0, "", "");
		GameRun.pumpUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("Please update the game.", ((TextView) update.findViewById(R.id.tv_message)).getText().toString());
		// Clicking update opens the URL from the server's answer and dismisses the dialog.
		update.findViewById(R.id.btn_update).performClick();
		assertEquals("http://soap.sohagame.example/download", shadowOf(mClient).getNextStartedActivity().getDataString());
		assertFalse(update.isShowing());
	}

	@Test
	public void serverDownFailsTheLoginAndAPageErrorOffersAReload() throws Exception {
		Dialog dialog = openLogin();
		String failing = "http://soap.sohagame.example/dialog/login?a=1&b=2";
		// A load error replaces the page with local HTML whose retry link points at the failing
		// URL, with its & escaped as &amp; in the href.
		shadowOf(webView(dialog)).getWebViewClient().onReceivedError(webView(dialog), -2, "host lookup", failing);
		String page = shadowOf(webView(dialog)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("class=\"btnTryAgainGreen\" href=\"http://soap.sohagame.example/dialog/login?a=1&amp;b=2\""));

		Utils.saveSoapAccessToken(mClient, "any-token");
		// The proxy still points at the stopped server's port, so the user-info request fails to
		// connect. The game then hears a message 6 with data1 1 and empty strings, not a login.
		mServer.stop();
		send(4, 0, 0, "", "");
		awaitNative("native nativeSendMsg 6 1 0 0 \"\" \"\" \"\" \"\"");
	}

	@Test
	public void facebookLoginComesBackThroughTheActivityResult() throws Exception {
		Dialog dialog = openLogin();
		((DialogLogin.LoginJavascriptInterface) pageBridge(dialog)).popupFBRegister();
		// popupFBRegister opens a Facebook Session, which asks the activity to start a login
		// activity for a result.
		Intent request = shadowOf(mClient).getNextStartedActivityForResult().intent;
		assertEquals(Session.ACTION_LOGIN, request.getAction());
		shadowOf(mClient).receiveResult(request, Activity.RESULT_CANCELED, null);
		// The cancelled result reaches the app as an exception from Session, and its message is
		// shown as a toast.
		assertEquals("Log in attempt aborted.", ShadowToast.getTextOfLatestToast());

		((DialogLogin.LoginJavascriptInterface) pageBridge(dialog)).popupFBRegister();
		request = shadowOf(mClient).getNextStartedActivityForResult().intent;
		shadowOf(mClient).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, "fb-token"));
		// The page load that follows the OK result is posted to the main thread, so it runs only
		// when the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf(webView(dialog)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://soap.sohagame.example/dialog/login/facebook?fb_token=fb-token&sdkver=1.0&gver=1.0"));
		// The server redirects to the request's redirect_uri with a new soap- token; "fb-fb-token"
		// is the first user on this server, hence id 1000.
		followPage(dialog, page);
		awaitLogin(mClient, "1000");
		assertTrue(Utils.getSoapAccessToken(mClient).startsWith("soap-"));
	}

	private void installAccountApp() {
		// Registers a launcher activity for the account app, so the app's package manager queries
		// now find it installed; before this call they don't.
		ComponentName login = new ComponentName(ACCOUNT_APP, "vcc.com.sohagame.LoginActivity");
		shadowOf(mClient.getPackageManager()).addActivityIfNotPresent(login);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mClient.getPackageManager()).addIntentFilterForActivity(login, launcher);
	}

	@Test
	public void accountAppLoginHandsItsTokenBackThroughNewIntentOrResume() throws Exception {
		Dialog dialog = openLogin();
		((DialogLogin.LoginJavascriptInterface) pageBridge(dialog)).popupMySohaRegister();
		JSONObject log = new JSONObject(FileUtils.readFileToString(
				new File(Environment.getExternalStorageDirectory(), "MySoha/logSDK.soha"), "UTF-8"));
		assertEquals("login", log.getString("action"));
		assertEquals(GameClient.class.getName(), log.getString("classgame"));
		assertEquals("http://sohacorp.vn/mysoha", shadowOf(mClient).getNextStartedActivity().getDataString());

		installAccountApp();
		((DialogLogin.LoginJavascriptInterface) pageBridge(dialog)).popupMySohaRegister();
		Intent open = shadowOf(mClient).getNextStartedActivity();
		assertEquals("vcc.com.sohagame.ACTION_LOGIN", open.getAction());
		assertEquals(mClient.getPackageName(), open.getStringExtra("vcc.com.sohagame.EXTRA_PACKAGE_NAME"));
		// app-1 is delivered through onNewIntent; the app exchanges it with the server and logs
		// carol in, as the first user, with id 1000.
		mServer.addAccountAppToken("app-1", "carol", false);
		mController.newIntent(new Intent().putExtra("vcc.com.sohagame.EXTRA_TOKEN", "app-1"));
		awaitLogin(mClient, "1000");
		assertFalse(dialog.isShowing());

		mServer.addAccountAppToken("app-2", "dave", false);
		// The token now comes through onResume instead: the pending flag and the activity's own
		// intent are set, then the activity is paused and resumed. dave is the second user, so his
		// id is 1001.
		Utils.setPendingLoginMySoha(mClient, true);
		mClient.setIntent(new Intent().putExtra("vcc.com.sohagame.EXTRA_TOKEN", "app-2"));
		mController.pause().resume();
		awaitLogin(mClient, "1001");
	}

	private AlertDialog exchangeAnswer(Dialog dialog, String token) {
		Utils.setPendingLoginMySoha(mClient, true);
		// The token arrives through onNewIntent, and the exchange's answer is shown in an alert,
		// which this waits for.
		mController.newIntent(new Intent().putExtra("vcc.com.sohagame.EXTRA_TOKEN", token));
		GameRun.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void accountAppTokenExchangeAnswersOfExpiredUnknownAndNoServer() throws Exception {
		Dialog dialog = openLogin();
		// The login dialog is dismissed first, so the later isShowing check proves that OK on the
		// expired-token alert shows it again.
		dialog.dismiss();
		mServer.addAccountAppToken("old", "erin", true);
		AlertDialog alert = exchangeAnswer(dialog, "old");
		// For error 1002 the app shows its own string instead of the server's msg, while for 1001
		// below it shows the server's "Unknown token.".
		assertEquals(mClient.getString(R.string.token_out_of_date), shadowOf(alert).getMessage().toString());
		GameRun.click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());

		alert = exchangeAnswer(dialog, "nobody");
		assertEquals("Unknown token.", shadowOf(alert).getMessage().toString());
		GameRun.click(alert, DialogInterface.BUTTON_POSITIVE);

		mServer.stop();
		alert = exchangeAnswer(dialog, "app-3");
		assertEquals(mClient.getString(R.string.check_internet_and_try_again), shadowOf(alert).getMessage().toString());
		// The new server becomes the proxy and the field, and it learns app-3 before OK is
		// clicked. OK then runs the exchange again, and erin logs in as this server's first user,
		// id 1000.
		mServer = new PlatformServer().start();
		mServer.addAccountAppToken("app-3", "erin", false);
		GameRun.click(alert, DialogInterface.BUTTON_POSITIVE);
		awaitLogin(mClient, "1000");
	}

	@Test
	public void deletingAVietIdTokenReloadsThePageWithTheRest() throws Exception {
		VietTokenManager.saveVietIdToken(null);
		for (String token : new String[] { "t1", "t2", "t3", "t2", "t4", "t5" }) {
			VietTokenManager.saveVietIdToken(token);
		}
		// Saving the duplicate t2 again keeps it only once, at its first place.
		assertEquals(Arrays.asList("t1", "t2", "t3", "t4", "t5"), Arrays.asList(VietTokenManager.getVietIdToken()));

		Dialog dialog = openLogin();
		// Only the last four saved tokens, t2 to t5, go in the page URL; t1 is left out.
		assertTrue(shadowOf(webView(dialog)).getLastLoadedUrl().endsWith("&viet_token=t2,t3,t4,t5"));
		// The page calls its bridge on a thread of its own; the web view is reached on the main thread.
		Thread bridge = new Thread(() -> ((DialogLogin.LoginJavascriptInterface) pageBridge(dialog)).deleteVietToken("t3"));
		bridge.start();
		bridge.join();
		// Right after the bridge thread ends, the URL is unchanged, so the reload is posted to the
		// main looper and not done on the bridge's thread.
		assertTrue(shadowOf(webView(dialog)).getLastLoadedUrl().endsWith("&viet_token=t2,t3,t4,t5"));
		shadowOf(Looper.getMainLooper()).idle();
		// With t3 deleted, the last four are now t1, t2, t4 and t5, so t1 comes back into the URL.
		assertTrue(shadowOf(webView(dialog)).getLastLoadedUrl().endsWith("&viet_token=t1,t2,t4,t5"));
		assertEquals(Arrays.asList("t1", "t2", "t4", "t5"), Arrays.asList(VietTokenManager.getVietIdToken()));
	}

	@Test
	public void switchAccountLogsOutHidesTheButtonAndTellsTheGame() throws Exception {
		logIn("frank");
		// Message 15 makes the app add the support button, so its removal can be checked after
		// message 8.
		send(15, 30, 12, "r1", "Frank");
		GameRun.pumpUntil(() -> mClient.findViewById(R.id.rl_support_button) != null);

		send(8, 0, 0, "", "");
		awaitNative("native nativeSendMsg 8 0 0 0 \"\" \"\" \"\" \"\"");
		assertEquals(null, mClient.findViewById(R.id.rl_support_button));
		assertEquals("", Utils.getSoapAccessToken(mClient));
		// With the token cleared, message 4 shows the login dialog again instead of logging in
		// silently.
		openLogin();
	}
}
