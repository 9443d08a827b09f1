/*
 * Receives the downloader itself on each progress, speed or end event, on the download thread.
 */
package org.fenverex.util;

public interface HttpDownloaderCallBackInterface {
	void DownloaderCallBack(HttpDownloader downloader);
}
