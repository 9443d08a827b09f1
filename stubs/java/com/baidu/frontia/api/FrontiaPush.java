/*
 * Stand-in for Baidu Frontia's push client (the push service can't be had here): it keeps the
 * tags that the app sets.
 */
package com.baidu.frontia.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FrontiaPush {
	private List<String> mTags = new ArrayList<String>();

	public FrontiaPush(Context context) {
	}

	public void setTags(List<String> tags) {
		mTags = new ArrayList<String>(tags);
	}

	public List<String> getTags() {
		return mTags;
	}
}
