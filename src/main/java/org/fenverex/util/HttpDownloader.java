/*
 * Downloads one HTTP resource on its own thread, into either a string or a file that it can
 * resume. A DownloadFile overload stores the request settings and calls start. run then builds the
 * request and hands the body to SaveToStringFromInputStream or writeToFileFromInputStream, which
 * update progress, byte counts and speed fields as they read. It then sets the final state. The
 * callback receives this downloader itself and reads those fields through the getters. Since each
 * instance is a Thread, it serves a single download, because start may be called only once.
 */
package org.fenverex.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader extends Thread
{
	
	/**
	 * Stays NOTSTART until run begins, is DOWNLOADING during the transfer, and ends as success or
	 * failure when run finishes.
	 */
	public enum DownloadState
	{
		NOTSTART, DOWNLOADING, DOWNLOADFAILED, DOWNLOADSUCCESS
	}

	private final String TAG = "HttpDownloader";
	/**
	 * Caller-chosen tag from the constructor, only handed back by GetType.
	 */
	private int mType = 0;
	/**
	 * Percent from 0 to 100. The helpers set -1 on failure, which run then turns into 0.
	 */
	private int mProgress = 0;
	private String mUrl = null;
	private String mSession = null;
	private String mMethod = null; // GET POST
	private String mContentType = null;// application/x-www-form-urlencoded
	private String mCharset = null; // gb2312 utf-8
	private byte[] mPostData = null;
	private String mSaveFilePath = null;
	private HttpDownloaderCallBackInterface mCallBack = null;

	/**
	 * Receives the decoded body when no save path is given, and stays empty for file downloads.
	 */
	private String mDownloaderContent = "";
	/**
	 * These three values are only stored and returned for the caller, and the download itself
	 * never reads them.
	 */
	private String mDownloadeFileName = "";
	private String mDownloadeFileMd5 = "";
	private String mDownloadeFileVersion = "";

	public String getmDownloadeFileName()
	{
		return mDownloadeFileName;
	}

	public void setmDownloadeFileName(String mDownloadeFileName)
	{
		this.mDownloadeFileName = mDownloadeFileName;
	}

	public String getmDownloadeFileMd5()
	{
		return mDownloadeFileMd5;
	}

	public void setmDownloadeFileMd5(String mDownloadeFileMd5)
	{
		this.mDownloadeFileMd5 = mDownloadeFileMd5;
	}

	public String getmDownloadeFileVersion()
	{
		return mDownloadeFileVersion;
	}

	public void setmDownloadeFileVersion(String mDownloadeFileVersion)
	{
		this.mDownloadeFileVersion = mDownloadeFileVersion;
	}
	private long mDownloadSize = 0;// 当前文件片段已下载数据大小
	private long mDownloadFileTotalSize = 0;// 当前文件片段总大小

	public int getDownloadSpeed()
	{
		return mDownloadSpeed;
	}

	public long getDownloadSize()
	{
		return mDownloadSize;
	}

	public long getDownloadFileTotalSize()
	{
		return mDownloadFileTotalSize;
	}

	/**
	 * Bytes per millisecond: bytes gained times 1,000,000 over the elapsed nanoseconds. For
	 * example, 500,000 bytes in one second gives 500.
	 */
	private int mDownloadSpeed = 0;
	private DownloadState mDownloadState = DownloadState.NOTSTART;

	public int GetProgress()
	{
		return mProgress;
	}

	public int GetType()
	{
		return mType;
	}

	public DownloadState GetDownloadState()
	{
		return mDownloadState;
	}

	public HttpDownloader(int type)
	{
		super();
		mType = type;
		mProgress = 0;
		mDownloadState = DownloadState.NOTSTART;
	}

	public String GetDownloadContent()
	{
		return mDownloaderContent;
	}

	public String GetSavefilePath()
	{
		return mSaveFilePath == null ? "" : mSaveFilePath;
	}

	/**
	 * Plain GET into a file, resumed if the file already exists.
	 */
	public void DownloadFile(String url, String savefilePath,
			HttpDownloaderCallBackInterface callBack)
	{
		DownloadFile(url, null, null, null, null, null, savefilePath, callBack);
	}

	/**
	 * Plain GET whose body ends up in GetDownloadContent.
	 */
	public void DownloadFileToString(String url,
			HttpDownloaderCallBackInterface callBack)
	{
		DownloadFile(url, null, null, null, null, null, null, callBack);
	}

	/**
	 * Each null argument leaves that part out: the method defaults to GET, and a null savefilePath
	 * keeps the body as a string. Returns at once, while the work runs on this thread.
	 */
	public void DownloadFile(String url, String session, String method,
			String contentType, String charset, byte[] postData,
			String savefilePath, HttpDownloaderCallBackInterface callBack)
	{
		mUrl = url;
		mSession = session;
		mMethod = method;
		mContentType = contentType;
		mCharset = charset;
		mPostData = postData;
		mSaveFilePath = savefilePath;
		mCallBack = callBack;
		start();
	}

	/**
	 * Runs on the downloader thread. Any exception, from a malformed URL to a read error, ends in
	 * DOWNLOADFAILED with progress 0, and the callback fires once more either way.
	 */
	public void run()
	{
		boolean result = true;
		mDownloadState = DownloadState.DOWNLOADING;
		HttpURLConnection conn = null;
		InputStream is = null;
		do
		{
			try
			{
				if (mMethod == null)
				{
					mMethod = "GET";
				}

				URL url = new URL(mUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod(mMethod);
				// A non-blank session is trimmed and sent as the ASP.NET_SessionId cookie, while a
				// blank or null one sends no cookie.
				if (mSession != null)
				{
					mSession = mSession.trim();
					if (!mSession.equals(""))
						conn.setRequestProperty("Cookie", "ASP.NET_SessionId="
								+ mSession);
				}
				if (mContentType != null)
				{
					mContentType = mContentType.trim();
					if (!mContentType.equals(""))
						conn.setRequestProperty("Content-Type", mContentType);
				}
				
				// Only the exact uppercase "POST" enables a request body, and post data is written
				// only in that case.
				if (mMethod.equals("POST"))
					conn.setDoOutput(true);

				if (mSaveFilePath != null)
				{
					File f = new File(mSaveFilePath);
					if (f.exists())
					{
						// Resume: asks only for the bytes past the current file length, e.g. a
						// 1000-byte partial file sends "bytes=1000-". A partial answer (206) is
						// appended from that offset; any other answer replaces the file.
						String range = "bytes=" + f.length() + "-";
						conn.setRequestProperty("RANGE", range);
					}
				}

				conn.setUseCaches(false);

				conn.connect();

				// The body is written after connect. With no post data, or with a method other
				// than POST, nothing is sent.
				if (mPostData != null)
				{
					if (mMethod.equals("POST"))
					{
						DataOutputStream dos = new DataOutputStream(
								conn.getOutputStream());
						dos.write(mPostData);
						dos.flush();
						dos.close();
					}
				}

				// 0 for an empty body: nothing is read, and the download reports success at 100%.
				// -1 when the server sends no length: the body is read to its end.
				int fileSize = conn.getContentLength();
				// The early return still passes through finally, so the connection is closed.
				if (fileSize == 0)
				{
					result = true;
					mDownloadState = DownloadState.DOWNLOADSUCCESS;
					mProgress = 100;
					if (mCallBack != null)
						mCallBack.DownloaderCallBack(this);
					return;
				}

				is = conn.getInputStream();
				if (is == null)
				{
					throw new Exception("InputStream is null");
				}
				if (mSaveFilePath == null)
				{
					result = SaveToStringFromInputStream(is, fileSize);
				} else
				{
					if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
						new File(mSaveFilePath).delete();
					result = writeToFileFromInputStream(mSaveFilePath, is,
							fileSize);
				}
				is.close();
			} catch (Exception e)
			{
				result = false;
				e.printStackTrace();
			} finally
			{
				if (conn != null)
				{
					try
					{
						conn.disconnect();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		} while (false);
		// result is false if any step threw or a helper refused its input.
		if (result)
		{
			mDownloadState = DownloadState.DOWNLOADSUCCESS;
			mProgress = 100;
		} else
		{
			mDownloadState = DownloadState.DOWNLOADFAILED;
			mProgress = 0;
		}

		if (mCallBack != null)
			mCallBack.DownloaderCallBack(this);
	}

	/**
	 * Builds mDownloaderContent from the whole body, decoded once with the default charset, so a
	 * multibyte character split across two 4096-byte reads stays whole.
	 */
	public boolean SaveToStringFromInputStream(InputStream is, int fileSize)
	{
		boolean bRet = true;
		do
		{
			// A null stream or a zero size fails with progress -1. run passes neither, because it
			// throws on a null stream and returns early on size 0.
			if (is == null)
			{
				mProgress = -1;
				bRet = false;
				break;
			}
			if (fileSize == 0)
			{
				mProgress = -1;
				bRet = false;
				break;
			}

			mProgress = 0;
			mDownloadFileTotalSize = fileSize;
			try
			{
				int tempData = 0;
				byte[] bytes = new byte[4096];
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				long iNowTime = 0;
				long iElapsedTime = 0;
				long iLastDownloadSize = 0;
				long iLastTime = 0;
				mDownloadSize = 0;
				iLastTime = System.nanoTime();
				while ((tempData = is.read(bytes)) != -1)
				{
					mDownloadSize += tempData;

					// fileSize is the Content-Length, -1 when unknown, which keeps progress at 0 until
					// the end. More bytes than announced would pass 100, so the value is capped.
					long _progress = fileSize > 0 ? (mDownloadSize * 100 / fileSize) : 0;
					if (_progress > 100)
						_progress = 100;
					int iLastProgress = mProgress;
					mProgress = (int) _progress;
					// The callback fires only when the whole percent moves. For example, with
					// 10,000 bytes announced, the first 4096-byte read jumps from 0 to 40 and
					// calls back once.
					if (_progress != iLastProgress && mCallBack != null)
					{
						mCallBack.DownloaderCallBack(this);
					}

					body.write(bytes, 0, tempData);

					iNowTime = System.nanoTime();
					iElapsedTime = iNowTime - iLastTime;
					// Speed is refreshed once more than 2 ms have passed since the last sample,
					// and each refresh also calls back.
					if (iElapsedTime > 2000000)
					{
						mDownloadSpeed = (int) ((mDownloadSize - iLastDownloadSize) * 1000000 / iElapsedTime);
						iLastTime = iNowTime;
						iLastDownloadSize = mDownloadSize;
						if (mCallBack != null)
							mCallBack.DownloaderCallBack(this);
					}
				}
				mDownloaderContent = mDownloaderContent.concat(body.toString());
			} catch (Exception e)
			{
				bRet = false;
				e.printStackTrace();
			}
			if (bRet)
			{
				mProgress = 100;
			} else
			{
				mProgress = -1;
			}
		} while (false);
		return bRet;
	}

	public boolean writeToFileFromInputStream(String fileName, InputStream is,
			int fileSize)
	{
		boolean bRet = true;
		String strDir = "";
		File fDir = null;
		do
		{
			// A null or blank name, a null stream or a zero size fails at once with progress -1,
			// and nothing is written.
			if (fileName == null)
			{
				bRet = false;
				mProgress = -1;
				break;
			}
			fileName = fileName.trim();
			if (fileName.equals(""))
			{
				bRet = false;
				mProgress = -1;
				break;
			}

			if (is == null)
			{
				bRet = false;
				mProgress = -1;
				break;
			}
			if (fileSize == 0)
			{
				bRet = false;
				mProgress = -1;
				break;
			}

			mProgress = 0;
			mDownloadFileTotalSize = fileSize;

			// The parent folder is taken from the text before the last "/" and created if absent,
			// and a failed mkdirs aborts. A name without "/" skips this step.
			int iPos = fileName.lastIndexOf("/");
			if (iPos != -1)
			{
				strDir = fileName.substring(0, iPos);
				fDir = new File(strDir);
				if (!fDir.exists())
				{
					if (!fDir.mkdirs())
					{
						bRet = false;
						mProgress = -1;
						break;
					}
				}
			}

			RandomAccessFile raf = null;
			try
			{
				// Opens mSaveFilePath, not the fileName argument, in "rw" mode so an existing file
				// is kept and extended.
				raf = new RandomAccessFile(mSaveFilePath, "rw");
				byte[] bytes = new byte[4096];
				int tempData = 0;
				long iNowTime = 0;
				long iElapsedTime = 0;
				long iLastDownloadSize = 0;
				long iLastTime = 0;
				// Writing starts at the current end, which is 0 after a non-206 reply because run
				// has deleted the file. The total adds the bytes already on disk: 1000 on disk
				// plus a Content-Length of 3000 gives 4000, so 1000 new bytes read as 50%.
				mDownloadSize = raf.length();
				mDownloadFileTotalSize += mDownloadSize;
				raf.seek(mDownloadSize);
				iLastTime = System.nanoTime();
				iLastDownloadSize = mDownloadSize;
				while ((tempData = is.read(bytes)) != -1)
				{
					raf.write(bytes, 0, tempData);
					mDownloadSize += tempData;

					// With an unknown length (-1), progress stays 0 until the end.
					long _progress = fileSize > 0 ? mDownloadSize * 100
							/ mDownloadFileTotalSize : 0;
					if (_progress >= 100)
						_progress = 100;

					int iLastProgress = mProgress;
					mProgress = (int) _progress;
					if (_progress != iLastProgress && mCallBack != null)
					{
						mCallBack.DownloaderCallBack(this);
					}

					iNowTime = System.nanoTime();
					iElapsedTime = iNowTime - iLastTime;
					// Here speed is sampled only after more than one second, not after 2 ms as for
					// strings.
					if (iElapsedTime > 1000000000)
					{
						mDownloadSpeed = (int) ((mDownloadSize - iLastDownloadSize) * 1000000 / iElapsedTime);
						iLastTime = iNowTime;
						iLastDownloadSize = mDownloadSize;
						if (mCallBack != null)
							mCallBack.DownloaderCallBack(this);
					}
				}
			} catch (Exception e)
			{
				bRet = false;
				e.printStackTrace();
			} finally
			{
				// Closing in finally releases the file handle even when a write throws.
				if (raf != null)
				{
					try
					{
						raf.close();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			if (bRet)
			{
				mProgress = 100;
			} else
			{
				mProgress = -1;
			}
		} while (false);

		return bRet;
	}
}
