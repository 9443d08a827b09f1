/*
 * Mutable holder for one notification's time window, texts, type, platform and client-start flag.
 * Both dates default to its creation time.
 */
package org.fenverex.util;

public class NotifyMessageItem 
{
	public java.util.Date mStartDateTime = new java.util.Date();
	public java.util.Date mEndDataTime = new java.util.Date();
	public int mIMessageIndex=0;
	//--消息内容
	public String mStrContent="";
	//--状态条提示文字
	public String mStrTickerText="";
	//--标题
	public String mStrTitle = "";
	public int miType = 0;
	//是否开启客户端
	public boolean mbStartClient = true;
	//平台
	public String mStrPlatform = "";
}
