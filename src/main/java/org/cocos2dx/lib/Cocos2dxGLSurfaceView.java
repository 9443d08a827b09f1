/*
 * Hosts the game's GL surface and passes engine messages and size changes on to the native game.
 * setCocos2dxRenderer must run before the view is first laid out, because onSizeChanged hands the
 * new size to the stored renderer before telling GameHelper. onSendMessage runs nativeSendMsg on
 * the GL thread by wrapping it in a Runnable passed to queueEvent, so the calling thread never
 * calls into native code.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.fenverex.util.GameHelper;

/**
 * The game view. Messages for the native game are handed to it on the GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
	private Cocos2dxRenderer mCocos2dxRenderer;
	private Cocos2dxEditText mCocos2dxEditText;

	public Cocos2dxGLSurfaceView(Context context)
	{
		super(context);
		// Lets a touch give this view focus, so it can take key input.
		setFocusableInTouchMode(true);
	}

	/**
	 * GLSurfaceView accepts setRenderer only once per view, so this method is meant to be called
	 * once.
	 */
	public void setCocos2dxRenderer(Cocos2dxRenderer renderer)
	{
		mCocos2dxRenderer = renderer;
		setRenderer(mCocos2dxRenderer);
	}

	public void setCocos2dxEditText(Cocos2dxEditText editText)
	{
		mCocos2dxEditText = editText;
	}

	public void onSendMessage(final int msg, final int data1, final int data2, final int data3,
			final String str1, final String str2, final String str3, final String str4)
	{
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GameHelper.nativeSendMsg(msg, data1, data2, data3, str1, str2, str3, str4);
			}
		});
	}

	@Override
	protected void onSizeChanged(int pNewSurfaceWidth, int pNewSurfaceHeight, int pOldSurfaceWidth, int pOldSurfaceHeight)
	{
		super.onSizeChanged(pNewSurfaceWidth, pNewSurfaceHeight, pOldSurfaceWidth, pOldSurfaceHeight);
		mCocos2dxRenderer.setScreenWidthAndHeight(pNewSurfaceWidth, pNewSurfaceHeight);
		GameHelper.OnSizeChanged(pNewSurfaceWidth, pNewSurfaceHeight);
	}
}
