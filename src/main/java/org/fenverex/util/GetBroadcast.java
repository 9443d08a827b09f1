/*
 * Watches for app updates and drives game push notifications, posting them from two sources: a
 * downloaded XML message list and Frontia push messages. When an org.fenverex package is replaced,
 * it deletes the downloaded Update.apk. CheckPushMessage stores the context and intent, then
 * starts a download. DownloaderCallBack parses the XML into the shared static mMessageArrayList,
 * keeping items for this platform, and then calls DealPushMessage. DealPushMessage posts at most
 * one notification per call and records the last shown index in a per-platform .msg file. The
 * nested receiver turns Frontia pushes into items for PushMessageFromBaidu, which never touches
 * that file.
 */
package org.fenverex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaPush;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.fenverex.platform.PlatformConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Receives broadcasts and also serves as the download callback target, so one instance carries
 * state from CheckPushMessage through to DealPushMessage.
 */
public class GetBroadcast extends BroadcastReceiver implements HttpDownloaderCallBackInterface
{
	public static final String TAG = GetBroadcast.class.getSimpleName();
	
	@Override  
    public void onReceive(Context context, Intent intent) 
    {  
		// Only the package-replaced action is handled; every other action is ignored.
		if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
		{
			Log.d("onReceive", "ACTION_PACKAGE_REPLACED");
			this.OnPackeAddOrReplaced(intent);
		}
    }  
	
	protected void OnPackeAddOrReplaced(Intent intent)
	{
		try
		{
			String strRunPkgPath = intent.getDataString();
			// The data string carries the "package:" scheme, so this prefix limits cleanup to
			// packages whose names begin with org.fenverex.
			if(strRunPkgPath.startsWith("package:org.fenverex."))
			{
			    String strExternalSDRootPath = Cocos2dxActivity.mStrGameResDirFullPath;
			    // Once the new package is installed, the apk downloaded for the update is no
			    // longer needed. Any exception, such as a null data string, is swallowed.
			    String strExternalUpdateFileName = strExternalSDRootPath + "/Download/Update.apk";
	    
	    	    File file = new File(strExternalUpdateFileName);
			    if(file.exists())
			    {
			    	file.delete();
			    }
			}
		}
		catch(Exception e)
		{			
		}
	}
	
	// 使用百度推送
	protected static void PushMessageFromBaidu(Context context, NotifyMessageItem msgitem)
	{
		// A null item does nothing. Otherwise the item is posted unless it is type 1 and the last
		// login falls on today's date.
		if(msgitem != null)
		{
		    String strUserConfigPath = Cocos2dxActivity.mStrGameResDirFullPath + "/userconfig";
		   	File   dirFile = new File(strUserConfigPath);
	    	File[] files = dirFile.listFiles();       
		    	
	    	long nLastmodifiedTime = 0;
		    for(int k = 0; files != null && k < files.length; k++)
	    	{
	    		File f = files[k];
	    		if(f.isFile())
	    		{
	    			if(f.getName().startsWith(PlatformConfig.mStrPlatformName+"_") && 
	    					f.getName().endsWith(".xml"))
	    			{
	    				long nTmpLastModify = f.lastModified();
	    				if(nTmpLastModify > nLastmodifiedTime)
	    					nLastmodifiedTime = nTmpLastModify;
	    			}
	    		}
	    	}
	    	
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(nLastmodifiedTime);
	    	Date dataLastLogin = cal.getTime();
	    	Date dateNow = Calendar.getInstance().getTime();
	    	// Compares year, month and day of month in the default time zone, so a login at 23:59
	    	// and a check at 00:01 fall on different days.
	    	if(((dataLastLogin.getYear() == dateNow.getYear()) && (dataLastLogin.getMonth() == dateNow.getMonth()) && (dataLastLogin.getDate() == dateNow.getDate())) && 
	    		msgitem.miType == 1)
	    	{
	    		return;
	    	}
	    	
	    	PushNotification(context, msgitem);
		}
	}
	
	protected void StartService(Context context)
	{
	}
	
