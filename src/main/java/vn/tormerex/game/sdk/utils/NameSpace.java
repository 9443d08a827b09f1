package vn.tormerex.game.sdk.utils;

/**
 * The SDK server's addresses. Each ends so that the callers' concatenations make valid URLs.
 */
public class NameSpace {
	public static final String HOST = "http://soap.sohagame.example";
	/**
	 * Each base ends in "?" so createSOAPParams can follow directly. Any further parameters start
	 * with "&".
	 */
	public static final String WEB_LOGIN = HOST + "/dialog/login?";
	public static final String API_USER_INFO = HOST + "/api/user/info?";
	public static final String API_EXCHANGE_TOKEN = HOST + "/api/user/exchange_token?";
	// fb_token, sdkver, gver, clientname, app_id, redirect_uri
	public static final String WEB_FACEBOOK_LOGIN = HOST
			+ "/dialog/login/facebook?fb_token=%s&sdkver=%s&gver=%s&clientname=%s&app_id=%s&redirect_uri=%s";
	public static final String API_LOG_GAME_STATE = HOST + "/api/log/game_state?";
	public static final String WEB_PAYMENT = HOST + "/dialog/payment?";
	public static final String API_PAYMENT_TRANSACTION = HOST + "/api/payment/transaction?";
}
