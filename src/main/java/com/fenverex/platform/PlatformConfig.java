/*
 * Holds the settings for this platform build: platform number, package and main activity class
 * names, platform name, and two feature flags fixed at false.
 */
package com.fenverex.platform;

public class PlatformConfig 
{
	public static int mPlatformNo = 1;//平台号	
	
	public static String mStrPlatformPackageName = "com.fenverex.ngaokiem.thankiem2";//平台包名

	public static String mStrMainActivityClassName = "com.fenverex.ngaokiem.thankiem2.GameClient";//主窗口类名

	public static String mStrPlatformName = "vietnam";
	
	public final static boolean mbUseFrontia = false;
	public final static boolean mbUseBaiduPush = false;
}
