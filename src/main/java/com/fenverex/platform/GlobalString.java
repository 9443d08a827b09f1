/*
 * Supplies Vietnamese versions of every user-facing message declared in DefaultConfigString, under
 * the same field names. Static fields are hidden rather than overridden, so code gets this text
 * only when it names GlobalString, as GameHelper does for the corrupted-file dialog. References
 * through DefaultConfigString still see the Chinese defaults.
 */
package com.fenverex.platform;

import org.fenverex.util.DefaultConfigString;

public class GlobalString extends DefaultConfigString
{
	/**
	 * The fields are public and non-final, so any code can replace a message at runtime.
	 */
	public static String mStrNetState = "Mạng";
	public static String mStrSetNetwork = "Mạng ko khả dụng, có thiết lập ko";
	public static String mStrOk = "Xác định";
	public static String mStrCancel = "Hủy";
	public static String mStrSet = "Cài đặt";
	public static String mStrNoNet = "ko có mạng";
	public static String mStrError = "Lỗi";
	public static String mStrDownloadFail = "Tải thất bại, hãy kiểm tra mạng";
	public static String mStrTishi = "Gợi ý";
	public static String mStrConfigrExit = "Xác nhận thoát game?";
	public static String mStrDownloadUseWifi = "Đề cử sử dụng WLAN tải, kiểm tra WLAN đã mở hay kết nối, có phải đang tiếp tục tải？";
	public static String mStrLostFile = "File game quan trọng bị lỗi xóa, hãy cài lại.";
	public static String mStrLostFileInit = "File game quan trọng bị lỗi xóa, đang khởi tạo.";
	public static String mStrLoadFailed = "Khởi động thất bại, hãy cài lại.";
	public static String mStrFileBad = "File game quan trọng bị lỗi, hãy cài lại.";
	public static String mStrSpaceNotEnough = "Thiếu ko gian dự trữ";
	public static String mstrUpdateRestart = "Cần khởi động lại game, đang khởi động....";
}
