/*
 * Holds SDK-wide helpers: the app id from manifest meta-data, session values kept in one private
 * SharedPreferences file, the area and role kept only in static memory, and the query string built
 * from all of them. createSOAPParams reads the stored token on each call, so a login or logout
 * changes later URLs at once. Area and role start empty in a new process until setUserConfig runs.
 * The remaining methods show toasts and alerts.
 */
package vn.tormerex.game.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import vn.tormerex.game.sdk.R;

public class Utils {
	/**
	 * Package-private because VietTokenManager writes to the same preferences file.
	 */
	static final String PREFERENCES = "vn.tormerex.game.sdk";
	private static final String META_APP_ID = "vn.tormerex.game.sdk.AppId";

	private static String sAreaId = "";
	private static String sRoleId = "";

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static String getAppId(Context context) {
		return org.fenverex.util.Utils.getMetaValue(context, META_APP_ID);
	}

	/**
	 * The area and role that every later request carries.
	 */
	public static void setUserConfig(String areaId, String roleId) {
		sAreaId = areaId;
		sRoleId = roleId;
	}

	/**
	 * The query every SDK URL carries.
	 */
	public static String createSOAPParams(Context context) {
		// Each value is passed through Uri.encode so it cannot split the query. For example, role
		// "a b" becomes "a%20b", and an "&" inside a value is escaped.
		return "app_id=" + Uri.encode(getAppId(context)) + "&access_token=" + Uri.encode(getSoapAccessToken(context))
				+ "&sdkver=" + Uri.encode(getSdkVersion(context)) + "&gver=" + Uri.encode(getGameVersion(context))
				+ "&clientname=" + Uri.encode(getClientName(context)) + "&area_id=" + Uri.encode(sAreaId)
				+ "&role_id=" + Uri.encode(sRoleId);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void saveString(Context context, String key, String value) {
		// Null is stored as "", so the getters never return null for saved keys. commit writes
		// synchronously before returning.
		getPreferences(context).edit().putString(key, value == null ? "" : value).commit();
	}

	public static void saveSoapAccessToken(Context context, String token) {
		saveString(context, "access_token", token);
	}

	public static String getSoapAccessToken(Context context) {
		return getPreferences(context).getString("access_token", "");
	}

	public static void saveUserId(Context context, String userId) {
		saveString(context, "user_id", userId);
	}

	public static void saveUserEmail(Context context, String email) {
		saveString(context, "user_email", email);
	}

	public static void saveUserName(Context context, String userName) {
		saveString(context, "user_name", userName);
	}

	public static void setPendingLoginMySoha(Context context, boolean pending) {
		getPreferences(context).edit().putBoolean("pending_login_mysoha", pending).commit();
	}

	public static boolean getPendingLoginMySoha(Context context) {
		return getPreferences(context).getBoolean("pending_login_mysoha", false);
	}

	public static String getSdkVersion(Context context) {
		return context.getString(R.string.sdk_version);
	}

	public static String getGameVersion(Context context) {
		try {
			// Any failure to read the package info gives "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getClientName(Context context) {
		return "android";
	}

	/**
	 * The text as given.
	 */
	public static String getString(Context context, String text) {
		return text;
	}

	/**
	 * Retry calls onRetry; cancel only closes the alert.
	 */
	public static void openAlertCheckInternet(Activity activity, DialogInterface.OnClickListener onRetry) {
		new AlertDialog.Builder(activity).setMessage(R.string.check_internet_and_try_again)
				.setPositiveButton(R.string.try_again, onRetry).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void openAlert(Activity activity, DialogInterface.OnClickListener onOk, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, onOk).show();
	}
}
