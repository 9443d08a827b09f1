package org.fenverex.util;

/**
 * Default prompt texts, shadowed per platform by a subclass that declares fields with the same
 * names. Each comment gives the English meaning.
 */
public class DefaultConfigString 
{	
	/**
	 * Every field here needs a same-named field in a subclass for that subclass to replace it.
	 */
	public static String mStrNetState = "网络状态";//notification:network state
	public static String mStrSetNetwork = "当前网络不可用,是否设置网络";//notification:You dont have any network active now, set now?
	public static String mStrOk = "确定";//ok or sure
	public static String mStrCancel = "取消";//cancel
	public static String mStrSet = "设置";//set
	public static String mStrNoNet = "无网络";//No network
	public static String mStrError = "错误";//error
	public static String mStrDownloadFail = "下载失败,请检查网络";//Download failed and please check the internet
	public static String mStrTishi = "提示";//prompt
	public static String mStrConfigrExit = "确认退出游戏吗?";//Making sure to exit game or not?
	public static String mStrDownloadUseWifi = "推荐使用WLAN下载，检测到您当前WLAN还未打开或连接，是否继续下载？";//NotificationNet:It's recommended to use WLAN download and check that your current WLAN is not turned on or connected.Would you like to continue your download?
	public static String mStrLostFile = "游戏关键文件被误删除或误清理,请重新安装.";//Game key file is deleted by accidence or wrongly cleaned,please reinstall it.
	public static String mStrLostFileInit = "游戏关键文件被误删除或误清理,正在重新初始化.";//Game key file is deleted by accidence or wrongly cleaned,reInitiating。
	public static String mStrLoadFailed = "启动失败,请重新安装.";//Launched failed and reinstall it.
	public static String mStrFileBad = "游戏关键文件被损坏,请重新安装.";//Game key file is destroyed and reinstall it.
	public static String mStrSpaceNotEnough = "存储空间不足";//Storage space is not enough.
	/**
	 * Shown before the game restarts itself.
	 */
	public static String mstrUpdateRestart = "需要重新启动游戏,自动重启中...";
}
