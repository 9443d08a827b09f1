package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view's renderer. It knows the screen size of the game view; the drawing itself is the
 * native game's.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Zero until the game view's first size change.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	/**
	 * Called from Cocos2dxGLSurfaceView.onSizeChanged with the new view size.
	 */
	public void setScreenWidthAndHeight(int pSurfaceWidth, int pSurfaceHeight)
	{
		mScreenWidth = pSurfaceWidth;
		mScreenHeight = pSurfaceHeight;
	}

	public int GetScreenWidth()
	{
		return mScreenWidth;
	}

	public int GetScreenHeight()
	{
		return mScreenHeight;
	}

	/**
	 * The GL callbacks do nothing in Java.
	 */
	@Override
	public void onSurfaceCreated(GL10 pGL10, EGLConfig pEGLConfig)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 pGL10, int pWidth, int pHeight)
	{
	}

	@Override
	public void onDrawFrame(GL10 pGL10)
	{
	}
}
