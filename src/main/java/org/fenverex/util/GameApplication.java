/*
 * Plain Application subclass that, after the base onCreate, initialises Frontia with the
 * application context.
 */
package org.fenverex.util;

import android.app.Application;

import com.baidu.frontia.FrontiaApplication;

public class GameApplication extends Application
{
    public void onCreate() 
	{
    	super.onCreate();
    	
    	FrontiaApplication.initFrontiaApplication(getApplicationContext()); 
	}
}
