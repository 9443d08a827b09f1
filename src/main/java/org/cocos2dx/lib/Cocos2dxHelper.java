package org.cocos2dx.lib;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class Cocos2dxHelper
{
	private static Context sContext = null;
	private static Cocos2dxHelperListener sCocos2dxHelperListener;
	/**
	 * True between onResume and onPause.
	 */
	static boolean sActivityVisible = false;

	/**
	 * Must run before setEditTextDialogResult, which uses the listener.
	 */
	public static void init(Context pContext, Cocos2dxHelperListener pCocos2dxHelperListener)
	{
		sContext = pContext;
		sCocos2dxHelperListener = pCocos2dxHelperListener;
	}

	public static void onResume()
	{
		sActivityVisible = true;
	}

	public static void onPause()
	{
		sActivityVisible = false;
	}

	/**
	 * Ends this process at once, without the usual lifecycle callbacks.
	 */
	public static void terminateProcess()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// The engine's audio is not rebuilt in this client: there is no effect or music to stop.
	public static void stopAllEffects()
	{
	}

	public static void stopBackgroundMusic()
	{
	}

	/**
	 * Hands the text typed in the edit box dialog back to the native game on the GL thread.
	 */
	public static void setEditTextDialogResult(String pResult)
	{
		try
		{
			// The native side receives UTF-8 bytes, not a Java string. Java always supports UTF-8,
			// so the catch is not reached.
			final byte[] bytesUTF8 = pResult.getBytes("UTF8");
			// The bytes are made on the calling thread. Only the native call is deferred to the GL
			// thread.
			sCocos2dxHelperListener.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeSetEditTextDialogResult(bytesUTF8);
				}
			});
		}
		catch(UnsupportedEncodingException e)
		{
		}
	}

	private static native void nativeSetEditTextDialogResult(byte[] pBytes);

	public static interface Cocos2dxHelperListener
	{
		public void showDialog(String pTitle, String pMessage);

		public void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength);

		public void runOnGLThread(Runnable pRunnable);
	}
}
