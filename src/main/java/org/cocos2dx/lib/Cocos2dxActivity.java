/*
 * Bootstraps a landscape game activity that keeps its resources on external storage and its native
 * engine in a private copy of a shared library. onCreate shows an optional splash layout or logo
 * video and starts StartGame on a worker thread. StartGame checks the installed resources against
 * the ones packed in assets, then runs InitGame or InstallGame; both end by loading the library,
 * building the GL view on the UI thread and waiting for it before the splash is removed. The
 * static flag mbHaveLoad marks the engine as loaded and guards every native call, and the static
 * mGLSurfaceView and thisActivity let threads and callbacks reach the live view and activity. Once
 * running, it forwards battery, network, focus and lifecycle events to the engine and offers
 * dialogs, an in-game web page and update or restart helpers.
 */
package org.cocos2dx.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.frontia.api.FrontiaPush;
import com.baidu.frontia.api.FrontiaStatistics;
import com.fenverex.platform.GlobalString;
import com.fenverex.platform.MyActivity;
import com.fenverex.platform.PlatformConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.fenverex.util.GameHelper;
import org.fenverex.util.IniReaderHasSection;
import org.fenverex.util.MyVideoView;
import org.fenverex.util.Utils;

public abstract class Cocos2dxActivity extends MyActivity implements Cocos2dxHelper.Cocos2dxHelperListener
{
	private static final String TAG = Cocos2dxActivity.class.getSimpleName();
	/**
	 * Refers to the most recently created instance; runnables, dialog listeners and the page
	 * script bridge reach the activity through it.
	 */
	public static Cocos2dxActivity thisActivity = null;
	/**
	 * Static, so it stays true when the activity is recreated in the same process; StartGame then
	 * skips the version check and InitGame skips loading the library again. Only AfterStartGame
	 * sets it, and native calls elsewhere check it because they need the library loaded first.
	 */
	protected static boolean mbHaveLoad = false;
	
	/**
	 * Created in initActivity; null until the first initOnUiThread has run.
	 */
	public static Cocos2dxGLSurfaceView mGLSurfaceView = null;
	public static Cocos2dxRenderer mCocos2dxRenderer = null;
	
    protected static Context sContext = null;
    /**
     * Default root, replaced by GetSdCardPath in onCreate.
     */
    protected static String mStrSdPath = "/mnt/sdcard";
    public static String mStrFenveRexResDir = "XHGames";
    public static String mStrGameResSubDir = "Xia";
    /**
     * Built in onCreate as storage root, resource folder and game subfolder; with the default root
     * this gives "/mnt/sdcard/XHGames/Xia".
     */
    public static String mStrGameResDirFullPath = "";
    private static boolean mbHasSD = false;
    /**
     * Raw resource id of the logo video and layout id of the splash screen; zero means none. The
     * video view is added into the splash layout, so a nonzero video id needs a nonzero layout id.
     */
    protected static int mR_raw_logovideo = 0;
    protected static int mR_layout_splashscreen = 0;
    
