/*
 * Runs a web-page login inside a full-screen dialog that cannot be cancelled, then turns the
 * result into a stored access token and a user-info request. login() shows the dialog when no
 * token is stored, or goes straight to getSoapUserInfo(). getSoapUserInfo() fetches user info on a
 * background thread and reports the outcome on the UI thread. The page calls back through an
 * injected SohaAppSDKexecute function to start a Facebook login, start a login through an external
 * app, or remove a saved token. The host activity must forward onResume and onNewIntent so that a
 * token returned by the external app is exchanged.
 */
package vn.tormerex.game.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import vn.tormerex.game.sdk.service.ServiceHelper;
import vn.tormerex.game.sdk.utils.LogUtils;
import vn.tormerex.game.sdk.utils.Logger;
import vn.tormerex.game.sdk.utils.NameSpace;
import vn.tormerex.game.sdk.utils.Utils;
import vn.tormerex.game.sdk.utils.VietTokenManager;

public class DialogLogin {
	WebView mWebView;
	Dialog mDialog;
	Activity mActivity;
	OnLoginListener mOnLoginListener;
	/**
	 * Only one greeting overlay runs at a time; the flag is cleared when its animation ends.
	 */
	boolean isShowingHello = false;
	/**
	 * Read once in initUI with [BUTTONSTYLE] already replaced; [RELOADLINK] is filled in for each
	 * error. It stays null if the asset cannot be read.
	 */
	String mPageErrorHtml;

	/**
	 * Both callbacks are invoked on the UI thread from the response handlers below.
	 */
	public static interface OnLoginListener {
		public void onLoginSuccessful(String userId, String soapAccessToken);

		public void onLoginFailed();
	}

	public static interface OnLogoutListener {
		public void onLogoutSuccessful();
	}

	/**
	 * initUI must run before login(), because login() may show mDialog and its web view must
	 * already be loading.
	 */
	public DialogLogin(Activity activity, OnLoginListener onLoginListener) {

		mActivity = activity;
		mOnLoginListener = onLoginListener;
		initUI();
		login();
	}

