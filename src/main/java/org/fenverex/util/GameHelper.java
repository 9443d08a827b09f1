/*
 * Connects the Cocos2d-x native layer with the Android activity through static methods. init
 * stores the clipboard and activity in static fields that every method shares, so it must run
 * before any call that uses them. The getIntJNI, getStringJNI and getLongJNI selectors return
 * device and platform values chosen by an integer type code. SendMsgFromCplusplus posts commands
 * to the UI thread and dispatches them to the activity by message number, while events go the
 * other way through the declared native methods. Small helpers read, write and test files by path.
 */
package org.fenverex.util;

import android.app.ActivityManager;
import android.app.Service;
import android.graphics.Point;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;

import com.fenverex.platform.GlobalString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

public class GameHelper 
{
    /**
     * The instance holds no state of its own; init writes the static fields, so all callers share
     * them.
     */
    private static GameHelper m_instance = null;
    /**
     * Both stay null until init runs; the clipboard methods use m_clipboard without a null check,
     * and getStringJNI and getLongJNI code 1 do the same with m_Activity.
     */
    private static ClipboardManager m_clipboard = null;
    private static Cocos2dxActivity m_Activity = null; 
    
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static GameHelper getInstance() 
	{
		if (null == m_instance) 
		{
			m_instance = new GameHelper();
		}
		
		return m_instance;
	}
    
    /**
     * A later call replaces both the clipboard and the activity for every caller.
     */
    public void init( ClipboardManager clipboard, Cocos2dxActivity activity  ) 
 	{
    	m_clipboard = clipboard;
    	m_Activity = activity;
	} 
    
    public static void setClipboardText(String text) 
    {
    	m_clipboard.setText(text);
    }
    
    public static String getClipboardText() 
    {
      // Returns an empty string rather than null when the clipboard holds no text.
      return m_clipboard.hasText() ? m_clipboard.getText().toString() : "";
    }  
    
    /**
     * Codes 1 to 4 give 1 or 0 for emulator, platform SDK initialised, platform exit window and
     * platform switch-account window; 5 gives the core count, 6 the version code and 7 the
     * platform number. Without an activity the flags give 0, 5 and 7 fall back to 1, and 6 gives
     * 0; for example getIntJNI(5) before init returns 1.
     */
    public static int getIntJNI( int iType )
    {
    	if ( 1 == iType )
    	{
    		if ( null != m_Activity )
    			if ( m_Activity.isAndroidEmulator() )// 模拟器
    				return 1;
    	}
    	else if ( 2 == iType )
    	{
    		if ( null != m_Activity )
	            if ( m_Activity.GetHaveFinishedInitPlatformSDK() )
	                return 1;
    	}
    	else if ( 3 == iType )
    	{
    		if ( null != m_Activity )
	            if ( m_Activity.NeedUsePlatformExitWindow() )
	                return 1;
    	}
    	else if ( 4 == iType )
    	{
    		if ( null != m_Activity )
	            if ( m_Activity.NeedUsePlatformSwitchAccountWindow() )
	                return 1;
    		
    	}
    	else if ( 5 == iType )
    	{
    		return ( null == m_Activity ) ? 1: m_Activity.GetNumCores();
    	}
    	else if ( 6 == iType )
    	{
    		return ( null == m_Activity ) ? 0: m_Activity.getVersionCode();
    	}
    	else if ( 7 == iType )
    	{
    		return ( null == m_Activity ) ? 1: m_Activity.GetPlatformNo();
    	}
    	
    	// Reached by unknown codes and by any false check in codes 1 to 4.
    	return 0;
    }
   
    
    /**
     * Codes 1 to 5 give SD card path, platform name, device id, phone type and phone number, and
     * any other code gives an empty string; unlike getIntJNI there is no null check, so codes 1 to
     * 5 need init to have run.
     */
    public static String getStringJNI( int iType )
    {
    	if ( 1 == iType )
    		return m_Activity.GetmSdCardPath();
    	else if ( 2 == iType )
    		return m_Activity.GetPlatformName();
    	else if ( 3 == iType )
    		return m_Activity.GetDeviceID();
    	else if ( 4 == iType )
    		return m_Activity.GetPhoneType();
    	else if ( 5 == iType )
    		return m_Activity.GetPhoneNumber();
    	
    	return "";
    }
    
    
    public static long getLongJNI( int iType )  
    {  
    	// Code 1 reads available memory in bytes from ActivityManager and needs an activity; code
    	// 2 returns the activity's total-memory value or 0 without one.
    	if ( 1 == iType )
    	{
    		ActivityManager am = (ActivityManager) m_Activity.getSystemService(m_Activity.ACTIVITY_SERVICE);  
    		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
    		am.getMemoryInfo(mi);
    		
    		return mi.availMem;
    	}
    	else if ( 2 == iType )
    	{
    		if ( null == m_Activity )
    			return 0;
            
    		return m_Activity.getTotalMemory();
    	}
    	
		return 0;
        
    }
    
