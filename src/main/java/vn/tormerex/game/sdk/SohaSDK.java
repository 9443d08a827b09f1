package vn.tormerex.game.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Session;

import vn.tormerex.game.sdk.utils.Utils;

/**
 * The entry point the game holds, one instance per activity. It wraps login, logout, payment and
 * user config, and has static helpers for a floating account button. The activity must forward
 * onResume, onNewIntent, onActivityResult and onDestroy, so the login dialog and the Facebook
 * session receive them. login keeps its DialogLogin for those forwards; pay builds a DialogPayment
 * that shows itself and is not kept.
 */
public class SohaSDK {
	Activity mActivity;
	DialogLogin mDialogLogin;
	/**
	 * Static, so at most one account button exists across activities.
	 */
	static View sMysohaButton;

	public SohaSDK(Activity activity) {
		mActivity = activity;
	}

	public void login(DialogLogin.OnLoginListener onLoginListener) {
		mDialogLogin = new DialogLogin(mActivity, onLoginListener);
	}

	public void logout(DialogLogin.OnLogoutListener onLogoutListener) {
		// Clears the stored token and user fields to empty strings, so every later
		// createSOAPParams sends an empty access_token. The listener is called at once, on this
		// thread.
		Utils.saveSoapAccessToken(mActivity, "");
		Utils.saveUserId(mActivity, "");
		Utils.saveUserEmail(mActivity, "");
		Utils.saveUserName(mActivity, "");
		DialogLogin.logoutFacebook();
		onLogoutListener.onLogoutSuccessful();
	}

	public void setUserConfig(String areaId, String roleId) {
		Utils.setUserConfig(areaId, roleId);
	}

	public void pay(DialogPayment.OnPayServerSideListener onPayServerSideListener) {
		new DialogPayment(mActivity, onPayServerSideListener);
	}

	/**
	 * Shows the account button over the activity at (x, y); tapping it opens the account app, or
	 * its page when the app is not installed.
	 */
	public static void showMysohaButton(final Activity activity, int x, int y) {
		// Removing any earlier button first means repeated calls leave a single button.
		hideMysohaButton();
		sMysohaButton = LayoutInflater.from(activity).inflate(R.layout.support_button, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The margins are in pixels, relative to the activity's content FrameLayout.
		params.leftMargin = x;
		params.topMargin = y;
		sMysohaButton.findViewById(R.id.rl_support_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
						Utils.getString(activity, "vcc.com.sohagame.dev"));
				// There is no launch intent when the app is not installed, so its page opens in a
				// viewer instead.
				if (intent == null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getString(activity, "http://sohacorp.vn/mysoha")));
				}
				activity.startActivity(intent);
			}
		});
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(sMysohaButton, params);
	}

	public static void hideMysohaButton() {
		if (sMysohaButton != null) {
			((ViewGroup) sMysohaButton.getParent()).removeView(sMysohaButton);
			sMysohaButton = null;
		}
	}

	public void onResume() {
		if (mDialogLogin != null) {
			mDialogLogin.onResume();
		}
	}

	public void onNewIntent(Intent intent) {
		if (mDialogLogin != null) {
			mDialogLogin.onNewIntent(intent);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the result to the Facebook session, if one is active, so its login flow can
		// finish.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}

	// Nothing that the SDK holds needs releasing while the game is paused.
	public void onPause() {
	}

	public void onDestroy() {
		hideMysohaButton();
		if (mDialogLogin != null) {
			// Dismisses the login dialog so its window is not left on a destroyed activity.
			mDialogLogin.mDialog.dismiss();
			mDialogLogin = null;
		}
	}
}
