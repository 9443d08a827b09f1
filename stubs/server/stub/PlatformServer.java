/*
 * Stand-in for the platform's web server (sign-in, user info, token exchange, game-state log,
 * payment, transaction report and the push list), which can't be had here. It listens on
 * 127.0.0.1 and the app reaches it only as the JVM's HTTP proxy (http.proxyHost/http.proxyPort),
 * so the app's URLs keep their own hosts. Its payment page answers unpaid; only a caller's own
 * payNext() makes the next payment go through.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class PlatformServer {
	private HttpServer mServer;
	private int mNextId = 1;
	private final Map<String, String> mUserOfToken = new HashMap<>();
	private final Map<String, String> mIdOfUser = new HashMap<>();
	private final Map<String, String> mUserOfAccountAppToken = new HashMap<>();
	private final Set<String> mExpiredAccountAppTokens = new HashSet<>();
	private final Set<String> mLockedUsers = new HashSet<>();
	private final Map<String, String> mTransactionOfOrder = new HashMap<>();
	private final List<String> mGameStates = new ArrayList<>();
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
	private String mMinGameVersion = "";
	private boolean mPayNext = false;
	private String mPushList = "";

	/** Starts listening and makes this server the JVM's HTTP proxy. */
	public PlatformServer start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(mServer.getAddress().getPort()));
		return this;
	}

	/** Stops listening; the proxy setting stays, so the app finds the server down. */
	public void stop() {
		mServer.stop(0);
	}

	public synchronized void addAccountAppToken(String token, String userName, boolean expired) {
		mUserOfAccountAppToken.put(token, userName);
		if (expired) {
			mExpiredAccountAppTokens.add(token);
		}
	}

	public synchronized void lockUser(String userName) {
		mLockedUsers.add(userName);
	}

	/** Clients older than this version are told to update. */
	public synchronized void setMinGameVersion(String version) {
		mMinGameVersion = version;
	}

	/** The next payment goes through. */
	public synchronized void payNext() {
		mPayNext = true;
	}

	public synchronized void setPushList(String xml) {
		mPushList = xml;
	}

	public synchronized List<String> gameStates() {
		return new ArrayList<>(mGameStates);
	}

	public synchronized Map<String, String> transactions() {
		return new HashMap<>(mTransactionOfOrder);
	}

	public List<String> requests() {
		return new ArrayList<>(mRequests);
	}

	/** Plays a browser's part: GETs the URL and gives the redirect's target, or null. */
	public static String redirectOf(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		try {
			return conn.getResponseCode() / 100 == 3 ? conn.getHeaderField("Location") : null;
		} finally {
			conn.disconnect();
		}
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private String login(String userName) {
		String token = "soap-" + mNextId++;
		mUserOfToken.put(token, userName);
		mIdOfUser.putIfAbsent(userName, Integer.toString(1000 + mIdOfUser.size()));
		return token;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		mRequests.add(uri.toString());
		Map<String, String> q = query(uri);
		String appUri = "sh" + q.get("app_id") + "://";
		int status = 200;
		String body;
		synchronized (this) {
			switch (uri.getPath()) {
			case "/dialog/login":
				if (q.get("username") == null) {
					body = "<html><body><form><input name=\"username\"><input type=\"submit\" value=\"Log in\"></form></body></html>";
				} else {
					status = 302;
					body = appUri + "login#access_token=" + login(q.get("username")) + "&viet_token=viet-" + q.get("username");
				}
				break;
			case "/dialog/login/facebook":
				status = 302;
				body = q.get("redirect_uri") + "login#access_token=" + login("fb-" + q.get("fb_token"));
				break;
			case "/api/user/info":
				String user = mUserOfToken.get(q.get("access_token"));
				if (q.getOrDefault("gver", "").compareTo(mMinGameVersion) < 0) {
					body = "{\"type\":\"UpdateVersion\",\"title\":\"New version\",\"message\":\"Please update the game.\","
							+ "\"url\":\"http://soap.sohagame.example/download\"}";
				} else if (user == null) {
					body = "{\"error\":\"invalid_token\"}";
				} else if (mLockedUsers.contains(user)) {
					body = "{\"status\":\"locked\",\"message\":\"Account " + user + " is locked.\"}";
				} else {
					body = "{\"id\":\"" + mIdOfUser.get(user) + "\",\"email\":\"" + user + "@mail.example\",\"username\":\"" + user + "\"}";
				}
				break;
			case "/api/user/exchange_token":
				String accountUser = mUserOfAccountAppToken.get(q.get("access_token"));
				if (accountUser == null) {
					body = "{\"status\":\"fail\",\"error_code\":1001,\"msg\":\"Unknown token.\"}";
				} else if (mExpiredAccountAppTokens.contains(q.get("access_token"))) {
					body = "{\"status\":\"fail\",\"error_code\":1002,\"msg\":\"Token out of date.\"}";
				} else {
					body = "{\"status\":\"success\",\"token\":\"" + login(accountUser) + "\"}";
				}
				break;
			case "/api/log/game_state":
				mGameStates.add(q.get("state") + " area=" + q.get("area_id") + " role=" + q.get("role_id"));
				body = "{\"status\":\"success\"}";
				break;
			case "/dialog/payment":
				status = 302;
				if (mPayNext && mUserOfToken.containsKey(q.get("access_token"))) {
					mPayNext = false;
					String order = "order-" + mNextId++;
					mTransactionOfOrder.put(order, "");
					body = appUri + "payment#status=success&order_id=" + order;
				} else {
					body = appUri + "payment#status=fail";
				}
				break;
			case "/api/payment/transaction":
				if (mTransactionOfOrder.containsKey(q.get("order_id"))) {
					mTransactionOfOrder.put(q.get("order_id"), q.get("transaction_id"));
					body = "{\"status\":\"success\"}";
				} else {
					body = "{\"status\":\"fail\",\"msg\":\"Unknown order.\"}";
				}
				break;
			case "/pushmsg/list.xml":
				body = mPushList;
				break;
			default:
				status = 404;
				body = "not found";
			}
		}
		if (status == 302) {
			exchange.getResponseHeaders().set("Location", body);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