	/**
	 * Shared by the static and instance paths. It is cleared and refilled on each successful
	 * download.
	 */
	protected static ArrayList<NotifyMessageItem> mMessageArrayList = new ArrayList<NotifyMessageItem>();
	protected static Context mcontext = null;
	Intent mIntent = null;
	@Override
	public void DownloaderCallBack(HttpDownloader downloader)
	{
		try
		{
			// A failed download leaves the list from the previous run untouched and posts nothing.
			if(downloader.GetDownloadState() == HttpDownloader.DownloadState.DOWNLOADFAILED)
    		{
    		}
    		else if(downloader.GetDownloadState() == HttpDownloader.DownloadState.DOWNLOADSUCCESS)
    		{	
	    		String strContent = downloader.GetDownloadContent();
	    		if(strContent != null && strContent.length() > 0)
	    		{
	    			if(mMessageArrayList == null)
	    				mMessageArrayList = new ArrayList<NotifyMessageItem>();
	    			
	    			// Each successful download replaces the whole list, so only items from the
	    			// latest XML are considered.
	    			mMessageArrayList.clear();
	    			
	    			NotifyMessageItem tmp = null;
		    		XmlPullParser parser = Xml.newPullParser();
		    		ByteArrayInputStream bais = new ByteArrayInputStream(strContent.getBytes());
		    		parser.setInput(bais, "UTF-8");
		    		
		    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		int eventType = parser.getEventType();
		    		while(eventType != XmlPullParser.END_DOCUMENT)
		    		{
		    			switch(eventType)
		    			{
		    				case XmlPullParser.START_DOCUMENT:
		    					break;
		    				case XmlPullParser.START_TAG:
		    					String strName = parser.getName();
		    					if(strName.equals("item"))
		    					{
		    						tmp = new NotifyMessageItem();
		    						String strIdx = parser.getAttributeValue(null, "idx");
		    						String strStartTime = parser.getAttributeValue(null, "starttime");
		    						String strEndTime = parser.getAttributeValue(null, "endtime");
		    						String strContentName = parser.getAttributeValue(null, "content");
		    						String strTicker = parser.getAttributeValue(null, "ticker");
		    						String strTitle = parser.getAttributeValue(null, "title");
		    						String strType = parser.getAttributeValue(null, "type");
		    						String strStartClient = parser.getAttributeValue(null, "startclient");
		    						String strPlatform = parser.getAttributeValue(null, "platform");
		    						
		    						// A missing required attribute returns from the whole
		    						// callback. Items after it are dropped and DealPushMessage is
		    						// not called. The platform attribute is not required here, but
		    						// an item without it is filtered out at its end tag.
		    						if(strIdx == null || strStartTime == null || strEndTime == null || 
		    								strContentName == null || strTicker == null || strTitle == null || 
		    								strType == null || strStartClient == null)
		    						{
		    							return;
		    						}
		    						
		    						if(strStartClient == strPlatform)
		    							return;
		    						
		    						// A non-numeric idx or type throws, which the outer catch
		    						// swallows, so the parse ends the same way as a missing
		    						// attribute.
		    						tmp.mIMessageIndex = Integer.parseInt(strIdx);
		    						try 
		    						{
										tmp.mStartDateTime = df.parse(strStartTime);
									} 
		    						catch (ParseException e) 
									{
										e.printStackTrace();
									}
		    						
		    						try 
		    						{
		    							tmp.mEndDataTime = df.parse(strEndTime);
									} 
		    						catch (ParseException e) 
									{
										e.printStackTrace();
									}
		    						
									tmp.mStrContent = strContentName;
									tmp.mStrTickerText = strTicker;
									tmp.mStrTitle = strTitle;
									tmp.miType = Integer.parseInt(strType);
									// Any positive value opens the client, for example "2" gives
									// true and "0" or "-1" gives false.
									int iStartClientTmp = Integer.parseInt(strStartClient);
									if(iStartClientTmp > 0)
										tmp.mbStartClient = true;
									else
										tmp.mbStartClient = false;
									tmp.mStrPlatform = strPlatform;
		    					}
		    					
		    					break;
		    				case XmlPullParser.END_TAG:
		    					if(parser.getName().equals("item"))
		    					{
		    						// The platform attribute is a list of bracketed tags, and it
		    						// matches on "[all]" or on this platform's name in brackets.
		    						// An item is added only at its closing tag, after all its
		    						// attributes are set.
		    						if(tmp.mStrPlatform != null && (tmp.mStrPlatform.contains("[all]") || tmp.mStrPlatform.contains("[" + PlatformConfig.mStrPlatformName + "]")))
		    							mMessageArrayList.add(tmp);
		    						
		    						tmp = null;
		    					}
		    					break;
		    			}
		    			eventType = parser.next();
		    		}
		    		
		    		// Uses the context and intent saved by CheckPushMessage, because the download
		    		// callback does not receive them.
		    		DealPushMessage(mcontext, mIntent);
	    		}
    		}
		}
		catch(Exception e)
		{
		}
	}
	
