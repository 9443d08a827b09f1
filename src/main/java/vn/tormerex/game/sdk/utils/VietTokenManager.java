/*
 * Keeps the tokens as one JSON array string under a single key in the SDK's preferences file. The
 * file is reached through the context that SohaApplication saved, so SohaApplication.onCreate must
 * have run first. Reads parse the whole array, and saving or deleting rebuilds the array and
 * writes it back whole.
 */
package vn.tormerex.game.sdk.utils;

import android.content.SharedPreferences;

import org.json.JSONArray;

import vn.tormerex.game.sdk.SohaApplication;

/**
 * The player's Viet ID tokens, oldest first, kept across runs.
 */
public class VietTokenManager {
	private static final String KEY = "viet_id_tokens";

	private static SharedPreferences getPreferences() {
		return SohaApplication.getContext().getSharedPreferences(Utils.PREFERENCES, 0);
	}

	public static String[] getVietIdToken() {
		try {
			JSONArray tokens = new JSONArray(getPreferences().getString(KEY, "[]"));
			String[] list = new String[tokens.length()];
			for (int i = 0; i < list.length; i++) {
				list[i] = tokens.getString(i);
			}
			return list;
		} catch (Exception e) {
			// A stored value that does not parse gives an empty list rather than an error.
			return new String[0];
		}
	}

	private static void save(JSONArray tokens) {
		getPreferences().edit().putString(KEY, tokens.toString()).commit();
	}

	/**
	 * Null or empty tokens are ignored. A token already present leaves the list unchanged, order
	 * included. A new token is appended, so [a,b] plus c gives [a,b,c], while [a,b] plus a changes
	 * nothing.
	 */
	public static void saveVietIdToken(String token) {
		if (token == null || token.length() == 0) {
			return;
		}
		JSONArray tokens = new JSONArray();
		for (String saved : getVietIdToken()) {
			if (saved.equals(token)) {
				return;
			}
			tokens.put(saved);
		}
		save(tokens.put(token));
	}

	/**
	 * Removes every equal entry; if the token is absent, the same list is written back.
	 */
	public static void deleteVietIdToken(String token) {
		JSONArray tokens = new JSONArray();
		for (String saved : getVietIdToken()) {
			if (!saved.equals(token)) {
				tokens.put(saved);
			}
		}
		save(tokens);
	}
}
