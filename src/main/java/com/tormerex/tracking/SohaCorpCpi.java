package com.tormerex.tracking;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * class for SohaCorp Tracking
 * 
 */
public class SohaCorpCpi {
	static {
		// The native library must load before any native method here is called; a missing library
		// fails when the class is first used.
		System.loadLibrary("SohaCorpCpi");
	}

	/**
	 * get library version
	 * 
	 * @return String version
	 */
	public static native String getLibVersion();

	/**
	 * get device id
	 * 
	 * @param context
	 * @return String device id
	 */
	public static native String getDeviceID(Context context);

	/**
	 * tracking log install
	 * 
	 * @param context
	 * @param url
	 * @return boolean result
	 */
	public static native boolean sendLogInstall(Context context, String url);

	/**
	 * track log confirm
	 * 
	 * @param context
	 * @param url
	 * @return boolean result
	 */
	public static native boolean sendLogConfirm(Context context, String url);

	/**
	 * track log action
	 * 
	 * @param context
	 * @param numActionId
	 * @param url
	 * @return boolean result
	 */
	public static native boolean sendLogAction(Context context, String numActionId, String url);

	/**
	 * tracking log action when user click banner
	 * 
	 * @param context
	 * @param idCampaign
	 * @param campaignName
	 * @param idPublisher
	 * @param numActionId
	 * @return boolean result
	 */
	public static native boolean sendLogClickBanner(Context context, String idCampaign, String campaignName, String idPublisher, String numActionId);

	/**
	 * read a classpath resource and return its lines joined into one string
	 * 
	 * @param fileName
	 * @return String content, or empty string on failure
	 */
	public static String getNPPAddress(String fileName) {
		// If the resource is missing or unreadable, the exception is printed and the method
		// returns an empty string instead of throwing.
		InputStream schemaIS = null;
		BufferedReader reader = null;
		try {
			schemaIS = SohaCorpCpi.class.getClassLoader().getResourceAsStream(fileName);
			StringBuilder sb = new StringBuilder();
			// No charset is given, so the platform default decodes the bytes; a missing resource
			// leaves schemaIS null and fails here.
			reader = new BufferedReader(new InputStreamReader(schemaIS));
			String line;
			// Line breaks are dropped, so "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both the reader and the stream it wraps are closed; each close gets its own catch so
			// a failure in one still runs the other.
			if (schemaIS != null) {
				try {
					schemaIS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
}
