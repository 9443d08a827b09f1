/*
 * Robolectric tests of the recharge path against a fresh PlatformServer and GameClient, driven
 * through LoginTest's send, logIn and followPage. Message 11 with pay server id 0 opens a payment
 * web dialog. The server's redirect for that page is handed to the dialog's WebViewClient, and the
 * test checks the toast, the line sent to the game and whether the dialog closed. A later message
 * 11 with id 101 carries the transaction id that the app reports back to the server for the last
 * successful order.
 */
package vn.tormerex.game.sdk;

import static org.cocos2dx.lib.GameRun.awaitNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tormerex.game.sdk.LoginTest.logIn;
import static vn.tormerex.game.sdk.LoginTest.send;
import static vn.tormerex.game.sdk.LoginTest.webView;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;

import com.fenverex.ngaokiem.thankiem2.GameClient;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.GameRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	PlatformServer mServer;
	GameClient mClient;

	@Before
	public void setUp() throws Exception {
		mServer = new PlatformServer().start();
		GameRun.newProcess();
		mClient = GameRun.start(GameClient.class).get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Message 11 with this pay server id; with 0, the payment dialog that it opens. */
	private Dialog recharge(int payServerId, String transactionId) {
		send(11, 0, payServerId, "player", transactionId);
		// Only meaningful for id 0: with 101 no dialog is shown, and this just returns whichever
		// dialog came last.
		return ShadowDialog.getLatestDialog();
	}

	private void payOnThePage(Dialog payment) throws Exception {
		LoginTest.followPage(payment, shadowOf(webView(payment)).getLastLoadedUrl());
		// The redirect's handling posts work to the main thread, so the looper is idled before
		// toasts or dialog state are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void roleInfoGoesWithTheSdkRequestsAndEnteringShowsTheAccountButton() throws Exception {
		logIn("gina");
		// Message 16's data2 and first string end up in the payment URL as area_id=12 and
		// role_id=r1.
		send(16, 30, 12, "r1", "Gina");
		Dialog payment = recharge(0, "");
		assertTrue(shadowOf(webView(payment)).getLastLoadedUrl().contains("&area_id=12&role_id=r1"));

		send(15, 30, 12, "r1", "Gina");
		GameRun.pumpUntil(() -> mClient.findViewById(R.id.rl_support_button) != null);
		View button = mClient.findViewById(R.id.rl_support_button);
		// The button sits 40 pixels below the middle of the GL view: a view 800 high gives a top
		// margin of 400 + 40 = 440.
		assertEquals(Cocos2dxActivity.mGLSurfaceView.getHeight() / 2 + 40, ((FrameLayout.LayoutParams) button.getLayoutParams()).topMargin);
		button.performClick();
		// Without the account app installed, the button opens the web page; once MainActivity is
		// registered as a launcher, the same click starts that activity.
		assertEquals("http://sohacorp.vn/mysoha", shadowOf(mClient).getNextStartedActivity().getDataString());

		ComponentName app = new ComponentName(LoginTest.ACCOUNT_APP, "vcc.com.sohagame.MainActivity");
		shadowOf(mClient.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mClient.getPackageManager()).addIntentFilterForActivity(app, launcher);
		button.performClick();
		assertEquals(app, shadowOf(mClient).getNextStartedActivity().getComponent());
	}

	@Test
	public void unpaidFailsAndPaidSucceedsThenTheGameReportsTheTransaction() throws Exception {
		logIn("hana");
		Dialog payment = recharge(0, "");
		// payNext hasn't been called, so the server redirects to status=fail.
		payOnThePage(payment);
		assertEquals("gameclient,Payment failed", ShadowToast.getTextOfLatestToast());
		awaitNative("native nativeSendMsg 11 1 0 0 \"\" \"\" \"\" \"\"");
		assertFalse(payment.isShowing());

		// Arms one success, which also needs a token the server issued. After hana's login used
		// soap-1 and the failed payment used no id, the order is order-2.
		mServer.payNext();
		payOnThePage(recharge(0, ""));
		String order = mServer.transactions().keySet().iterator().next();
		assertEquals("gameclient,Payment successful; orderId=" + order, ShadowToast.getTextOfLatestToast());
		// A successful payment sends the game message 15 with data1 103 and the order id as its
		// first string.
		awaitNative("native nativeSendMsg 15 103 0 0 \"" + order + "\" \"\" \"\" \"\"");
		// Pay server id 101 with "tx-9" makes the app report the transaction, which the server
		// records against order-2.
		recharge(101, "tx-9");
		GameRun.pumpUntil(() -> "tx-9".equals(mServer.transactions().get(order)));

		payment = recharge(0, "");
		// Closing the dialog ends that payment with no order. The following tx-late report is
		// therefore never sent, and the only request to the transaction URL is still the one for
		// tx-9.
		payment.findViewById(R.id.img_close).performClick();
		assertFalse(payment.isShowing());
		recharge(101, "tx-late");
		assertEquals(1, mServer.requests().stream().filter(url -> url.contains("/api/payment/transaction")).count());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
		assertEquals("Dismiss dialog", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void aPaymentRedirectWithoutAnOrderIsAFailure() {
		Dialog payment = recharge(0, "");
		// A success status with no order_id counts as a failure: the game gets the failure line
		// and the dialog closes. No login is needed, since the redirect is handed over directly.
		assertTrue(shadowOf(webView(payment)).getWebViewClient().shouldOverrideUrlLoading(webView(payment),
				"shngk01://payment#status=success"));
		awaitNative("native nativeSendMsg 11 1 0 0 \"\" \"\" \"\" \"\"");
		assertFalse(payment.isShowing());
	}
}