	public void initUI() {
		mDialog = new Dialog(mActivity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDialog.setContentView(R.layout.dialog_login);
		// Back cannot dismiss the dialog; the only dismiss in this class follows a successful
		// user-info response.
		mDialog.setCancelable(false);

		initWebView();

		try {
			InputStream pageError = mActivity.getAssets().open("page-error.html");
			try {
				mPageErrorHtml = IOUtils.toString(pageError);
			} finally {
				// Closed in finally so the asset stream is released even when reading fails; any
				// exception leaves mPageErrorHtml null.
				pageError.close();
			}
			mPageErrorHtml = mPageErrorHtml.replace("[BUTTONSTYLE]", "btnTryAgainGreen");
		} catch (Exception e) {
			e.printStackTrace();
		}

		mDialog.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Walks back through the web history only; on the first page it does nothing and
				// the dialog stays open.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}

			}
		});

		mDialog.findViewById(R.id.img_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.reload();

			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		// Called from initUI after setContentView, since the web view is looked up in the dialog's
		// layout.
		mWebView = (WebView) mDialog.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		// The bridge name must match the object used inside javascriptImplementation.
		mWebView.addJavascriptInterface(new LoginJavascriptInterface(), "LoginJavascriptInterface");
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Logger.e("Dialog onPageStarted=" + url);

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mDialog.findViewById(R.id.loading_wrapper_login).setVisibility(View.VISIBLE);
						mDialog.findViewById(R.id.fix).setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Logger.e("DialogLogin shouldOverideUrlLoading=" + url);

				if (url.startsWith("sh" + Utils.getAppId(mActivity))) {
					saveSoapAccessToken(url);
					getSoapUserInfo();
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e("stk", "DialogLogin failingUrl=" + failingUrl);
				// The failing URL is HTML-encoded before being placed into [RELOADLINK], so it can
				// sit inside the error page's markup.
				mFailingUrl = failingUrl;
				view.loadDataWithBaseURL(null, mPageErrorHtml.replace("[RELOADLINK]", TextUtils.htmlEncode(failingUrl)),
						"text/html", "utf-8", null);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mDialog.findViewById(R.id.loading_wrapper_login).setVisibility(View.GONE);
						// Injected after every finished page, the error page included, so
						// SohaAppSDKexecute is defined on whatever page is shown.
						mWebView.loadUrl(javascriptImplementation);
					}
				});
			}
		});

		String listVietId[] = VietTokenManager.getVietIdToken();

		String vietIdToken = "viet_token=";
		
		// only the last four tokens are sent
		int start = listVietId.length > 4 ? listVietId.length - 4 : 0;

		for (int i = start; i < listVietId.length; i++) {
			vietIdToken += listVietId[i];
			if (i != listVietId.length - 1)
				vietIdToken += ",";
		}

		// This first page load happens during construction, before login() decides whether to show
		// the dialog.
		mWebView.loadUrl(NameSpace.WEB_LOGIN + Utils.createSOAPParams(mActivity) + "&" + vietIdToken);
	}

	public void login() {
		String soapAccessToken = Utils.getSoapAccessToken(mActivity);
		if (soapAccessToken.equals("")) {
			CookieManager cookieManager = CookieManager.getInstance();
			// An empty stored token means no login. Cookies are cleared so the page does not reuse
			// an earlier web session.
			cookieManager.removeAllCookie();
			mDialog.show();
		} else {
			getSoapUserInfo();
		}
	}

	private void saveSoapAccessToken(String redirectUrl) {
		try {
			Uri uri = Uri.parse(redirectUrl);
			String fragment = uri.getFragment();

			// the fragment holds the parameters; parse it as a query of a dummy url
			String url = "http://sohagame.example?" + fragment;
			uri = Uri.parse(url);

			Log.e("stk", "soapToken received=" + (uri.getQueryParameter("access_token") != null));
			Log.e("stk", "vietToken received=" + (uri.getQueryParameter("viet_token") != null));
			Utils.saveSoapAccessToken(mActivity, uri.getQueryParameter("access_token"));
			VietTokenManager.saveVietIdToken(uri.getQueryParameter("viet_token"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assigned only in onReceivedError.
	 */
	String mFailingUrl;

	/**
	 * The network call runs off the UI thread and the reply is handled back on it. A null response
	 * reports failure. A body containing "error" re-shows the dialog without a callback. An
	 * UpdateVersion reply opens the update dialog. A reply with a username saves the user, greets
	 * them, reports success and dismisses. Any other reply clears the token and shows a toast with
	 * its message. A JSON exception reports failure.
	 */
	public void getSoapUserInfo() {
		final String soapAccessToken = Utils.getSoapAccessToken(mActivity);
		if (soapAccessToken.equals("")) {
			// With no token only a toast appears, and the listener is not called.
			Toast.makeText(mActivity, "Error : SOAP access token is empty", Toast.LENGTH_SHORT).show();
		} else {
			LogUtils.logGameState(mActivity, "login");
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					final String url = NameSpace.API_USER_INFO + Utils.createSOAPParams(mActivity);
					final String response = ServiceHelper.get(url);

					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (response != null) {
								// This is a plain substring test on the raw body, so "error"
								// anywhere, even inside a field value, takes this branch.
								if (response.contains("error")) {

									mDialog.show();
								} else {
									try {
										JSONObject mUserInfo = new JSONObject(response);

										if (mUserInfo.has("type")
												&& mUserInfo.getString("type").equals("UpdateVersion")) {
											String title = mUserInfo.getString("title");
											String message = mUserInfo.getString("message");
											String url = mUserInfo.getString("url");
											showUpdateDialog(title, message, url);
										} else if (mUserInfo.has("username")) {
											String userId = mUserInfo.getString("id");
											String userEmail = mUserInfo.getString("email");
											String userName = mUserInfo.getString("username");
											Utils.saveUserId(mActivity, userId);
											Utils.saveUserEmail(mActivity, userEmail);
											Utils.saveUserName(mActivity, userName);
											showHelloDialog(userName);
											// The token is read again from storage rather than
											// taken from the local soapAccessToken.
											mOnLoginListener.onLoginSuccessful(userId, Utils.getSoapAccessToken(mActivity));
											mDialog.dismiss();

										} else {
											// Clearing the stored token makes the next login()
											// show the login dialog again.
											Utils.saveSoapAccessToken(mActivity, "");
											String message = mUserInfo.getString("message");
											Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {

										e.printStackTrace();
										mOnLoginListener.onLoginFailed();
									}

								}
							} else {

								mOnLoginListener.onLoginFailed();

							}
						}
					});

				}
			});
			thread.start();
		}
	}

	/**
	 * Neither button notifies the login listener. Update opens the URL with an ACTION_VIEW intent
	 * and then dismisses, while close only dismisses.
	 */
	private void showUpdateDialog(String title, String message, final String url) {
		final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.dialog_update);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationPopUp;

		((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(message);

		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(intent);
				dialog.dismiss();
			}
		});

		dialog.show();
	};

	private void showHelloDialog(String name) {
		if (!isShowingHello) {
			isShowingHello = true;
			// The greeting is added on top of the activity's own content view, not inside the
			// login dialog.
			ViewGroup contentView = (ViewGroup) mActivity.findViewById(android.R.id.content);

			LayoutInflater inflater = LayoutInflater.from(mActivity);
			final View helloView = inflater.inflate(R.layout.layout_hello, null);

			((TextView) helloView.findViewById(R.id.tv_hello)).setText(mActivity.getString(R.string.hello) + " " + name);

			Animation textAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.top_in_then_out);

			textAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isShowingHello = false;
					helloView.setVisibility(View.GONE);

				}
			});

			// The animation starts before the view is attached and plays once addView places it on
			// screen. When it ends, onAnimationEnd hides the view.
			helloView.startAnimation(textAnimation);
			contentView.addView(helloView);
		}
	}

	/**
	 * Unlike initWebView, this sends every remaining token, not just the last four.
	 */
	public void deleteVietToken(String id_token) {
		VietTokenManager.deleteVietIdToken(id_token);
		String listVietId[] = VietTokenManager.getVietIdToken();

		String vietIdToken = "viet_token=";
		for (int i = 0; i < listVietId.length; i++) {
			vietIdToken += listVietId[i];
			if (i != listVietId.length - 1)
				vietIdToken += ",";
		}

		final String url = NameSpace.WEB_LOGIN + Utils.createSOAPParams(mActivity) + "&" + vietIdToken;
		// the page's bridge calls this on a thread of its own: the web view is reached on the main thread
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebView.loadUrl(url);
			}
		});
	}

	class LoginJavascriptInterface {
		public LoginJavascriptInterface() {

		}

		@JavascriptInterface
		public void popupFBRegister() {
			loginFacebook();
		}

		@JavascriptInterface
		public void popupMySohaRegister() {
			loginMySoha();
		}

		@JavascriptInterface
		public void deleteVietToken(String id_token) {
			DialogLogin.this.deleteVietToken(id_token);
		}
	}

	/**
	 * Loaded as a javascript: URL to define a dispatcher on the page. Unknown commands do nothing,
	 * and info is used only for deleteVietToken.
	 */
	String javascriptImplementation = "javascript:" + "function SohaAppSDKexecute(command, info) {"
			+ "if (command == 'popupFBRegister') LoginJavascriptInterface.popupFBRegister();"
			+ "if (command == 'deleteVietToken') LoginJavascriptInterface.deleteVietToken(info);"
			+ "if (command == 'popupMySohaRegister') LoginJavascriptInterface.popupMySohaRegister();" + "}";

	/**
	 * Any active or cached session is used at once. Otherwise a new session opens for read with
	 * the public_profile and email permissions, and the pending flag lets statusCallback continue
	 * the login once that session opens.
	 */
	public void loginFacebook() {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(mActivity);
			if (session == null) {
				pendingRequestFacebookAccessToken = true;
				Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);

				openRequest.setPermissions(Arrays.asList("public_profile", "email"));
				openRequest.setCallback(statusCallback);

				session = new Session(mActivity);
				Session.setActiveSession(session);
				session.openForRead(openRequest);
			} else {
				// granted
				loginWithFacebookAccessToken();
			}
		} else {
			// granted
			loginWithFacebookAccessToken();
		}

	}

	/**
	 * Set only when a new session is opened and cleared on the first OPENED state, so each request
	 * continues into loginWithFacebookAccessToken once.
	 */
	boolean pendingRequestFacebookAccessToken;
	Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.e("stk", "FragmentLogin StatusCallback.call(), session.getState=" + session.getState());
			// On error, both the active and the cached session are cleared and the active session
			// is unset, so the next loginFacebook starts from a fresh request.
			if (exception != null) {
				Log.e("stk", "StatusCallback.call(), Facebook Exception=" + exception.getMessage());

				if (exception.getMessage() != null) {
					Toast.makeText(mActivity, exception.getMessage(), Toast.LENGTH_SHORT).show();
				}

				if (Session.getActiveSession() != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
				if (Session.openActiveSessionFromCache(mActivity) != null) {
					Session.openActiveSessionFromCache(mActivity).closeAndClearTokenInformation();
				}
				Session.setActiveSession(null);
			}

			if (state.equals(SessionState.OPENED) && pendingRequestFacebookAccessToken) {
				pendingRequestFacebookAccessToken = false;
				loginWithFacebookAccessToken();
			}
		}
	};

	/**
	 * Requires an active session, since its token is read directly. Six values fill
	 * NameSpace.WEB_FACEBOOK_LOGIN in order, and appName gives the scheme that
	 * shouldOverrideUrlLoading later catches.
	 */
	public void loginWithFacebookAccessToken() {

		final String fbAccessToken = Session.getActiveSession().getAccessToken();
		final String sdkver = Utils.getSdkVersion(mActivity);
		final String gver = Utils.getGameVersion(mActivity);
		final String clientname = Utils.getClientName(mActivity);
		final String appId = Utils.getAppId(mActivity);
		final String appName = "sh" + Utils.getAppId(mActivity) + "://";
		final String urlLoginFacebook = String.format(NameSpace.WEB_FACEBOOK_LOGIN, fbAccessToken, sdkver, gver,
				clientname, appId, appName);

		// This can run on a bridge thread or in the session callback, so the web view is reached
		// on the UI thread.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebView.loadUrl(urlLoginFacebook);
			}
		});

	}

	/**
	 * Static, and does nothing when no session is active.
	 */
	public static void logoutFacebook() {
		if (Session.getActiveSession() != null) {

			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
			Log.e("stk", "logout Facebookkkkkkkkkkkkkkkkkkkk");
		}
	}

	public void loginMySoha() {
		Log.e("stk", "DialogLogin.loginMySoha");
		// The pending flag lets onResume and onNewIntent accept a token later returned by the
		// external app.
		Utils.setPendingLoginMySoha(mActivity, true);

		// A null launch intent means the package is not installed. A JSON record of the action,
		// game package, class and creation time is written to a file on external storage, and then
		// a web page is opened to get the app. Otherwise the app's login activity is started
		// explicitly with the same identifiers, the current token and the app id as extras.
		if (mActivity.getPackageManager().getLaunchIntentForPackage(Utils.getString(mActivity, "vcc.com.sohagame.dev"))
				== null) {
			try {
				// Set before the file is written, so onResume still watches for the install even
				// if writing fails.
				waitingInstallMysoha = true;
				JSONObject data = new JSONObject();
				data.put("action", "login");
				data.put("packagegame", mActivity.getPackageName());
				data.put("classgame", mActivity.getClass().getName());
				data.put("timecreate", System.currentTimeMillis());

				File dirPath = new File(Environment.getExternalStorageDirectory() + "/MySoha/");
				if (!dirPath.exists())
					dirPath.mkdirs();

				File logFile = new File(dirPath, "logSDK.soha");
				if (!logFile.exists())
					logFile.createNewFile();

				FileOutputStream fos = new FileOutputStream(logFile);
				try {
					fos.write(data.toString().getBytes());
				} finally {
					fos.close();
				}
				Log.e("stk", Environment.getExternalStorageDirectory() + "/MySoha/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(Utils.getString(mActivity, "http://sohacorp.vn/mysoha")));
			mActivity.startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(Utils.getString(mActivity, "vcc.com.sohagame.dev"),
					Utils.getString(mActivity, "vcc.com.sohagame.LoginActivity")));
			intent.putExtra("vcc.com.sohagame.EXTRA_PACKAGE_NAME", mActivity.getPackageName());
			intent.putExtra("vcc.com.sohagame.EXTRA_CLASS_NAME", mActivity.getClass().getName());
			intent.putExtra("vcc.com.sohagame.EXTRA_TOKEN", Utils.getSoapAccessToken(mActivity));
			intent.putExtra("vcc.com.sohagame.EXTRA_APP_KEY", Utils.getAppId(mActivity));
			intent.setAction("vcc.com.sohagame.ACTION_LOGIN");
			mActivity.startActivity(intent);
		}

	}

	boolean waitingInstallMysoha = false;

	public void onResume() {
		Log.e("stk", "Dialog onResume; pendingLoginMysoha=" + Utils.getPendingLoginMySoha(mActivity));
		// A token arriving in the activity's own launch intent is used only while a login is
		// pending, and clearing the flag first keeps a later resume from exchanging it again.
		if (mActivity.getIntent() != null && mActivity.getIntent().getExtras() != null
				&& Utils.getPendingLoginMySoha(mActivity)) {
			String token = mActivity.getIntent().getExtras().getString("vcc.com.sohagame.EXTRA_TOKEN");
			if (token != null) {
				Utils.setPendingLoginMySoha(mActivity, false);
				exchangeSOAPAccessToken(token);

			}
		}

		Log.e("stk", "DialogLogin: waiting installMysoha=" + waitingInstallMysoha);

		// Once the waited-for app shows up as installed, the login page is reloaded, this time
		// without the viet_token parameter.
		if (waitingInstallMysoha == true && mActivity.getPackageManager()
				.getLaunchIntentForPackage(Utils.getString(mActivity, "vcc.com.sohagame.dev")) != null) {
			mWebView.loadUrl(NameSpace.WEB_LOGIN + Utils.createSOAPParams(mActivity));
		}

	}

	/**
	 * Covers a token delivered to an activity that is already running. getIntent() in onResume
	 * would still return the old intent unless the activity replaces it.
	 */
	public void onNewIntent(Intent intent) {
		Log.e("stk", "Dialog onNewIntent; pendingLoginMysoha=" + Utils.getPendingLoginMySoha(mActivity));
		if (intent.getExtras() != null && Utils.getPendingLoginMySoha(mActivity)) {
			String token = intent.getExtras().getString("vcc.com.sohagame.EXTRA_TOKEN");
			if (token != null) {
				Utils.setPendingLoginMySoha(mActivity, false);
				exchangeSOAPAccessToken(token);

			}
		}
	}

	/**
	 * The token is exchanged on a background thread and handled on the UI thread. A null response
	 * offers a retry that calls this method again. On success the new token is saved and user info
	 * is fetched. Error code 1002 offers to clear the token and restart login(). Any other failure
	 * shows its msg with no follow-up, and an unknown status does nothing.
	 */
	public void exchangeSOAPAccessToken(final String mySohaToken) {
		Log.e("stk", "DialogLogin.exchangeSOAPAccessToken()");
		new Thread(new Runnable() {

			@Override
			public void run() {

				final String url = NameSpace.API_EXCHANGE_TOKEN + "access_token=" + mySohaToken + "&app_id=" + Utils.getAppId(mActivity);
				final String response = ServiceHelper.get(url);

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (response == null) {
							Utils.openAlertCheckInternet(mActivity, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									exchangeSOAPAccessToken(mySohaToken);
								}
							});
						} else {
							try {
								JSONObject jo = new JSONObject(response);
								String status = jo.getString("status");
								if (status.equals("success")) {
									String token = jo.getString("token");
									Utils.saveSoapAccessToken(mActivity, token);
									getSoapUserInfo();
								} else if (status.equals("fail")) {
									int errorCode = jo.getInt("error_code");
									if (errorCode == 1002) {
										Utils.openAlert(mActivity, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												Utils.saveSoapAccessToken(mActivity, "");
												login();
											}
										}, mActivity.getString(R.string.token_out_of_date));
									} else {
										String msg = jo.getString("msg");
										Utils.openAlert(mActivity, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										}, msg);
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
								// Only parse failures reach the listener here; the alert branches
								// above never call it.
								mOnLoginListener.onLoginFailed();
							}
						}

					}
				});

			}
		}).start();
	}
}
