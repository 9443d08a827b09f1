/*
 * Application subclass that runs the SohaApplication startup first and then initialises Frontia
 * with the application context.
 */
package com.fenverex.platform;

import com.baidu.frontia.FrontiaApplication;

import vn.tormerex.game.sdk.SohaApplication;

public class GameApplication extends SohaApplication
{
    public void onCreate() 
	{
    	super.onCreate();
    	
    	FrontiaApplication.initFrontiaApplication(getApplicationContext()); 

	}
}