    public static Context getContext() {
        return sContext;
    }
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);	
		
        // Must run before the full resource path is built on the next lines, since that path
        // starts with the storage root it picks.
        GetSdCardPath();
        
		getPackageName();
		mStrGameResDirFullPath = mStrSdPath + "/" + mStrFenveRexResDir + "/" + mStrGameResSubDir;
    	sContext = this;

		thisActivity = this;
		
        // A saved state whose NotStartGameImm flag is true keeps the game thread from starting
        // below.
        boolean bNotStartGameImm = false;
        if(savedInstanceState != null)
            bNotStartGameImm = savedInstanceState.getBoolean("NotStartGameImm");
        
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    // The splash becomes the content view at once; the game layout replaces it later in
	    // OnStartVideoFinished.
	    if(mR_layout_splashscreen > 0)
	    {
	    	mSplashScreenLayout = (LinearLayout) inflater.inflate(mR_layout_splashscreen, null); 
	    	this.setContentView(mSplashScreenLayout);
	    }
		
	    if(mR_raw_logovideo > 0)
	    {
		    mVideoView = new MyVideoView(this);
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
		    mVideoView.setLayoutParams(lp);  
		    // An android.resource URI addresses the raw video inside this package by its resource
		    // id.
		    String uri = "android.resource://" + getPackageName() + "/" + mR_raw_logovideo;
		   	mVideoView.setVideoURI(Uri.parse(uri));
		   	mVideoView.start();
		   	mSplashScreenLayout.addView(mVideoView);  
	    }

	    // StartGame copies files, loads the native library and sleeps while waiting, so it runs
	    // off the UI thread and onCreate returns at once.
	    if(!bNotStartGameImm)
	    {
		    Thread newThread = new Thread(new Runnable() {
				 @Override
				public void run() {
					StartGame();
				 }
		    });  
		        
			newThread.start();
	    }
		

        Utils.getMetaValue(getApplicationContext(), "api_key");
	}
	
	
	/**
	 * Runs on the UI thread right after initOnUiThread has built mViewframelayout. Without a
	 * splash it shows the game layout itself; setting mbHaveLoad releases the wait loop in
	 * InitGame.
	 */
	public void AfterStartGame()
	{
	    if(mSplashScreenLayout == null && mVideoView == null)
	    	this.setContentView(mViewframelayout);
        
		mbHaveLoad = true;
	}
	
	
	/**
	 * Swaps the splash for the game layout and drops both references, so a second call does
	 * nothing.
	 */
	public void OnStartVideoFinished()
	{
	    if(mSplashScreenLayout != null || mVideoView != null)
	    {
	    	this.setContentView(mViewframelayout);
	    	if(mSplashScreenLayout != null)
	    	{
		    	mSplashScreenLayout.removeAllViews();
		    	mSplashScreenLayout = null;
	    	}        
	    	mVideoView = null;
	    }
	}
	
	
	/**
	 * Runs on the worker thread started by onCreate, and on every path ends in InitGame or
	 * InstallGame unless CompareResVersion stops the start.
	 */
	protected void StartGame()
	{
		CheckNetworkState();
		
		// The installed version has to be read before CompareResVersion, because CheckDataFile
		// decides from it whether Resource1.xhp is required.
		IniReaderHasSection pIniInstalledZversion = new IniReaderHasSection(mStrGameResDirFullPath + "/ZVersion.dat");
        mStrInstalledResVersion = pIniInstalledZversion.getValue("Config", "version");
        
        SaveLogInfo("StartGame()");
		SaveLogInfo("mStrInstalledResVersion:" + mStrInstalledResVersion);		

    	try
    	{
    		//get phone info
			mstrDeviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    		mstrPhoneType = Build.BRAND + " " + Build.MODEL;
        
    		if(mstrDeviceID == null)
    			mstrDeviceID = "";
        
    		if(mstrPhoneType == null)
    			mstrPhoneType = "";
    		
    		// The result reads brand and model, then " Os:" with the SDK level and release, such
    		// as "... Os:19,4.4".
    		mstrPhoneType = mstrPhoneType + " Os:" + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
    		
    		if(mstrPhoneNumber == null)
    			mstrPhoneNumber = "";
    	}
    	catch(Exception e)
    	{
    	}
    	
    	if(mbHaveLoad)
			SaveLogInfo("mbHaveLoad:true");
		else
			SaveLogInfo("mbHaveLoad:false");
		
    	// Only a fresh process compares versions; a recreated activity with the engine already
    	// loaded goes straight to InitGame.
    	if(!mbHaveLoad)
    	{
	        if(!CompareResVersion())
	        {
	        	// False means an exit dialog is already shown, so the game is not started.
	        	return;
	        }
    	}
    	else
    	{
    		mbHaveInstallGame = true;
    	}
    	
		SaveLogInfo("mbHaveInstallGame:" + String.valueOf(mbHaveInstallGame));
		
    	// CompareResVersion leaves mbHaveInstallGame false when the packed resources are newer, of
    	// another type, incomplete or from a different package install.
    	if(mbHaveInstallGame)
    	{
	    	InitGame();
    	}    	
    	else
    	{
        	InstallGame();
    	}
	}

	
	/**
	 * Picks the storage root and also sets mbHasSD. A mounted external storage is used as is;
	 * otherwise it tries environment variables whose names start with EXTERNAL_.
	 */
	public static String GetSdCardPath()
	{
		mbHasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		mStrSdPath = Environment.getExternalStorageDirectory().getPath();
		
		if(mbHasSD == false)
		{
			// Reset to the default first, so it stays the default when no variable qualifies.
			mStrSdPath = "/mnt/sdcard";
			Map<String, String> env = System.getenv();
			String[] keys = new String[env.keySet().size()];
			env.keySet().toArray(keys);
			String[] elems = new String[env.values().size()];
			env.values().toArray(elems);
			for (int i = 0; i < keys.length; i++) 
			{
				if (keys[i].startsWith("EXTERNAL_")) 
				{
					String path = elems[i];
					// Only values under /mnt/ are tried, and the first one where the resource
					// folder exists or can be created wins.
					if(path.startsWith("/mnt/"))
					{
						String s = path + File.separator + mStrFenveRexResDir;
						File f = new File(s);
						if(f.isDirectory() || f.exists() || f.mkdirs())
						{
					        mStrSdPath = path;
					        break;
						}
					}
				}
		    }
		}
		
        return mStrSdPath;
	}

	
	public String GetmSdCardPath()
	{
        return mStrSdPath;
	}
	

    /**
     * Called by page script through the "android" object that displayWebView adds. Actions match
     * case-insensitively; unknown actions are ignored.
     */
    @JavascriptInterface
    public void webJavascript(String action, String para)
    {  
        Log.d(TAG, "webJavascript[" + action + "][" + para + "]");   
        
        if(action.compareToIgnoreCase("close") == 0)
	    {
	    	if(m_webView != null)
	    	{
	    		removeWebView();
	    	}
	    	// Message 17 goes to the engine only if an earlier "check" action set mbChecked.
	    	if(mbChecked)
	    	{
	            mGLSurfaceView.onSendMessage(17, 0, 0, 0, "", "", "", "");            
	    	}
	    }
        else if(action.compareToIgnoreCase("check") == 0)
        {
        	Log.d(TAG, "[JavaScriptInterface] webJavascript *****check*********************************");
        	// Any value other than "true", in any case, clears the flag.
        	if(para.compareToIgnoreCase("true") == 0)
        		mbChecked = true;
        	else
        		mbChecked = false;
        }
    }

	/**
	 * The view is created on the UI thread while the load is posted separately; x and y are not
	 * used and the page is centred at w by h.
	 */
	public void displayWebView(int x, int y, int w, int h, final String strUrl)
    {
    	runOnUiThread( new Runnable()
    	{  
            @Override  
            public void run()
            {    
		    	m_webView = new WebView(sContext);
		        m_webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块    
		        m_webView.setHorizontalScrollbarOverlay(false);  
		        m_webView.setVerticalScrollBarEnabled(false);  
		        m_webView.setVerticalScrollbarOverlay(false);    
		        m_webView.setScrollbarFadingEnabled(false);
		        m_webView.setBackgroundColor(0);
		        m_webView.setInitialScale(100);

		        WebSettings setting = m_webView.getSettings();
		        setting.setCacheMode(WebSettings.LOAD_NO_CACHE); 
		        setting.setAppCacheEnabled(false);
		        setting.setJavaScriptEnabled(true);
		        setting.setUseWideViewPort(false);
		        setting.setLoadWithOverviewMode(false);
		        setting.setBuiltInZoomControls(false);   
		        setting.setSupportZoom(false);
		        setting.setDefaultTextEncodingName("UTF-8");

		        // Stays hidden until onPageFinished has seen the page title.
		        m_webView.setVisibility(View.INVISIBLE);

		        // Exposes this activity to page script under the name "android", which reaches
		        // webJavascript.
		        m_webView.addJavascriptInterface(thisActivity, "android");

		        // Consuming long presses blocks the default text selection and context menu.
		        m_webView.setOnLongClickListener(new View.OnLongClickListener() {
		        	@Override
		        	public boolean onLongClick(View v) {
		        		return true;
		        	}
		        });

		        m_webView.setWebViewClient(new WebViewClient() {
		        	@Override
		        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        		return false;
		        	}

		        	@Override
		        	public void onPageFinished(WebView view, String url) {//页面结束后做点什么
		        		String strTitle = m_webView.getTitle();
		        		// A page whose title is "success", in any case, is shown centred at w by
		        		// h; any other title or no title closes the view.
		        		if(strTitle != null && strTitle.compareToIgnoreCase("success") == 0)
		        		{
		        			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		        			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		        			m_webView.setLayoutParams(layoutParams);
		        			m_webView.setVisibility(View.VISIBLE);
		        		}
		        		else
		        			thisActivity.removeWebView();
		        	}
		        });

		        // Added last, so it is drawn above the GL view and edit text.
		        mViewframelayout.addView(m_webView);
        	}
    	});  
    	
		// A new Handler binds to the calling thread's looper, so the caller needs one. The 50 ms
		// delay gives the UI runnable time to create m_webView; any exception, such as the view
		// not existing yet, is dropped.
		new Handler().postDelayed( new Runnable() {
			@Override public void run() {
				try
				{
		    		m_webView.loadUrl(strUrl);
				}
				catch(Exception e)
				{
				}
			}
		}, 50);	    	
    }
    
    
	/**
	 * Does nothing when no web view is open.
	 */
	public void updateURL(final String url) {  
    	runOnUiThread( new Runnable()
    	{  
            @Override  
            public void run()
            {    
        		if(m_webView != null)
        		{
        			m_webView.loadUrl(url);
        		}
            }                 
    	});
    }
    
    
    /**
     * Teardown is posted 20 ms later and then run on the UI thread; like displayWebView, the
     * caller's thread needs a looper for the Handler.
     */
    public void removeWebView() {   

    	if(m_webView != null)
    	{
			new Handler().postDelayed( new Runnable() {
				@Override public void run() {
			        thisActivity.runOnUiThread( new Runnable()
			        {
			            @Override  
			            public void run()
			            {
			            	try
			            	{
			            		// Focus goes back to the GL view so key input reaches the game
			            		// after the page closes.
			            		mGLSurfaceView.requestFocus();
			                	m_webView.setVisibility(View.INVISIBLE);
			                	mViewframelayout.removeView(m_webView);		            		
			                	m_webView.destroy();
			                	m_webView = null;
			            	}
			            	catch(Exception e)
			            	{
			            		
			            	}
			            }
			        });
				}
			}, 20);	    	    	
    	}
    }
    
	/**
	 * Progress state for installation: total bytes from the first line of the asset list, bytes
	 * copied so far and the last percent sent to the engine.
	 */
	private long mApkResSize = 0;
	private long mHasCopyResSize = 0;
	private int mCopyResProgress = 0;
    /**
     * One 512000-byte buffer shared by copyFile and copyFileFromPath; it must be allocated before
     * any copy, and two copies must not run at once. InstallGame releases it after the install.
     */
    protected byte[] mCopyResTmpbuffer = null;
    /**
     * Relative asset paths from assertfilelist.txt, with entry 0 holding the total size.
     */
    private String[] mNeedCopyResFileList = null;
    private String mStrInstalledResType = "";
    private String mStrInstalledResVersion = "";
    protected boolean mbIsFirstRun = false;
    /**
     * PopupExitConfirmBox shows nothing while this is false.
     */
    protected boolean mbHaveFinishedInitPlatformSDK = true;
    protected boolean mbIsBroughtToBackground = false;
    protected boolean mbNeedUsePlatformExitWindow = false;
    protected boolean mbNeedUsePlatformSwitchAccountWindow = false;
    
    /**
     * Chooses InitGame or InstallGame in StartGame, and until it is true the back key is
     * swallowed.
     */
    protected boolean mbHaveInstallGame = false;
	/**
	 * Last-modified time of the installed package file, compared with the value saved in the
	 * platform's inst.dat.
	 */
	protected long mThisPackageInstalltime = 0;
	
	protected String mstrDeviceID = "";
	protected String mstrPhoneType = "";
	protected String mstrPhoneNumber = "";
	
	/**
	 * True when the packed assets carry the font file, which CompareResVersion treats as a
	 * complete resource set.
	 */
	protected boolean mbIsFullPackege = false;
	
	/**
	 * Root layout holding the edit text, the GL view and an open web view; it becomes the content
	 * view once the engine is loaded.
	 */
	protected RelativeLayout mViewframelayout = null;
	
	/**
	 * Blocks the worker thread until the UI thread has built the engine view and, when a logo
	 * video plays, until it has finished. Returns false after showing an exit dialog when the
	 * library is missing or fails to load.
	 */
	protected boolean InitGame()
	{
    	if(!mbHaveLoad)
    	{
			try
			{
				if(mCopyResTmpbuffer == null)
					mCopyResTmpbuffer = new byte[512000];
				
				//copy libgame.so from the package's assets: the one in the shared game folder only tells that it was installed anew
				File dir = getDir("libs", Context.MODE_PRIVATE);
				// The loaded library lives in the app's private "libs" folder; the external copy
				// is only compared by its modification time.
				String strlibPath = dir.getAbsolutePath() + File.separator + "libgame.so";
				File soFile=new File(strlibPath);
				boolean bHasLibInLibPath = soFile.exists();
				long newLibModifiedTime = 0;
				String strNewLibFilePath = mStrGameResDirFullPath + "/libgame.so";
				File newSoFile = new File(strNewLibFilePath);
				if(newSoFile.exists())
					newLibModifiedTime = newSoFile.lastModified();
				long oldLibModifiedTime = 0;
				String strCopyLibTimeFilePath = mStrGameResDirFullPath + "/" + PlatformConfig.mStrPlatformName + "libcpy.dat";
				String strSavedContent = GameHelper.GetFileContent(strCopyLibTimeFilePath);
				// The saved time is the external copy's modification time at the last refresh; a
				// non-numeric value throws and ends in the load-failed dialog.
				if(strSavedContent.length() > 0)
					oldLibModifiedTime = Long.parseLong(strSavedContent);
				// Times within 100 ms count as equal: a saved 1000 and a current 1150 differ by
				// more than 100, so the library is copied again. No external copy means no copy at
				// all.
				if(newLibModifiedTime != 0 && (bHasLibInLibPath == false || oldLibModifiedTime > 100 + newLibModifiedTime ||  newLibModifiedTime > 100 + oldLibModifiedTime))
				{
					boolean bRtn = copyFile(mStrGameResSubDir + "/libgame.so", strlibPath);	
					if(bRtn)
					{
						bHasLibInLibPath = true;
						String sSaveTime = Long.toString(newLibModifiedTime);
						GameHelper.SaveStringToFile(strCopyLibTimeFilePath, sSaveTime);
					}
				}

				if(bHasLibInLibPath == false)
				{
	                showConfirmDialogBeforeCreate(GlobalString.mStrTishi, GlobalString.mStrLostFile, true);
	                return false;
				}
				
				// System.load needs an absolute path; after it returns, the native methods called
				// elsewhere can run.
				System.load(strlibPath);

			} 
			catch(Exception e) 
			{
			    showConfirmDialogBeforeCreate(GlobalString.mStrTishi, GlobalString.mStrLoadFailed, true);
			    return false;
			}
    	}
		
		// Building the view must happen on the UI thread; AfterStartGame, run right after, is what
		// sets mbHaveLoad.
		runOnUiThread(new Runnable()
		{
            @Override
            public void run() {            	
            	initOnUiThread();
            	AfterStartGame();
            }
		});
            
	    try{
	    	if(mVideoView != null)
	    	{
		    	// With a video, wait both for the engine and for the video to finish.
		    	while(!mbHaveLoad || (mVideoView != null && !mVideoView.IsCompleted()))
		    		Thread.sleep(10);
	    	}
	    	else
	    	{
		    	// Without a video the splash stays at least 3 seconds, even if loading finishes
		    	// sooner.
		    	Thread.sleep(3000);
		    	while(!mbHaveLoad)
		    		Thread.sleep(10);
	    	}
	    }catch(InterruptedException ex){}
	    	    
	    // Only needed when a splash or video was shown; otherwise AfterStartGame already set the
	    // game layout.
	    if(mSplashScreenLayout != null || mVideoView != null)
	    {
		    runOnUiThread(new Runnable()
			{
	            @Override
	            public void run() 
	            {            	
	            	OnStartVideoFinished();
	            }
			});
	    }
	    
	    return true;
	}
	
	/**
	 * The order matters: the handler must exist before showDialog is used, and initActivity must
	 * create the GL view before helpers and the receiver can reach it.
	 */
	protected void initOnUiThread()
	{ 
        mHandler = new Cocos2dxHandler(this);

        initActivity();

        Cocos2dxHelper.init(this, this);
    	mGameHelper = GameHelper.getInstance();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    	mGameHelper.init(clipboard, this);
    	SetOrientation();
		monitormEventFilter();
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // On a first start mbHaveLoad is still false here, because AfterStartGame runs afterwards;
        // message 13 is sent only when an already loaded engine gets a new activity.
        if(mbHaveLoad)
        	mGLSurfaceView.onSendMessage(13, 0, 0, 0, "", "", "", "");	        
	}
	
	
	/**
	 * Copies a few bootstrap files, then starts the engine through InitGame, then copies the asset
	 * list on a separate thread while the engine shows progress. Returns true once that thread has
	 * started, before copying has finished.
	 */
	protected boolean InstallGame()
	{
        if(mCopyResTmpbuffer == null)
            mCopyResTmpbuffer = new byte[512000];
        // Rewriting the external libgame.so changes its modification time, so InitGame then
        // refreshes the private copy.
        copyFile(mStrGameResSubDir + "/libgame.so", mStrGameResDirFullPath + "/libgame.so");        
        copyFile(mStrGameResSubDir + "/font/DroidSansFallback.xhp", mStrGameResDirFullPath + "/font/DroidSansFallback.xhp");
        copyFile(mStrGameResSubDir + "/loading/loading.xhp", mStrGameResDirFullPath + "/loading/loading.xhp");
        copyFile(mStrGameResSubDir + "/config/StringResource.txt", mStrGameResDirFullPath + "/config/StringResource.txt");
        copyFile(mStrGameResSubDir + "/config/Tishi.txt", mStrGameResDirFullPath + "/config/Tishi.txt");
        Log.d("copy",mStrGameResSubDir + "/config/StringResource.txt");
        File f = new File(mStrGameResDirFullPath + "/config/StringResource.txt");
        if(f.exists())
        	Log.d("StringResource", "exists");
		try
		{
	    	addShortCut(this, "GameClient");
		} 
		catch(Exception e) 
		{
		}

		String strContent = "";
        AssetManager assetManager = getAssets();
        try
        {
            // The list is read in chunks through the shared buffer and joined into one string.
            InputStream in = assetManager.open("assertfilelist.txt");
            int nRead = 0;
            while((nRead = in.read(mCopyResTmpbuffer)) != -1)
            {
            	strContent = strContent.concat(new String(mCopyResTmpbuffer, 0, nRead));
            }
            in.close();
         } 
         catch(Exception e)
         {
             Log.e("tag", "Exception in copyFile() " + e.toString());
         }
        
        if(strContent.length() > 0)
        {
        	// Lines end with CR LF; an empty or unreadable list skips the copy and just starts the
        	// engine.
        	mNeedCopyResFileList = strContent.split("\r\n");
        	String strDestDir = mStrGameResDirFullPath + "/font";
            File dir = new File (strDestDir);
            if(dir.exists() == false)
            {
	            if(dir.mkdirs() == false)
	            {
	            }
	            Log.i("tag", "could not create dir " + strDestDir);
            }
            strDestDir = mStrGameResDirFullPath + "/loading";
            dir = new File(strDestDir);
            if(dir.exists() == false)
            {
	            if(dir.mkdirs() == false)
	            {
	            }
	            Log.i("tag", "could not create dir " + strDestDir);
            }

            // The first line is the total size in bytes, and it is the base for the percentages
            // copyFile reports.
            mApkResSize = Long.parseLong(mNeedCopyResFileList[0]);
	        long freeStorage = 0;
		    StatFs mSDCardFileStats = new StatFs(mStrSdPath);
		    mSDCardFileStats.restat(mStrSdPath);
		    try
		    {
		    	// Free bytes are available blocks times block size; a failure leaves zero, which
		    	// skips the space check.
		    	freeStorage = (long)mSDCardFileStats.getAvailableBlocks() * (long)mSDCardFileStats.getBlockSize();
		    } 
		    catch (IllegalArgumentException e)
		    {
		    } 
		    catch(Exception e)
		    {
		    }	
			
		    // At least one million bytes beyond the resources must be free: with 50,000,000 bytes
		    // to copy, 50,500,000 free is too little and 51,000,000 passes.
		    if(freeStorage > 0 && freeStorage < mApkResSize + 1000000)
		    {
		    	showConfirmDialogBeforeCreate(GlobalString.mStrTishi, new StringBuilder().append(mStrSdPath).append(GlobalString.mStrSpaceNotEnough).toString(), true);
		    	return false;
		    }
		    
        	// Progress starts from zero here; the bootstrap copies above ran with mApkResSize
        	// still zero and were not counted.
        	mHasCopyResSize = 0;
        	
        	// Blocks until the engine view is up, so the copying below can report progress to a
        	// loaded engine.
        	if(!InitGame())
        		return false;	   
        	
        	if(mbHaveLoad)
        		GameHelper.nativeSendMsg(1, 0, 0, 0, "", "", "", "");
        		
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					
					// A full package first deletes the installed config and uicfg folders, so
					// stale files from an older set do not remain.
					if(mbIsFullPackege)
					{
						deleteFileByPath(mStrGameResDirFullPath + "/config");
						deleteFileByPath(mStrGameResDirFullPath + "/uicfg");
					}
                    // Entry 0 is the size, so copying starts at 1; each path is relative to the
                    // resource folder under the storage root.
                    for(int i = 1; i < mNeedCopyResFileList.length; i++)
                    	copyFile(mNeedCopyResFileList[i], mStrSdPath + "/" + mStrFenveRexResDir + "/" + mNeedCopyResFileList[i]);
    				
                    thisActivity.runOnUiThread(new Runnable()
        			{
    				
						@Override
						public void run() 
						{
							// Back on the UI thread: message 3 goes to the engine, the buffer is
							// freed, and the package install time is saved, so the next
							// CompareResVersion sees matching times.
							if(mbHaveLoad)
								GameHelper.nativeSendMsg(3, 0, 0, 0, "", "", "", "");
							
							mCopyResTmpbuffer = null;
							mbHaveInstallGame = true;

							String sSaveTime = Long.toString(mThisPackageInstalltime);
							String strInstallTimeFilePath = mStrGameResDirFullPath + "/" + PlatformConfig.mStrPlatformName + "inst.dat";
							GameHelper.SaveStringToFile(strInstallTimeFilePath, sSaveTime);
						}
                    });
				}
            }).start();
        }
        else
        {
        	return InitGame();
        }
		
        return true;
	}

	
	/**
	 * Returns false only after showing an exit dialog. Otherwise it sets mbHaveInstallGame, true
	 * to keep the installed resources and false to reinstall, and updates the installed type and
	 * version fields when reinstalling.
	 */
	private boolean CompareResVersion()
	{
		IniReaderHasSection pIniAssetTversion = new IniReaderHasSection(this, mStrGameResSubDir + "/TVersion.dat");
        String strApkResType = pIniAssetTversion.getValue("Config", "type");
		
        IniReaderHasSection pIniAssetZversion = new IniReaderHasSection(this, mStrGameResSubDir + "/ZVersion.dat");
        String strApkResVersion = pIniAssetZversion.getValue("Config", "version");
		
		SaveLogInfo("strApkResType:" + strApkResType);
		SaveLogInfo("strApkResVersion:" + strApkResVersion);
		
		// Depends on mStrInstalledResVersion, which StartGame reads before calling here.
		boolean bDataFileOk = CheckDataFile();
		SaveLogInfo("bDataFileOk:" + String.valueOf(bDataFileOk));
		
        try
        {
        	// The package file's modification time serves as the install time of this package.
        	ApplicationInfo appInfo = getApplicationInfo();
        	if(appInfo != null)
        	{
	            String strInstallPath = appInfo.sourceDir;
	            File fthis = new File(strInstallPath);
	            if(fthis.exists())
	            	mThisPackageInstalltime = fthis.lastModified();
        	}
        }
        catch(Exception e)
        {
        }
		SaveLogInfo("mThisPackageInstalltime:" + String.valueOf(mThisPackageInstalltime));
		

        long lastInstalltime = 0;
        String strInstallTimeFilePath = mStrGameResDirFullPath + "/" + PlatformConfig.mStrPlatformName + "inst.dat";
        // A saved value that is not a number throws here and is not caught in this method.
        String strSavedContent = GameHelper.GetFileContent(strInstallTimeFilePath);
		if(strSavedContent.length() > 0)
			lastInstalltime = Long.parseLong(strSavedContent);

		SaveLogInfo("lastInstalltime:" + String.valueOf(lastInstalltime));
			
        // Without a packed version there is nothing to install, and the installed files must
        // already be complete.
        if(strApkResVersion.length() <= 0)
        {
        	mbHaveInstallGame = true;
        	if(bDataFileOk == false)
        	{
                showConfirmDialogBeforeCreate(GlobalString.mStrTishi, GlobalString.mStrLostFile, true);
                return false;
        	}
        	else
			{
				// Times more than one second apart mean a different package, so a leftover
				// downloaded update is stale: 5000 against a saved 3500 differs by 1500.
				if(mThisPackageInstalltime > lastInstalltime + 1000 ||  lastInstalltime > mThisPackageInstalltime + 1000)
				{
					//if find download apk, delete
					File f = new File(mStrGameResDirFullPath + "/Download/Update.apk");
					if(f.exists())
					{
						f.delete();
					}
				}
			}
        }
        else
        {
			SaveLogInfo("mbHaveInstallGame:" + String.valueOf(mbHaveInstallGame));
	        // Installed type and version come from the copies on external storage, the packed ones
	        // from assets.
	        IniReaderHasSection pIniInstalledTversion = new IniReaderHasSection(mStrGameResDirFullPath + "/TVersion.dat");
	        mStrInstalledResType = pIniInstalledTversion.getValue("Config", "type");
			SaveLogInfo("mStrInstalledResType:" + mStrInstalledResType);
			
		    AssetManager assetManager = getAssets();
	        try
	        {
	        	// Only opening the font asset is tried; success marks the package as full.
	        	InputStream in = assetManager.open(mStrGameResSubDir + "/font/DroidSansFallback.xhp");
	        	in.close();
	        	mbIsFullPackege = true;
	        }
	        catch(Exception e)
	        {
	        	
	        }
			SaveLogInfo("mbIsFullPackege:" + String.valueOf(mbIsFullPackege));
			
			// An empty packed type never forces a reinstall.
			if(strApkResType.length() > 0 && strApkResType.equals(mStrInstalledResType) == false)
			{
				SaveLogInfo("if(strApkResType.length() > 0 && strApkResType.equals(mStrInstalledResType) == false)");
				//different package type, reinstall
				mbHaveInstallGame = false;
			}
			else
			{
				// Reinstall when the packed version is newer than the installed one, as
				// CompareVersion orders them.
				if(CompareVersion(strApkResVersion, mStrInstalledResVersion) > 0)
				{
					SaveLogInfo("else if(CompareVersion(strApkResVersion, mStrInstalledResVersion) > 0)");
					mbHaveInstallGame = false;
				}
				else 
				{
					// Incomplete files are fatal for a partial package, but a full package can
					// restore them, so the user is told and the install proceeds.
					if(bDataFileOk == false)
					{
						if(mbIsFullPackege == false)
						{
							SaveLogInfo("showConfirmDialogBeforeCreate+++" + GlobalString.mStrLostFile);
							showConfirmDialogBeforeCreate(GlobalString.mStrTishi, GlobalString.mStrLostFile, true);
							mbHaveInstallGame = true;
							return false;
						}
						else
						{
							SaveLogInfo("showConfirmDialogBeforeCreate+++" + GlobalString.mStrLostFileInit);
							showConfirmDialogBeforeCreate(GlobalString.mStrTishi, GlobalString.mStrLostFileInit, false);
							mbHaveInstallGame = false;
						}
					}
					else
					{
						//reinstall if the package install time differs from the saved one
						if(mThisPackageInstalltime > lastInstalltime + 1000 ||  lastInstalltime > mThisPackageInstalltime + 1000)
							mbHaveInstallGame = false;
						else
							mbHaveInstallGame = true;
					}
				}
			}
        	
			// The new type and version are adopted now, before InstallGame copies anything; a
			// downloaded update is removed as it belongs to the old resources.
			if(mbHaveInstallGame == false)
			{
				// An empty installed version means nothing was installed before.
				if(mStrInstalledResVersion.length() == 0)
				{
					mbIsFirstRun = true;
				}
				if(strApkResType.length() > 0)
				{
					mStrInstalledResType = strApkResType;
				}
				mStrInstalledResVersion = strApkResVersion;
				
				//if find download apk, delete
				File f = new File(mStrGameResDirFullPath + "/Download/Update.apk");
				if(f.exists())
				{
					f.delete();
				}
			}
			SaveLogInfo("mbIsFirstRun:" + String.valueOf(mbIsFirstRun));        	
        }
        
        return true;
	}
	
	
	// Compares dotted versions part by part, numbers by their value: "1.0.10" is newer than "1.0.9".
	private static int CompareVersion(String strVersion1, String strVersion2)
	{
		// Missing parts compare as empty strings, and an empty part is not a number, so it is
		// compared as text: "2.1" against "2.1.0" compares "" with "0", and "2.1.0" is newer.
		String[] parts1 = strVersion1.split("\\.");
		String[] parts2 = strVersion2.split("\\.");
		for(int i = 0; i < parts1.length || i < parts2.length; i++)
		{
			String part1 = i < parts1.length ? parts1[i] : "";
			String part2 = i < parts2.length ? parts2[i] : "";
			// BigInteger keeps long digit runs from overflowing; a part that mixes letters falls
			// back to plain string order.
			int iRtn = part1.matches("[0-9]+") && part2.matches("[0-9]+") ? new BigInteger(part1).compareTo(new BigInteger(part2)) : part1.compareTo(part2);
			if(iRtn != 0)
				return iRtn;
		}
		return 0;
	}
	
	
	/**
	 * Checks that the font, loading image and GameData1.xhp exist; Resource1.xhp is also needed
	 * unless the installed version is exactly "0.0".
	 */
	protected boolean CheckDataFile()
	{
        if(GameHelper.FileExist(mStrGameResDirFullPath + "/font/DroidSansFallback.xhp") == false)
        {
			SaveLogInfo("CheckDataFile:DroidSansFallback");
        	return false;
        }
		if(GameHelper.FileExist(mStrGameResDirFullPath + "/loading/loading.xhp") == false)
		{
			SaveLogInfo("CheckDataFile:loading");
			return false;
		}

        if(GameHelper.FileExist(mStrGameResDirFullPath + "/GameData1.xhp") == false)
        {
			SaveLogInfo("CheckDataFile:GameData1");
        	return false;
        }
        
        // An empty installed version is not "0.0", so a never-installed set also needs
        // Resource1.xhp.
        if(mStrInstalledResVersion.compareTo("0.0") != 0)
        {
        	if(GameHelper.FileExist(mStrGameResDirFullPath + "/Resource1.xhp") == false)
        	{
    			SaveLogInfo("CheckDataFile:mStrInstalledResVersion");
    			boolean b = GameHelper.FileExist(mStrGameResDirFullPath + "/Resource1.xhp");
    			SaveLogInfo("CheckDataFile:Resource1:" + String.valueOf(b));
        		return false;
        	}
        }
        
		return true;
	}
	

	/**
	 * Must be called on the UI thread, as it builds the dialog directly; OK sends message 10 to
	 * the engine.
	 */
	public void OnDownloadFail()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    builder.setTitle(GlobalString.mStrError);
	    builder.setMessage(GlobalString.mStrDownloadFail);

	    builder.setPositiveButton(GlobalString.mStrOk, new DialogInterface.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
                GameHelper.nativeSendMsg(10, 0, 0, 0, "", "", "", "");
	    	}
	    });
	    
	    builder.create();
	    builder.show();	
	}
	
	
	/**
	 * Reads the downloaded package and refuses it, through showDialog, when it cannot be read or
	 * names another package.
	 */
	public void InstallUpdateApk()
	{
        String strPath=mStrGameResDirFullPath + "/Download/Update.apk"; 
        PackageInfo info = getPackageManager().getPackageArchiveInfo(strPath, PackageManager.GET_ACTIVITIES);   
        if(info != null)
        {
            ApplicationInfo appInfo = info.applicationInfo;
            String packageName = appInfo.packageName; //得到安装包名称
            
            if(! packageName.equals(this.getPackageName()))
            {
                showDialog("错误", "包名不一致");
                return;
            }
        }
        else
        {
            showDialog("错误", "读取安装包信息失败");
            return;
        }
        // The system installer is started with a file URI, and the process ends right after, so
        // the installer can replace the running app.
        strPath="file://" + mStrGameResDirFullPath + "/Download/Update.apk";      	
        Intent localIntent = new Intent(Intent.ACTION_VIEW);  
        localIntent.setDataAndType(Uri.parse(strPath), "application/vnd.android.package-archive");  
        startActivity(localIntent);
        Cocos2dxHelper.terminateProcess();
	}
	
	/**
	 * Shows a toast, waits 2 seconds on a new thread, then relaunches this package and ends the
	 * process.
	 */
	public void RestartSelf()
	{
        Toast.makeText(getBaseContext(), GlobalString.mstrUpdateRestart, Toast.LENGTH_LONG).show();
        
        new Thread(new Runnable()
        {
        	@Override
        	public void run() 
        	{
        		try 
        		{
					Thread.sleep(2000);
					runOnUiThread(new Runnable()
	    			{
	    				
						@Override
						public void run() 
						{
			        		// CLEAR_TOP with NEW_TASK starts the launch activity in a fresh task
			        		// before the process is terminated.
			        		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        		startActivity(i);
			        		Cocos2dxHelper.terminateProcess();
						}
	                });
				} 
        		catch (InterruptedException e) 
        		{
				}
        	}
        }).start();
	}
	
	
	/**
	 * The receiver exists only after initOnUiThread, so an activity closed earlier has nothing to
	 * unregister.
	 */
	@Override 
	public void onDestroy() 
	{ 
		super.onDestroy(); 
		if(mEventRcvr != null)
			unregisterReceiver(mEventRcvr);
	}  

    
	protected MyVideoView mVideoView = null;
	protected LinearLayout mSplashScreenLayout = null;
    protected WebView m_webView = null;
    private FrontiaStatistics stat;
    private FrontiaPush mPush;
	
    private BroadcastReceiver mEventRcvr;    
    private IntentFilter mEventFilter;
    
    /**
     * -1 makes the first battery reading always reach the engine.
     */
    private int mLastBatteryPersent = -1;
    
    private boolean mbHaveNotNet = false;
	
	private  void monitormEventFilter() 
	{
		// Registered in initOnUiThread, so it only runs once the engine is loaded.
		mEventRcvr = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
					{
						int rawlevel = intent.getIntExtra("level", -1);
						int scale = intent.getIntExtra("scale", -1);
						if(rawlevel >= 0 && scale > 0)
						{
							// Battery percent is level times 100 divided by scale: level 37 with
							// scale 50 gives 74; only changes are passed on.
							int level = rawlevel * 100 / scale;
							if(level != mLastBatteryPersent)
							{
								GameHelper.nativeOnBatteryStateChanged(level);
								mLastBatteryPersent = level;
							}
						}
					} 
					else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
					{
						ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
				        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
				        // -1 is sent when there is no active network.
				        int iNetType = -1;
				        if (activeNetInfo != null)
				        {
				        	iNetType = GetNetType(activeNetInfo.getType(), activeNetInfo.getSubtype());
				        }
				        GameHelper.nativeOnNetStateChanged(iNetType);
					}
					else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
					{
						GameHelper.nativeOnWindowFocusChanged(true);
						Log.d("EventFilter", "ACTION_SCREEN_ON");
					}
				}
				
				// Wi-Fi maps to 0, GPRS, EDGE, CDMA and 1xRTT to 2, UMTS and EVDO revisions 0 and
				// A to 1, and every other type or subtype to -1.
				private int GetNetType(int type,int subType)
				{
					int iNetType = -1;
					
					if (type == ConnectivityManager.TYPE_WIFI) //wifi
					{
						iNetType = 0;
					}
					else if (type == ConnectivityManager.TYPE_MOBILE) //mobile
					{
						switch (subType)
						{
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							iNetType = -1;
							break;
						case TelephonyManager.NETWORK_TYPE_GPRS:
							iNetType = 2;
							break;
						case TelephonyManager.NETWORK_TYPE_EDGE:
							iNetType = 2;
							break;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							iNetType = 2;
							break;
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							iNetType = 2;
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
							iNetType = 1;
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0: 
							iNetType = 1;
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							iNetType = 1;
							break;
						default:
							iNetType = -1;
						}
					}
					return iNetType;
				}
			};

		// Battery change broadcasts are sticky, so registering delivers the current level right
		// away.
		mEventFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		mEventFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mEventFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mEventRcvr, mEventFilter);
	}
    
    /**
     * From SDK level 9 either landscape direction follows the sensor; older systems get fixed
     * landscape. It is reapplied on focus, resume, restart, pause and configuration changes.
     */
    public void SetOrientation()
    {
	    if (android.os.Build.VERSION.SDK_INT >= 9)
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);//支持横屏
	    }
	    else
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制横屏    	
	    }
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
        SetOrientation();
        super.onWindowFocusChanged(hasFocus);
        // Native calls wait for mbHaveLoad, since the library is not loaded before that.
        if(mbHaveLoad)
        	GameHelper.nativeOnWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();		
	}
	
	@Override
    protected void onResume() 
	{
        SetOrientation();
        super.onResume();
        try
        {
	        // Exceptions while resuming the engine are dropped so resume still completes.
	        if(mbHaveLoad)
	        {
	            Cocos2dxHelper.onResume();
	            mGLSurfaceView.onResume();          
	        }
        }
        catch(Exception e)
        {
        	
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        SetOrientation();
        
        if(mbHaveLoad)
        {
            Cocos2dxHelper.onResume();
            mGLSurfaceView.onResume();
        }
        // Back in front, so the flag set by onStop is cleared.
        mbIsBroughtToBackground = false;
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        SetOrientation();
        
        if(mbHaveLoad)
        {
            Cocos2dxHelper.onPause();
            mGLSurfaceView.onPause();            
        }
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
        if(mbHaveLoad)
        {
	        Cocos2dxHelper.onPause();
	        mGLSurfaceView.onPause();
        }
        
        // Records whether another package's activity is now on top.
        mbIsBroughtToBackground = isApplicationBroughtToBackground(this);
    }
    

	/**
	 * Empty here, like the other platform hooks down to OnClickPlatformCenterButton; subclasses
	 * can override them.
	 */
	public void OpenLoginActivity(int iServerId)
	{
	}
	
	
	public void OnClickEixtButton()
	{
	}
	
	/**
	 * Stops every sound effect and the background music.
	 */
	public void OnExitGame() 
	{
    	Cocos2dxHelper.stopAllEffects();
    	Cocos2dxHelper.stopBackgroundMusic();
	}
    
    public void OnSwitchAccount()
    {
    }
		

	public void OnClickSwitchAccountButton()
	{
	}


	public void OpenRecharge(int iServerId, String strPlayerId, int iData1, int iData2, String strPaymentId){}
	public void OpenClickRealNameButton(){}
	public void OnEnterGame(int iLevel, int iServerId, int iData1, int iData2, String strRoleId, String strRoleName, String strAreaName, String strData1, String strData2){}	
	public void OnLevelUp(int iLevel, int iServerId, int iData1, int iData2, String strRoleId, String strRoleName, String strAreaName, String strData1, String strData2){}
	public void OnRegistration(int iServerId, int iData1, int iData2, String strRoleId, String strRoleName, String strAreaName, String strData1, String strData2){};
	public void SetRoleInfo(int iLevel, int iServerId, int iData1, int iData2, String strRoleId, String strRoleName, String strAreaName, String strData1, String strData2){};
	
	
	public void OnClickPlatformCenterButton(){}
	

	/**
	 * Can be called from any thread, since the dialog is built on the UI thread. When
	 * bExitWhenClick is true the dialog cannot be cancelled and OK finishes the activity and exits
	 * the process; otherwise OK only closes it.
	 */
	public void showConfirmDialogBeforeCreate(String pTitle, String pMessage, final boolean bExitWhenClick) 
	{
        Log.d("showConfirmDialog", pMessage);
		final String title = pTitle;
		final String message = pMessage;
		runOnUiThread(new Runnable()
		{
	        @Override
	        public void run() 
	        {
	        	try
	        	{		    	
	        		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);	
	        		if(bExitWhenClick)
	        			builder.setCancelable(false);		
	        		builder.setIcon(android.R.drawable.ic_dialog_alert);
	        		builder.setTitle(title);
	        		builder.setMessage(message);
			    
	        		builder.setPositiveButton(GlobalString.mStrOk, new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				if(bExitWhenClick)
	        				{
	        					Cocos2dxActivity.this.finish();
	    	    				System.exit(0);
	        				}
	        				else
	        					dialog.cancel();
	        			}
	        		});
			    
	        		builder.create();
	        		builder.show();
	        	}
	        	catch(Exception e)
	        	{
	        	}
	        }                 
		}); 
	}
	

	/**
	 * Goes through mHandler as message 1, so it only works after initOnUiThread has created the
	 * handler.
	 */
	@Override
	public void showDialog(String pTitle, String pMessage) 
	{
		Message msg = new Message();
	    msg.what = 1;
	    msg.obj = new Cocos2dxHandler.DialogMessage(pTitle, pMessage);
	    mHandler.sendMessage(msg);
	}

	/**
	 * Message 2 to the same handler carries the edit box settings.
	 */
	@Override
	public void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) 
	{
		Message msg = new Message();
		msg.what = 2;
		msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength);
		mHandler.sendMessage(msg);
	}

	@Override
	public void runOnGLThread(Runnable pRunnable) 
	{
		// Runs the task on the GL view's render thread.
		mGLSurfaceView.queueEvent(pRunnable);
	}

	private static Cocos2dxHandler mHandler;	
	private GameHelper mGameHelper;
	/**
	 * Back is always consumed: before installation it does nothing, with a page open it closes the
	 * page, otherwise it asks to exit. Other keys go to the default handling.
	 */
	@Override 
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) 
	{
		switch(pKeyCode) {
		case KeyEvent.KEYCODE_BACK:

			if(mbHaveInstallGame)
			{
				if(m_webView != null)
				{
					removeWebView();	
					return true;
				}
				else
					PopupExitConfirmBox();
			}
			return true;
		}

		return super.onKeyDown(pKeyCode, pKeyEvent);
	}

	/**
	 * Looks only at the top task; when its top activity belongs to another package, this app
	 * counts as in the background.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) 
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if(!tasks.isEmpty())
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if(!topActivity.getPackageName().equals(context.getPackageName()))
			{
				return true;
			}
		}
		return false;
	}
	
	protected boolean mbChecked = false;
  	  
  	/**
  	 * Must be called on the UI thread. OK sends message 10 when the engine is loaded; cancel just
  	 * closes the box.
  	 */
  	public void PopupExitConfirmBox()
  	{	 		
  		if(mbHaveFinishedInitPlatformSDK == true)
  		{
  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			builder.setIcon(android.R.drawable.ic_dialog_alert);
  			builder.setTitle(GlobalString.mStrTishi);
  			builder.setMessage(GlobalString.mStrConfigrExit);

  			builder.setPositiveButton(GlobalString.mStrOk, new DialogInterface.OnClickListener() {

  				@Override
  				public void onClick(DialogInterface dialog, int which) {
  	                if(mbHaveLoad)
  	                	GameHelper.nativeSendMsg(10, 0, 0, 0, "", "", "", "");
  				}
  			});
  		
  			builder.setNegativeButton(GlobalString.mStrCancel, new DialogInterface.OnClickListener() {

  				@Override
  				public void onClick(DialogInterface dialog, int which) {
  					dialog.cancel();
  				}
  			});
  			builder.create();
  			builder.show();
  		}
	}
  	
  	
  	/**
  	 * The message starts with the given size text. OK sends message 9, cancel sends message 10.
  	 */
  	public void PopupUserNoWifiDownloadConfirmBox(String fileSize)
  	{	  
  		
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setIcon(android.R.drawable.ic_dialog_alert);
  		builder.setTitle(GlobalString.mStrTishi);
  		builder.setMessage(fileSize + GlobalString.mStrDownloadUseWifi);

  		builder.setPositiveButton(GlobalString.mStrOk, new DialogInterface.OnClickListener() {

  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  		          GameHelper.nativeSendMsg(9, 0, 0, 0, "", "", "", "");	
				}
  		});

  		builder.setNegativeButton(GlobalString.mStrCancel, new DialogInterface.OnClickListener() {

  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				GameHelper.nativeSendMsg(10, 0, 0, 0, "", "", "", "");
  			}
  		});

  		builder.create();
  		builder.show();	
	}
	
	
	/**
	 * Builds the full-screen root layout and the GL view and ties the renderer and edit text to
	 * it; AfterStartGame or OnStartVideoFinished later shows this layout.
	 */
	public void initActivity() 
	{		
        mViewframelayout = new RelativeLayout(this);
        ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mViewframelayout.setLayoutParams(framelayout_params);
        
        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(edittext_layout_params);
        mViewframelayout.addView(edittext);
        
		mGLSurfaceView = onCreateView();

        // The edit text is added first, so the GL view is drawn over it.
        mViewframelayout.addView(mGLSurfaceView);

		// On an emulator the view asks for 8 bits per colour channel and alpha, a 16-bit depth
		// buffer and no stencil.
		if (isAndroidEmulator())
		mGLSurfaceView.setEGLConfigChooser(8 , 8, 8, 8, 16, 0);

		mCocos2dxRenderer = new Cocos2dxRenderer();
		mGLSurfaceView.setCocos2dxRenderer(mCocos2dxRenderer);
        mGLSurfaceView.setCocos2dxEditText(edittext);
	}

	/**
	 * Subclasses can override this to supply their own view.
	 */
	public Cocos2dxGLSurfaceView onCreateView() 
	{
		return new Cocos2dxGLSurfaceView(this);
	}

	public boolean isAndroidEmulator() 
	{
		String model = Build.MODEL;
		Log.d(TAG, "model=" + model);
		String product = Build.PRODUCT;
		Log.d(TAG, "product=" + product);
		boolean isEmulator = false;
		if(product != null) 
		{
			// A product named "sdk", or containing "_sdk" or "sdk_", counts as an emulator.
			if(product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_"))
			{
				isEmulator = true;
			}
		}

		Log.d(TAG, "isEmulator=" + isEmulator);
		// 设备ID 
		if (!isEmulator) 
		{
			TelephonyManager telmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String strDeviceID = telmgr.getDeviceId();
			isEmulator = "000000000000000".equalsIgnoreCase(strDeviceID);
		}

		return isEmulator;
	}

    @Override  
    public void onConfigurationChanged(Configuration newConfig)
    {  
        super.onConfigurationChanged(newConfig);  
    	SetOrientation();
    } 
	
	/**
	 * Shows the settings tip when neither mobile data nor Wi-Fi is connected or connecting. Any
	 * exception, such as no info for a network type, is logged and shows no tip.
	 */
	private void CheckNetworkState()
	{ 
		try
		{
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null) 
				return;
	      
			State mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	      
			if((mobile != State.CONNECTED && mobile != State.CONNECTING) && (wifi != State.CONNECTED && wifi != State.CONNECTING))
			{
				mbHaveNotNet = true;
				showNoNetTips();
			}
		}
		catch(Exception e)
		{
			Log.e("CheckNetworkState", "CheckNetworkState Exception", e);
		}
	}
	

	/**
	 * Runs on the UI thread because StartGame calls it from the worker thread; the Set button
	 * opens the wireless settings.
	 */
	private void showNoNetTips()
	{
        runOnUiThread(new Runnable()
		{
            @Override
            public void run() 
            {            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
            	builder.setIcon(android.R.drawable.ic_dialog_alert);
            	builder.setTitle(GlobalString.mStrNetState);
            	builder.setMessage(GlobalString.mStrSetNetwork);
            	
            	builder.setPositiveButton(GlobalString.mStrSet, new DialogInterface.OnClickListener()
            	{
            		@Override
            		public void onClick(DialogInterface dialog, int which){
            			Cocos2dxActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            		}
            	});
            	
            	builder.setNegativeButton(GlobalString.mStrCancel, new DialogInterface.OnClickListener(){
            		@Override
            		public void onClick(DialogInterface dialog, int which){
            			dialog.cancel();
            		}
            	});
            	
            	builder.create();
            	builder.show();
            }
		});
	}
	
	
    /**
     * Copies an asset or a whole asset folder tree to destPath, using copyFile for each file.
     */
    private void copyFileOrDir(String srcPath, String destPath)
    {
        AssetManager assetManager = getAssets();
        String assets[] = null;
        try
        {
            Log.i("tag", "copyFileOrDir() " +srcPath);
            assets = assetManager.list(srcPath);
            // An asset path with no children is copied as a single file.
            if (assets.length == 0)
            {
                copyFile(srcPath, destPath);
            } 
            else
            {
                File dir = new File (destPath);
                if(dir.exists() == false)
                {
		            if(dir.mkdirs() == false)
		            {
		            }
                    Log.i("tag", "could not create dir " + destPath);
                }
                for (int i = 0; i < assets.length; ++i)
                {
                	String p;
                	// An empty source path means the asset root, so children get no leading slash.
                	if (srcPath.equals(""))
                	        p = "";
                	else
                	        p = srcPath + "/";
                	
                	copyFileOrDir(p + assets[i], destPath + "/" + assets[i]);
                }
            }
         } 
        catch (IOException ex)
        {
            Log.i("tag", "I/O Exception", ex);
        }
    }
 
    /**
     * Copies one asset to a file path, overwriting it and creating its parent folder. Returns
     * false on any exception; the shared buffer must be allocated.
     */
    private boolean copyFile(String srcPath, String destPath)
    {
        AssetManager assetManager = this.getAssets();
        InputStream in = null;
        OutputStream out = null;
        boolean bRtn = true;
        try
        {
            in = assetManager.open(srcPath);
            
            int iPos = destPath.lastIndexOf("/");
            if(iPos != -1)
            {
            	String strDir = destPath.substring(0,  iPos);
            	File dir = new File (strDir);
	            if (dir.exists() == false && dir.mkdirs() == false)
	            {
	                Log.i("tag", "could not create dir " + destPath);
	            }
            }

            out = new FileOutputStream(destPath);
            int nRead = 0;
            while ((nRead = in.read(mCopyResTmpbuffer)) != -1)
            {
                 out.write(mCopyResTmpbuffer, 0, nRead);
                 // Progress is counted only once the engine is loaded: 25,000,000 of 50,000,000
                 // bytes gives 50, and a message goes out only when that percent changes.
                 if(mApkResSize > 0 && mbHaveLoad) //if not ok (loading logo), no need send progress
                 {
                	 mHasCopyResSize += nRead;
                	 int progress = (int)(mHasCopyResSize * 100 / mApkResSize);
                	 if(mCopyResProgress != progress)
                	 {
                		 mCopyResProgress = progress;
                		 GameHelper.nativeSendMsg(2, mCopyResProgress, 0, 0, "", "", "", "");
                	 }
                 }
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } 
        catch(Exception e)
        {
            Log.i("tag", "Exception in copyFile() of " + destPath);
            Log.i("tag", "Exception in copyFile() " + e.toString());
            bRtn = false;
        }
        finally
        {
            // Closing quietly accepts the streams already set to null on success.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return bRtn;
    }
	
    
    /**
     * Same copy between two file paths, without progress or folder creation; the shared buffer
     * must be allocated.
     */
    protected boolean copyFileFromPath(String srcPath, String destPath)
    {
        boolean bRtn = true;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(destPath);
            int nRead = 0;
            while ((nRead = in.read(mCopyResTmpbuffer)) != -1)
                 out.write(mCopyResTmpbuffer, 0, nRead);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } 
        catch(Exception e)
        {	
           bRtn = false;
        }
        finally
        {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return bRtn;

    }
    

    /**
     * Deletes a file or a whole folder tree; a missing path and any exception are ignored.
     */
    public void deleteFileByPath(String strPath)
    {
    	try
    	{
            File f = new File(strPath);
            if(f.exists())
            {
                deleteFileOrDir(f);
            }
    	}
    	catch(Exception e)
    	{
    	}      	
    }

    /**
     * Removes children depth-first before their folder, since only an empty folder can be deleted;
     * an unreadable listing counts as empty.
     */
    public void deleteFileOrDir(File file) 
    {
       if(file.isFile())
       {
           file.delete();
           return;
       }

       if(file.isDirectory())
       {
           File[] childFiles = file.listFiles();
           if(childFiles == null || childFiles.length == 0)
           {
                file.delete();
                return;
           }
     
           for (int i = 0; i < childFiles.length; i++)
           {
                deleteFileOrDir(childFiles[i]);
           }
           file.delete();
       }
    }
    

    /**
     * Sums the sizes of all files under an asset path, using the same tree walk as copyFileOrDir;
     * read errors count as zero.
     */
    private int GetAllFileSize(String srcPath)
    {
    	int iRtn = 0;
        AssetManager assets = getAssets();
        try
        {
            String[] subAssets = assets.list(srcPath);
            if (subAssets.length == 0)
            {
            	iRtn += GetFileSize(srcPath);
            } 
            else
            {
                for (int i = 0; i < subAssets.length; ++i)
                {
                	String p;
                	if (srcPath.equals(""))
                	        p = "";
                	else
                	        p = srcPath + "/";
                	
                	iRtn += GetAllFileSize(p + subAssets[i]);
                }
            }
         } 
        catch (IOException ex)
        {
            Log.e("tag", "I/O Exception", ex);
        }
        return iRtn;
    }

    private int GetFileSize(String srcPath)
    {
    	int iRtn = 0;
        AssetManager assetManager = getAssets();
        InputStream in = null;
        try
        {
            in = assetManager.open(srcPath);
            // For an asset stream, available() is taken as its size.
            iRtn = in.available();
            in.close();
        } 
        catch(Exception e)
        {
        }
        return iRtn;
    }    
    
	/**
	 * Looks up the launcher's provider through its read-settings permission and asks whether any
	 * favourite uses this package's icon.
	 */
	protected boolean hasInstallShortcut(){
		boolean result = false;
		String strPackageName = getPackageName();
		String AUTHORITY = getAuthorityFromPermission(this, "com.android.launcher.permission.READ_SETTINGS");
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
		Cursor c = null;
		try{
			c = getContentResolver().query(CONTENT_URI,null, "iconPackage=?",new String[]{strPackageName}, null);
			if(c == null || c.getCount() <= 0)
				result = false;
			else
			    result = true;
		}catch(Exception e){
			// A failed query counts as a shortcut already present.
			result = true;
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}

	//取出Launcher授权
	private String getAuthorityFromPermission(Context context, String permission){
		String result = null;
		// Returns the first provider whose read or write permission matches, or null when none
		// does.
		if(permission != null && permission.length() != 0)
		{
			List<ProviderInfo> providers = getPackageManager().queryContentProviders(null, 0, 0);
			if (providers != null) {
				for (ProviderInfo provider : providers) {
					if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
						return provider.authority;
					}
				}
			}
		}
		return result;
	}

	protected boolean addShortCut(Context context, String pkg)
	{	
		return true;
	}
	
	/**
	 * Counts entries in /sys/devices/system/cpu named cpu followed by a single digit, which covers
	 * cpu0 to cpu9.
	 */
	public int GetNumCores()  
	{
	    // Private Class to display only CPU devices in the directory listing
	    class CpuFilter implements FileFilter 
	    { 
	        @Override 
	        public boolean accept(File pathname) 
	        {
	        	boolean bRtn = false;
	            try
	            {
		        	//Check if filename is "cpu", followed by a single digit number
		            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
		                bRtn = true;
		            }
	            }
	            catch(Exception e)
	            {
	        	
	            }
	            return bRtn; 
	        } 
	    }
	  
		// 1 is returned when the folder cannot be listed.
		int iRtn = 1;

	    try 
	    {
		    //Get directory containing CPU info
		    File dir = new File("/sys/devices/system/cpu/");
		    
		    //Filter to only list the devices we care about
		    File[] files = dir.listFiles(new CpuFilter()); 
		    Log.d(TAG, "CPU Count: " + files.length);
		    iRtn = files.length;
	    }
	    catch(Exception e)
	    {
	    }
	  
	    return iRtn;
	}
	
	/**
	 * Returns 0 when the package info cannot be read.
	 */
	public int getVersionCode()
	{  
	      int versionCode = 0;  
	      try 
	      {  
	            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);  
	            versionCode = pi.versionCode;  
	      } 
	      catch (PackageManager.NameNotFoundException e)
	      {  
	    	  
	      }
	      catch (Exception e) 
	      {  
	    	  
	      }
	      
	      return versionCode;  
	}	
	
	
	/**
	 * The first line of /proc/meminfo is like "MemTotal:  2048000 kB"; the number before " kB"
	 * times 1024 gives 2,097,152,000 bytes. Any failure returns 0.
	 */
	public long getTotalMemory()  
	{
	    long tm = 0;
	    try
	    {
	        RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
	        String load = reader.readLine();
	        reader.close();
	        String []trm = load.split(" kB")[0].split(" ");
	        tm = Long.parseLong(trm[trm.length - 1 ]) * 1024;
	          
	      } 
	      catch (IOException ex) 
	      {
	           ex.printStackTrace();
	      }
	      catch (Exception e)
	      {
	    	  
	      }
	      
	      return tm;  
	}
	
	public int GetPlatformNo()
	{
		return PlatformConfig.mPlatformNo;
	}
	
	public String GetPlatformName()
	{
		return PlatformConfig.mStrPlatformName;
	}
	
	/**
	 * Filled in by StartGame, and empty before it has run.
	 */
	public String GetDeviceID()
	{
		return mstrDeviceID;
	}
	
	public String GetPhoneType()
	{
		return mstrPhoneType;
	}
	
	public String GetPhoneNumber()
	{
		return mstrPhoneNumber;
	}
	
	public boolean GetHaveFinishedInitPlatformSDK()
	{
		return mbHaveFinishedInitPlatformSDK;
	}

	
	public boolean NeedUsePlatformExitWindow()
	{
		return mbNeedUsePlatformExitWindow;
	}
	
	public  boolean NeedUsePlatformSwitchAccountWindow()
	{
		return mbNeedUsePlatformSwitchAccountWindow;
	}
	
	public static void SaveLogInfo(String strContent) 
	{
    }
}
