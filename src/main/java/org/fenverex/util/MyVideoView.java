/*
 * Extends VideoView to read three of its private fields by reflection. This lets the view size
 * itself from the stored video dimensions and report whether playback has ended. The constructor
 * looks the fields up once, and onMeasure and IsCompleted read them on each call, falling back to
 * defaults when a lookup failed.
 */
package org.fenverex.util;

import android.content.Context;
import android.widget.VideoView;

import java.lang.reflect.Field;

public class MyVideoView extends VideoView {
	protected Field mCurrentStateFid = null;
	protected Field mVideoWidthFid = null;
	protected Field mVideoHeightFid = null;

	public MyVideoView(Context context) {
		super(context);
		try {
			VideoView mpView = new VideoView(context);
			Class<?> classType = mpView.getClass();
			// getDeclaredField finds only fields declared on VideoView itself. If a name is
			// missing, the exception is swallowed and the fields after it stay null.
			mCurrentStateFid = classType.getDeclaredField("mCurrentState");
			mCurrentStateFid.setAccessible(true);
			mVideoWidthFid = classType.getDeclaredField("mVideoWidth");
			mVideoWidthFid.setAccessible(true);
			mVideoHeightFid = classType.getDeclaredField("mVideoHeight");
			mVideoHeightFid.setAccessible(true);
		} catch (Exception e) {

		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mVideoWidth = -1;
		int mVideoHeight = -1;
		try {
			if (mVideoWidthFid != null && mVideoHeightFid != null) {
				mVideoWidth = (Integer) mVideoWidthFid.get(this);
				mVideoHeight = (Integer) mVideoHeightFid.get(this);
			}

		} catch (Exception e) {

		}

		// getDefaultSize uses the video size only for an UNSPECIFIED spec and takes the parent's
		// size otherwise, so the video's aspect ratio is not kept.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	public boolean IsCompleted()
	{
		boolean bRet = true;
		int STATE_PLAYBACK_COMPLETED = 5;
		int STATE_ERROR = -1;
		if(mCurrentStateFid==null)
			return bRet;
		int mCurrentState = 0;
		try{
			mCurrentState = (Integer)mCurrentStateFid.get(this);
		}catch (Exception e) {
			
		}
		// True for states -1, 5 or 8, and also when the field was never found. A failed read
		// leaves 0, which reports false.
		if(!(mCurrentState ==STATE_ERROR || mCurrentState==STATE_PLAYBACK_COMPLETED || mCurrentState==8))
			bRet = false;
		return bRet;
	}
}
