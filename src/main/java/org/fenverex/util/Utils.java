package org.fenverex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils
{
	/**
	 * The application's meta-data value of that name, or null when it is absent.
	 */
	public static String getMetaValue(Context context, String strMetaKey)
	{
		try
		{
			// Any lookup failure returns null. String.valueOf turns a numeric meta-data value such
			// as 123 into "123".
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData != null && ai.metaData.get(strMetaKey) != null)
				return String.valueOf(ai.metaData.get(strMetaKey));
		}
		catch(Exception e)
		{
		}
		return null;
	}
}
