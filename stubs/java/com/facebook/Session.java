/*
 * Stand-in for the Facebook SDK's Session (the Facebook SDK and its sign-in service can't be had
 * here). openForRead starts a login activity for a result; onActivityResult with RESULT_OK and a
 * token in the returned intent (EXTRA_ACCESS_TOKEN) opens the session and calls back with OPENED;
 * anything else closes it and calls back with an exception. An opened session stays cached until
 * its token is cleared.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	public static final String ACTION_LOGIN = "com.facebook.stub.action.LOGIN";
	public static final String EXTRA_PERMISSIONS = "com.facebook.stub.extra.PERMISSIONS";
	public static final String EXTRA_ACCESS_TOKEN = "com.facebook.stub.extra.ACCESS_TOKEN";

	private static Session sActiveSession;
	private static Session sCachedSession;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private OpenRequest mOpenRequest;

	/**
	 * The context is ignored here, while the Facebook SDK reads the app id from the manifest
	 * through it.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session openActiveSessionFromCache(Context context) {
		if (sCachedSession != null) {
			sActiveSession = sCachedSession;
		}
		return sCachedSession;
	}

	public void openForRead(OpenRequest openRequest) {
		mOpenRequest = openRequest;
		mState = SessionState.OPENING;
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(openRequest.mPermissions));
		openRequest.mActivity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (mOpenRequest == null || requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			return false;
		}
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		Exception exception = null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			mAccessToken = token;
			mState = SessionState.OPENED;
			sCachedSession = this;
		} else {
			mState = SessionState.CLOSED_LOGIN_FAILED;
			// This is a plain Exception, while the Facebook SDK gives
			// FacebookOperationCanceledException for a cancel.
			exception = new Exception("Log in attempt aborted.");
		}
		if (mOpenRequest.mCallback != null) {
			mOpenRequest.mCallback.call(this, mState, exception);
		}
		return true;
	}

	public SessionState getState() {
		return mState;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		mState = SessionState.CLOSED;
		if (sCachedSession == this) {
			sCachedSession = null;
		}
	}

	public static interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		Activity mActivity;
		List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}
}
