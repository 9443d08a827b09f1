package vn.tormerex.game.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import vn.tormerex.game.sdk.service.ServiceHelper;
import vn.tormerex.game.sdk.utils.Logger;
import vn.tormerex.game.sdk.utils.NameSpace;
import vn.tormerex.game.sdk.utils.Utils;

/**
 * Opens a full-screen dialog whose WebView loads the payment page with the SDK query, and reports
 * the outcome to an OnPayServerSideListener. The page signals its result by navigating to a URL
 * that starts with "sh" followed by the app id. That navigation is intercepted, its fragment is
 * parsed, and onPaySuccessful or onPayFailed is called before the dialog is dismissed. Each
 * dismissal, whether by the close button or by a result, ends in onDismissDialog. On success,
 * calling onFinished on the given OnTransactInGameListener reports the game's transaction id to
 * the server.
 */
public class DialogPayment {
	WebView mWebView;
	Dialog mDialog;
	Activity mActivity;
	OnPayServerSideListener mOnPayServerSideListener;

	public static interface OnPayServerSideListener {
		public void onPaySuccessful(String orderId, OnTransactInGameListener onTransactInGameListener);

		public void onPayFailed();

		public void onDismissDialog();
	}

	public static interface OnTransactInGameListener {
		public void onFinished(String transactionId);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public DialogPayment(Activity activity, OnPayServerSideListener onPayServerSideListener) {
		mActivity = activity;
		mOnPayServerSideListener = onPayServerSideListener;

		mDialog = new Dialog(mActivity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_payment);
		// Fires after either result callback as well as after the close button, so a listener gets
		// onDismissDialog following onPaySuccessful or onPayFailed.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mOnPayServerSideListener.onDismissDialog();
			}
		});

		mDialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mWebView = (WebView) mDialog.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The loading overlay is shown when each page starts and hidden again in
				// onPageFinished.
				mDialog.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.fixPayment).setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.e("DialogPayment shouldOverideUrlLoading=" + url);

				if (url.startsWith("sh" + Utils.getAppId(mActivity))) {
					onPaymentResult(url);
					// Returning true stops the WebView from loading the result URL itself.
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mDialog.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
			}
		});

		// Building the object does all the work: the page loads and the dialog shows at once, so
		// SohaSDK.pay only needs to create an instance.
		mWebView.loadUrl(NameSpace.WEB_PAYMENT + Utils.createSOAPParams(mActivity));
		mDialog.show();
	}

	/**
	 * The payment page's redirect: its fragment tells success with an order id, or failure.
	 */
	private void onPaymentResult(String redirectUrl) {
		// the fragment holds the parameters; parse it as a query of a dummy url
		Uri uri = Uri.parse("http://sohagame.example?" + Uri.parse(redirectUrl).getFragment());
		final String orderId = uri.getQueryParameter("order_id");

		// For example, the fragment "status=success&order_id=42" gives success with order "42".
		// Any other status, or a missing order_id, counts as failure.
		if ("success".equals(uri.getQueryParameter("status")) && orderId != null) {
			mOnPayServerSideListener.onPaySuccessful(orderId, new OnTransactInGameListener() {

				@Override
				public void onFinished(String transactionId) {
					final String url = NameSpace.API_PAYMENT_TRANSACTION + Utils.createSOAPParams(mActivity)
							+ "&order_id=" + Uri.encode(orderId) + "&transaction_id=" + Uri.encode(transactionId);
					// The request runs on a new thread because Android forbids network calls on
					// the UI thread; its response is not read.
					new Thread(new Runnable() {

						@Override
						public void run() {
							ServiceHelper.get(url);
						}
					}).start();
				}
			});
		} else {
			mOnPayServerSideListener.onPayFailed();
		}
		// Dismissing the dialog here triggers onDismissDialog after the result callback.
		mDialog.dismiss();
	}
}
