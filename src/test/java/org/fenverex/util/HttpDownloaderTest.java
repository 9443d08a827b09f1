/*
 * Tests HttpDownloader against a local HttpServer. Its handler logs each request as method, Range,
 * Cookie, Content-Type and body, and answers from mContent: 200 with the whole body, or 206 with
 * the part after the Range start. The /full/ prefix ignores the range and /chunked/ sends no
 * length. Each test runs one download through the download helper, which waits for the callback to
 * leave DOWNLOADING. It then checks the state, the string or file content, and the logged request.
 */
package org.fenverex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpDownloaderTest {
	static final String CONTENT = "0123456789";
	HttpServer mServer;
	String mBase;
	String mContent = CONTENT;
	/**
	 * Filled on the server's thread and read by the test only after the download has ended.
	 */
	List<String> mHeard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 asks for a free port; the real one is read back into mBase after start.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			mHeard.add(exchange.getRequestMethod() + " " + range + " " + exchange.getRequestHeaders().getFirst("Cookie") + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			// "/full/" ignores the range and answers the whole body; "/chunked/" sends no length.
			String path = exchange.getRequestURI().getPath();
			boolean whole = range == null || path.startsWith("/full/");
			// The start offset is the digits of the Range header, so "bytes=4-" gives 4, the body
			// "456789" and status 206.
			byte[] body = mContent.substring(whole ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""))).getBytes(StandardCharsets.UTF_8);
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(whole ? 200 : 206, path.startsWith("/chunked/") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/** Runs one download to its end; gives the progress values that its callbacks saw. */
	private List<Integer> download(HttpDownloader downloader, String url, String session, String method, byte[] postData,
			String file) throws Exception {
		List<Integer> progress = new ArrayList<Integer>();
		CountDownLatch done = new CountDownLatch(1);
		// Content-Type is text/plain only when a method is given; the latch opens on the first
		// callback whose state is no longer DOWNLOADING.
		downloader.DownloadFile(url, session, method, method == null ? null : "text/plain", null, postData, file, d -> {
			progress.add(d.GetProgress());
			if (d.GetDownloadState() != HttpDownloader.DownloadState.DOWNLOADING) {
				done.countDown();
			}
		});
		// A download that never ends fails the test after 10 seconds instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return progress;
	}

	@Test
	public void downloadsToAStringWithProgressTo100() throws Exception {
		HttpDownloader downloader = new HttpDownloader(1);
		List<Integer> progress = download(downloader, mBase + "/list.xml", null, null, null, null);
		assertEquals(HttpDownloader.DownloadState.DOWNLOADSUCCESS, downloader.GetDownloadState());
		assertEquals(CONTENT, downloader.GetDownloadContent());
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// A plain GET sends no Range, cookie or content type, and an empty body.
		assertEquals("GET null null null ", mHeard.get(0));
	}

	@Test
	public void downloadToAFileResumesAnExistingPart() throws Exception {
		// The sub directory does not exist yet, so the first download must create it.
		File file = new File(Files.createTempDirectory("download").toFile(), "sub/Update.apk");
		HttpDownloader first = new HttpDownloader(2);
		download(first, mBase + "/Update.apk", null, null, null, file.getPath());
		assertEquals(CONTENT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// Cutting the file to four bytes makes the next download ask from byte 4 and append
		// 456789, for a total of 10.
		Files.write(file.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
		HttpDownloader resumed = new HttpDownloader(2);
		download(resumed, mBase + "/Update.apk", null, null, null, file.getPath());
		assertEquals("GET bytes=4- null null ", mHeard.get(1));
		assertEquals(CONTENT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(10, resumed.getDownloadFileTotalSize());
		assertEquals(HttpDownloader.DownloadState.DOWNLOADSUCCESS, resumed.GetDownloadState());
	}

	@Test
	public void aServerThatIgnoresTheRangeReplacesThePartInsteadOfFollowingIt() throws Exception {
		File file = new File(Files.createTempDirectory("download").toFile(), "Update.apk");
		Files.write(file.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
		HttpDownloader downloader = new HttpDownloader(2);
		download(downloader, mBase + "/full/Update.apk", null, null, null, file.getPath());
		// The request still asks for bytes=4-, but the 200 answer carries the whole body, which
		// must replace 0123 rather than follow it.
		assertEquals("GET bytes=4- null null ", mHeard.get(0));
		assertEquals(CONTENT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(HttpDownloader.DownloadState.DOWNLOADSUCCESS, downloader.GetDownloadState());
	}

	@Test
	public void aBodyWithoutLengthIsReadToItsEndIntoAStringOrAFile() throws Exception {
		HttpDownloader toString = new HttpDownloader(1);
		download(toString, mBase + "/chunked/list.xml", null, null, null, null);
		assertEquals(CONTENT, toString.GetDownloadContent());

		File file = new File(Files.createTempDirectory("download").toFile(), "Update.apk");
		HttpDownloader toFile = new HttpDownloader(2);
		download(toFile, mBase + "/chunked/Update.apk", null, null, null, file.getPath());
		assertEquals(CONTENT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(HttpDownloader.DownloadState.DOWNLOADSUCCESS, toFile.GetDownloadState());
	}

	@Test
	public void textWhoseCharactersFallAcrossTwoReadsKeepsThem() throws Exception {
		// 4095 bytes, then letters of two and three bytes across the 4096-byte read
		mContent = "x".repeat(4095) + "\u00e1\u1ec7t Nam";
		HttpDownloader downloader = new HttpDownloader(1);
		download(downloader, mBase + "/list.xml", null, null, null, null);
		// Equality shows the bytes were decoded as one text, not each read on its own.
		assertEquals(mContent, downloader.GetDownloadContent());
	}

	@Test
	public void postsItsBodyWithTheSessionCookie() throws Exception {
		// The session " abc " is trimmed and sent as the ASP.NET_SessionId cookie, as the logged
		// line shows.
		download(new HttpDownloader(3), mBase + "/login", " abc ", "POST", "user=a".getBytes(StandardCharsets.UTF_8), null);
		assertEquals("POST null ASP.NET_SessionId=abc text/plain user=a", mHeard.get(0));
	}

	@Test
	public void anUnreachableUrlEndsInFailure() throws Exception {
		// Stopping the server leaves mBase pointing at a closed port.
		mServer.stop(0);
		HttpDownloader downloader = new HttpDownloader(1);
		List<Integer> progress = download(downloader, mBase + "/list.xml", null, null, null, null);
		assertEquals(HttpDownloader.DownloadState.DOWNLOADFAILED, downloader.GetDownloadState());
		// Even a failure gives at least one callback, with progress 0.
		assertEquals(0, (int) progress.get(0));
	}
}