    /**
     * Being native, this needs the library that defines it to be loaded; OnSizeChanged sends
     * message 5 through it.
     */
    public static native void nativeSendMsg( int msg, int data1, int data2,int data3, String str1, String str2,String str3, String str4); // 发送消息到C++ Native 层   	

    public static native void nativeOnImeClose();
    public static native void nativeOnNetStateChanged(int state);
    public static native void nativeOnBatteryStateChanged(int state);
    public static native void nativeOnWindowFocusChanged(boolean bFocus);
    
    public static void setScreenWH(final int width,final int height)
    {
    	
    }

    public static void SetHasFinishInitGame()
    {

    }


    /**
     * Returns at once and the activity method runs later on the UI thread; without an activity the
     * message is dropped, and unknown numbers fall to the default branch and do nothing.
     */
    public static void SendMsgFromCplusplus( final int iMsg, final int iData1, final int iData2, final int iData3,
    										 final String strData1, final String strData2, final String strData3 )
    {
    	if ( null == m_Activity )
    		return;

    	// The parameters are final so this Runnable can capture them.
    	m_Activity.runOnUiThread( new Runnable() 
		{
            @Override
            public void run() 
            {
    			switch ( iMsg )
		        {
                case   1:
                	m_Activity.PopupExitConfirmBox();
                	break;
                case   2:
                	m_Activity.OnDownloadFail();
                	break;
                case   3:
                	m_Activity.InstallUpdateApk();
                	break;
                case   4:
                	m_Activity.OpenLoginActivity( iData1 );
                	break;
                case   5:
                	m_Activity.OnClickEixtButton();
                    break;
                case   6:
                	m_Activity.SetOrientation();
                    break;
				case   7:
                	m_Activity.OnSwitchAccount();
                    break;
				case   8:
                	m_Activity.OnClickSwitchAccountButton();
                    break;
				case   9:
                	m_Activity.OnClickPlatformCenterButton();
                    break;
				case   10:
                	m_Activity.PopupUserNoWifiDownloadConfirmBox( strData1 );
                    break;
				case   11:
					// Arguments go in the order iData1, strData1, iData2, iData3, strData2.
					m_Activity.OpenRecharge( iData1, strData1, iData2, iData3, strData2 );
					break;
                case   12:
                    m_Activity.OpenClickRealNameButton();
                    break;

                case   13:
                	m_Activity.RestartSelf();
                    break;
                case   14:
                	
                	// Uses the Vietnamese title and corrupted-file text from GlobalString.
                	m_Activity.showConfirmDialogBeforeCreate(GlobalString.mStrTishi, GlobalString.mStrFileBad, true);
                	break;


                case   15:
                	// The activity call takes four ints and five strings; unused slots are filled
                	// with zeros and empty strings, as in cases 16 and 20.
                	m_Activity.OnEnterGame( iData1,iData2,0,0,strData1,strData2,strData3,"","" );
                	break;
               
                case   16:
                	m_Activity.SetRoleInfo( iData1,iData2,0,0,strData1,strData2,strData3,"","" );
                	break;

					case   17:
						Vibrator vib =(Vibrator) m_Activity.getSystemService(Service.VIBRATOR_SERVICE);
						// Vibrator.vibrate takes milliseconds, so iData1 is the vibration length.
						vib.vibrate(iData1);
						break;

                case   18:
                	// The first two values are fixed at 200; the next two are 62.5% of the
                	// renderer's screen width and 67% of its height, truncated by the int cast, so
                	// a 1280x720 screen gives 800 and 482.
                	m_Activity.displayWebView( 200, 200, (int)( Cocos2dxActivity.mCocos2dxRenderer.GetScreenWidth() * 0.625), (int)( Cocos2dxActivity.mCocos2dxRenderer.GetScreenHeight() * 0.67 ), strData1 );
                	break;

                case   19:
                	m_Activity.OnRegistration( iData1,iData2,iData3,strData1,strData2,strData3,"","" );
                	break;
                case    20:
                	m_Activity.OnLevelUp( iData1,iData2,0,0,strData1,strData2,strData3,"","" );
                	break;

                default:
                	break;
                }
            }
    	});
    
    }
    
    
    /**
     * Sends the new width and height to native code as message 5 on the UI thread; m_Activity is
     * used without a check, so init must have run.
     */
    public static void OnSizeChanged( final int w,final int h )
    {
    	m_Activity.runOnUiThread( new Runnable() 
		{
            @Override
            public void run() 
            {
            	nativeSendMsg( 5,w,h,0,"","","" ,"");
            }
    	});

    }

