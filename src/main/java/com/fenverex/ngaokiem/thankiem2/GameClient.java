/*
 * Connects the Cocos2dx game activity to the Soha SDK: lifecycle events, intents and activity
 * results are forwarded to one SDK instance, and login, logout, role info and payment requests
 * from the game are turned into SDK calls. Results go back to the game as numeric message codes,
 * through GameHelper.nativeSendMsg for login and through mGLSurfaceView.onSendMessage for logout
 * and payment. Payment is two-step: a request with pay server id 0 opens the SDK payment and
 * stores the listener handed back on success, and a later request with id 101 passes the
 * transaction id to that stored listener.
 */
package com.fenverex.ngaokiem.thankiem2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fenverex.util.GameHelper;

import vn.tormerex.game.sdk.DialogLogin;
import vn.tormerex.game.sdk.DialogPayment;
import vn.tormerex.game.sdk.SohaSDK;
import vn.tormerex.game.sdk.utils.Utils;

public class GameClient extends Cocos2dxActivity {

	/**
	 * Created in onCreate; every lifecycle and request method dereferences it, so they rely on
	 * onCreate having run first.
	 */
	SohaSDK mSohaSDKNew = null;
	/**
	 * Initial values, overwritten by SetRoleInfo with the server id and the role id.
	 */
	String mAreaId = "test_areaid";
	String mRoleId = "test_roleid";

	/**
	 * Login results go to the native side with code 6: a second argument of 0 on success carries
	 * puid and token, and 1 on failure carries empty strings.
	 */
	DialogLogin.OnLoginListener mOnLoginListener = new DialogLogin.OnLoginListener() {
		@Override
		public void onLoginSuccessful(String puid, String accessToken) {
			GameHelper.nativeSendMsg(6, 0, 0, 0, "", puid, accessToken, "");

		}

		@Override
		public void onLoginFailed() {
			GameHelper.nativeSendMsg(6, 1, 0, 0, "", "", "", "");
		}
	};

	/**
	 * Set only by a successful server-side payment, cleared when a new payment starts, and used
	 * when the game reports with id 101.
	 */
	protected DialogPayment.OnTransactInGameListener monTransactInGameListener = null;

	DialogPayment.OnPayServerSideListener mOnPayServerSideListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so they already hold these values while the parent's
		// onCreate runs.
		mR_layout_splashscreen = R.layout.splashscreen; // Using custom splash
														// screen
		mStrFenveRexResDir = "Ngao Kiem";
		mStrGameResSubDir = "vn.shgame.ngaokiem";
		mbNeedUsePlatformSwitchAccountWindow = true; // For Soha SDK

		super.onCreate(savedInstanceState);

		// Built after super.onCreate and handed this activity as its context.
		mSohaSDKNew = new SohaSDK(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSohaSDKNew.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.e("stk", "MainActivity onNewIntent");
		// The SDK sees the intent first; afterwards only the presence of the token extra is
		// logged.
		mSohaSDKNew.onNewIntent(intent);

		if (intent.getExtras() != null) {
			String accessToken = intent.getExtras().getString("vcc.com.sohagame.EXTRA_TOKEN");
			// Only report whether a token arrived, never its value
			Log.e("stk", "accesstoken=" + (accessToken != null ? "<received>" : "null"));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		mSohaSDKNew.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		mSohaSDKNew.onPause();

	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			mSohaSDKNew.onResume();

		} catch (Exception e) {

		}
	}

	@Override
	public void OnClickSwitchAccountButton() {
		try {
			// After a successful logout the floating button is hidden and the game gets code 8.
			mSohaSDKNew.logout(new DialogLogin.OnLogoutListener() {
				@Override
				public void onLogoutSuccessful() {
					SohaSDK.hideMysohaButton();
					mGLSurfaceView.onSendMessage(8, 0, 0, 0, "", "", "", ""); // 切换账号成功时通知Cocos2dx
				}
			});
		} catch (Exception e) {

		}
	}

	@Override
	public void OnClickEixtButton() {

	}

	@Override
	public void OnExitGame() {
		super.OnExitGame();

	}

	@Override
	public void OnEnterGame(int iLevel, int iServerId, int iData1, int iData2,
			String strRoleId, String strRoleName, String strAreaName,
			String strData1, String strData2) {
		try {
			SetRoleInfo(iLevel, iServerId, iData1, iData2, strRoleId,
					strRoleName, strAreaName, strData1, strData2);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Placed on the UI thread at x 0 and y half the surface height plus 40, so a
					// height of 720 gives 400.
					SohaSDK.showMysohaButton(GameClient.this, 0, mGLSurfaceView.getHeight() / 2 + 40);
				}
			});
		} catch (Exception e) {

		}

	}

	@Override
	public void SetRoleInfo(int iLevel, int iServerId, int iData1, int iData2,
			String strRoleId, String strRoleName, String strAreaName,
			String strData1, String strData2) {
		// The numeric server id becomes the area id string, so 12 becomes "12".
		mAreaId = Integer.toString(iServerId);
		mRoleId = strRoleId;

		// Set user configuration (area and role) for Soha SDK
		mSohaSDKNew.setUserConfig(mAreaId, mRoleId);
	}

	@Override
	protected boolean addShortCut(Context ctx, String str) {
		// Reports success without creating a shortcut.
		return true;
	}

	@Override
	public void OpenLoginActivity(int iServerId) {
		// The outcome arrives asynchronously through mOnLoginListener.
		mSohaSDKNew.login(mOnLoginListener);

	}

	@Override
	public void OpenRecharge(int iServerId, String aleadyPlayerID, int iPayServerID,
			int iData1, String aleadyTransactionId)
	{
		// aleadyTransactionId 成功后返回的订单号
		if (iPayServerID == 0) // 请求充值
		{
			// Cleared so that a 101 report arriving before this payment succeeds finds no
			// listener.
			monTransactInGameListener = null;
			mOnPayServerSideListener = new DialogPayment.OnPayServerSideListener() {
				@Override
				public void onPaySuccessful(
						String orderId,
						DialogPayment.OnTransactInGameListener onTransactInGameListener) {
					Utils.toast(GameClient.this, "gameclient,Payment successful; orderId=" + orderId);

					// Notify game to display successful payment request
					mGLSurfaceView.onSendMessage(15, 103, 0, 0, orderId, "", "", ""); // OnPaySucc=103

					// Kept so the game can report the finished order back
					// to the SDK later
					monTransactInGameListener = onTransactInGameListener;
				}

				@Override
				public void onPayFailed() {
					Utils.toast(GameClient.this, "gameclient,Payment failed");
					// Failure sends code 11 with 1 as the second argument.
					mGLSurfaceView.onSendMessage(11, 1, 0, 0, "", "", "", "");
				}

				@Override
				public void onDismissDialog() {
					Log.i("MainActivity", "Dismiss dialog");
				}
			};
			mSohaSDKNew.pay(mOnPayServerSideListener);
		} else if (iPayServerID == 101) // 是上报数据的回调
		{
			// With no stored listener, such as after a failed payment, the report is dropped.
			if (monTransactInGameListener != null) {
				// Report the finished order to the SDK
				monTransactInGameListener.onFinished(aleadyTransactionId);
			}
		}

	}
}