	protected void CheckPushMessage(Context context, Intent intent)
	{
		if(context != null)
		{
			try
			{
				String strPackageName = intent.getStringExtra("packagename");
				// The download starts only when the broadcast names this app's own package in its
				// "packagename" extra.
				if(strPackageName != null && strPackageName.equals((context.getPackageName())))
				{
					mcontext = context;
					mIntent = intent;
					HttpDownloader dl = new HttpDownloader(1);
					String strURLPath = "http://push.example/pushmsg/list.xml";
					// The result comes back asynchronously through DownloaderCallBack on this same
					// instance.
					dl.DownloadFileToString(strURLPath, this);
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Picks the first item in list order that is inside its time window, has an index above the
	 * stored one, and is allowed by the type-1 rule. For example, with list indices 3, 5, 7 and a
	 * stored 4, item 5 is posted and 5 is saved, and a later call can post item 7.
	 */
	protected void DealPushMessage(Context context, Intent intent)
	{
		try
		{
			if(mMessageArrayList != null && mMessageArrayList.size() > 0)
			{
				// 1.计算消息列表中的最大Index
				int iMaxMessageIndex = 0;
				for(int i = 0; i < mMessageArrayList.size(); i++)
				{
					NotifyMessageItem item = mMessageArrayList.get(i);
					if(item != null)
					{
						if(iMaxMessageIndex < item.mIMessageIndex)
							iMaxMessageIndex = item.mIMessageIndex;
					}
				}
				
				// 2.读取本地已处理过的最大messageIndex
				String strPath = Cocos2dxActivity.mStrGameResDirFullPath;	    	 
		    	String strMessagConfigPath = strPath + "/" + PlatformConfig.mStrPlatformName + ".msg"; 
		    	File gameconfigfile = new File(strMessagConfigPath);
		    	
		    	// Stays 0 when the .msg file is missing or unreadable, so any item with a positive
		    	// index can be posted. A non-numeric file content instead throws and exits the
		    	// whole method through the outer catch.
		    	int iPopedIndex = 0;
		    	try
		    	{
		    		FileInputStream fis = new FileInputStream(gameconfigfile);
		            int length = fis.available();
		            byte[] buffer = new byte[length];
		            fis.read(buffer);
		            String res = EncodingUtils.getString(buffer, "UTF-8");
		            iPopedIndex = Integer.parseInt(res);
		            fis.close();
		    	}
		    	catch(FileNotFoundException e)
		    	{
		    	}
		    	catch(IOException e)
		    	{
		    	}
		    
		    	// 3.判断是否有消息需要弹出(最新消息,消息未弹出,并且在消息有效期内，并且有需要弹出的消息的话直接结束本函数)
		    	if(iPopedIndex < iMaxMessageIndex)
		    	{
		    		// 3.1 计算用户最后一次登录时间
		    		String strUserConfigPath = strPath + "/userconfig";
		    		File   dirFile = new File(strUserConfigPath);
		    		File[] files = dirFile.listFiles();      
		    	
		    		// Uses the same last-login rule as PushMessageFromBaidu: the newest matching
		    		// userconfig file, or the epoch when none exists.
		    		long nLastmodifiedTime = 0;
		    		for(int k = 0; files != null && k < files.length; k++)
		    		{
		    			File f = files[k];
		    			if(f.isFile())
		    			{
		    				if(f.getName().startsWith(PlatformConfig.mStrPlatformName+"_") && 
		    					f.getName().endsWith(".xml"))
		    				{
		    					long nTmpLastModify = f.lastModified();
		    					if(nTmpLastModify > nLastmodifiedTime)
		    						nLastmodifiedTime = nTmpLastModify;
		    				}
		    			}
		    		}
		    	
		    		Calendar cal = Calendar.getInstance();
		    		cal.setTimeInMillis(nLastmodifiedTime);
		    		Date dataLastLogin = cal.getTime();
		    		Date dateNow = Calendar.getInstance().getTime();
		    		boolean bHaveLoginToday = false;
		    		if(dataLastLogin.getYear() == dateNow.getYear() && dataLastLogin.getMonth() == dateNow.getMonth() && dataLastLogin.getDate() == dateNow.getDate())
		    			bHaveLoginToday = true;
		    		
		    		boolean bHavePopMsg = false;
		    		for(int i = 0; i < mMessageArrayList.size(); i++)
					{
						NotifyMessageItem item = mMessageArrayList.get(i);
						// Both bounds are exclusive, so a message is not shown at exactly its
						// start or end time.
						if(dateNow.after(item.mStartDateTime) && dateNow.before(item.mEndDataTime))
						{
							// 类型为1的消息只在用户今天还没有登录过游戏时弹出
							if((item.miType != 1 || !bHaveLoginToday) && iPopedIndex < item.mIMessageIndex)
							{
								PushNotification(context, item);
								// Saves the posted item's own index, not the maximum, so
								// higher-indexed messages stay eligible for later calls.
								iPopedIndex = item.mIMessageIndex;
								bHavePopMsg = true;
								break;
							}
						}
					}
		    		
		    		// 4.本次如果有弹出过消息，那么保存最新的消息
		    		if(bHavePopMsg)
		    		{
		    			String sSaveIndex = Integer.toString(iPopedIndex);
		    			File file = new File(strMessagConfigPath);
		    			FileOutputStream fos = null;
		    			try
		    			{
		    				// Overwrites the file with just the decimal index, the same format the
		    				// read above parses.
		    				fos = new FileOutputStream(file);
		    				byte[] bytes = sSaveIndex.getBytes();
		    				fos.write(bytes);
		    				fos.close();
		    			}
		    			catch(FileNotFoundException e)
		    			{
		    			}
		    			catch(IOException e)
		    			{
		    			}
		    			finally
		    			{
		    				// Makes sure the stream is closed even when the write throws before
		    				// the explicit close.
		    				IOUtils.closeQuietly(fos);
		    			}
		    		}
		    	}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	protected static void PushNotification(Context context, NotifyMessageItem msgitem)
	{
		try
		{
	    	if(msgitem != null)
	    	{
	    		// 1.创建一个通知栏
	            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
	            Intent notificationIntent;
	            // A start-client item launches the configured main activity of the platform
	            // package. Otherwise an empty intent is used, and a tap just dismisses the
	            // notification.
	            if(msgitem.mbStartClient)
	            {
	            	notificationIntent = new Intent(Intent.ACTION_MAIN);  
	            	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
	            	ComponentName componentName = new ComponentName(PlatformConfig.mStrPlatformPackageName, PlatformConfig.mStrMainActivityClassName);
	            	notificationIntent.setComponent(componentName);
	            }
	            else
	            {
	            	notificationIntent = new Intent();
	            }
	            
	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);   
	            int icon = context.getApplicationInfo().icon; 
	            long when = System.currentTimeMillis();  
	            Notification notification = new Notification();  
	            notification.when = when;
	            notification.icon = icon;  
	            notification.defaults |= Notification.DEFAULT_SOUND;
	            // Adds the default sound, and the notification removes itself once it is tapped.
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            // Notify is then called with a fixed id, so each new notification replaces the
	            // previous one still shown under that id.
	            notification.setLatestEventInfo(context, msgitem.mStrTitle, msgitem.mStrContent, contentIntent);
	            
	            // 把Notification传递给NotificationManager  
	            mNotificationManager.notify(8100, notification);
	    	}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Frontia push callbacks; only binding and incoming messages do any work.
	 */
	public static class PushMessageReceiver extends FrontiaPushMessageReceiver 
	{
	    private static final String TAG = "PushMessageReceiver";
        
        @Override
        public void onBind(Context context, int errorCode, String appid,
                String userId, String channelId, String requestId)
        {
        	// After binding, the device subscribes to a tag equal to the platform name, whatever
        	// errorCode reports.
        	List<String> tags = new ArrayList<String>();
        	tags.add(PlatformConfig.mStrPlatformName);
        	FrontiaPush bdPush = Frontia.getPush();
        	bdPush.setTags(tags);
        }

		@Override
		public void onUnbind(Context context, int errorCode, String requestId) 
		{
		}

		@Override
		public void onSetTags(Context context, int errorCode, List<String> successTags,
				List<String> failTags, String requestId) 
		{
		}

		@Override
		public void onDelTags(Context context, int errorCode, List<String> successTags,
				List<String> failTags, String requestId) 
		{
		}

		@Override
		public void onListTags(Context context, int errorCode, List<String> tags,
				String requestId) 
		{
		}

		@Override
		public void onMessage(Context context, String message,
				String customContentString) 
		{
			Log.i(TAG, "onMessage: " + message);
			
			try
			{
				// Only the custom content is read, not the message text itself. Null or invalid
				// JSON throws and is swallowed.
				JSONObject contentJson = new JSONObject(customContentString);
				String strContentMethod = contentJson.optString("method");
				// Works case-insensitively, and a missing method gives an empty string, which is
				// ignored.
				if(strContentMethod.equalsIgnoreCase("pushmessage"))
				{
					NotifyMessageItem msgItem = new NotifyMessageItem();
					msgItem.mStrTitle = contentJson.optString("title");
					msgItem.mStrContent = contentJson.optString("message");
					// The opt getters default to 0 and false, so a push without these fields is
					// posted and does not open the client.
					msgItem.miType = contentJson.optInt("type");
					msgItem.mbStartClient = contentJson.optBoolean("startclient");
					// Pushed items carry no index or dates, so they skip the time window and the
					// .msg tracking and face only the type-1 rule.
					GetBroadcast.PushMessageFromBaidu(context, msgItem);
				}
			}
			catch(Exception e)
			{
				
			}
		}

		@Override
		public void onNotificationClicked(Context context, String title,
				String description, String customContentString) 
		{
		}
	}
}