    public static void SetOrientation()
    {
    	if ( null == m_Activity )
    		return;
    	
    	m_Activity.SetOrientation();
    }
    
    /**
     * Fills the caller's Point with the display size in pixels; with no activity or any failure
     * reading metrics both coordinates become 0.
     */
    public static void GetScreenSize( Point pt )
    {
        if ( null == m_Activity )
        {
            pt.y = 0;
            pt.x = 0;
            return;
        }
        
    	try
    	{
    		DisplayMetrics packageMetrics = m_Activity.getResources().getDisplayMetrics();  
    		
    		pt.x = packageMetrics.widthPixels;
    		pt.y = packageMetrics.heightPixels;
    	}
    	catch ( Exception e ) 
    	{
    		pt.y = 0;
    		pt.x = 0;
    	}
    }
    
    /**
     * Decodes the bytes as UTF-8; a missing or unreadable file gives an empty string, never null.
     */
    public static String GetFileContent( String strPath )
    {
		 File file = new File( strPath );   
		 FileInputStream fis = null;
		 
		 try  
		 {   
			 fis = new FileInputStream(file);   
			     // The buffer is sized by available() and filled by a single read call.
			     int length = fis.available();   
			     byte [] buffer = new byte[length]; 

			     fis.read(buffer);
			     String res = EncodingUtils.getString(buffer, "UTF-8");
			     fis.close();     
			     return res;
		 } 
		 catch(FileNotFoundException e) 
		 {   
		 } 
		 catch(IOException e)
		 {    
		 }
		 catch(Exception e)
		 {   
		 } 
		 finally
		 {
			 // Runs on every path; closeQuietly ignores a null stream and errors from closing
			 // twice.
			 IOUtils.closeQuietly(fis);
		 }
		
		 return "";
    }
    
    
    /**
     * Replaces any existing file; getBytes uses the platform default charset, while GetFileContent
     * decodes UTF-8. Any exception gives false.
     */
    public static boolean SaveStringToFile( String strPath, String strContent )
    {
    	File file = new File( strPath );  
    	FileOutputStream fos = null;
    	
    	try  
		{
    		
	     	fos = new FileOutputStream( file ); 
	     	
	     	byte[] bytesArray = strContent.getBytes();
	     	
	     	fos.write(bytesArray); 
	     	fos.close();  
	     	return true;
	     }
		catch(FileNotFoundException e)
		{    
			 
		} 
		catch(IOException e)  
		{    
			  
		} 
		catch(Exception e)
		{   
			
		}
		finally
		{
			IOUtils.closeQuietly(fos);
		}
		
		return false;
    	
    }
    
    /**
     * Any exception, such as one from a null path, gives false.
     */
    public static boolean FileExist( String strPath )
    {
    	try
    	{
	   		 File file = new File( strPath );  
	   		 
    		 return file.exists();
    	} 
    	catch (Exception e) 
    	{

	     }

    	return false;
    }
    
}
