/*
 * Performs blocking HTTP GETs for the SDK; callers that need the network run it on their own
 * threads. A status other than 200, a timeout of 15 seconds on connecting or reading, or any
 * exception gives null, and the connection is disconnected in every case.
 */
package vn.tormerex.game.sdk.service;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ServiceHelper {
	/**
	 * The body of a GET of that URL, or null on any failure.
	 */
	public static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// The body is decoded as UTF-8 whatever charset the response declares.
			String body = IOUtils.toString(in, "UTF-8");
			in.close();
			return body;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
