/*
 * Stand-in of the game's web API, for running the app and its tests on this machine (loopback).
 * It replaces the game maker's web servers: the shop list (ShopView), the item list and item use (ItemManager), the app
 * catalog and its images (mahjong/Main), the prize entry (PrizeManager) and the login, sign-up, site, takeover and
 * billing notes pages. The app's url_* string resources point at http://localhost:8093/<path>.
 * POST requests carry the form body "json=<URL-encoded JSON>"; text fields of the answers are URL-encoded (UTF-8).
 * Items, shop entries and apps come from webapi-data.properties beside this file; item counts are kept per uid in memory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class WebApiServer
{
	public static final int DEFAULT_PORT = 8093;

	private static HttpServer server;
	private static final Properties data = new Properties();
	// uid -> (item_id -> count)
	private static final Map<String, Map<Integer, Integer>> counts = new ConcurrentHashMap<>();
	// uid -> prize entries "name <mail>"
	private static final Map<String, List<String>> prizeEntries = new ConcurrentHashMap<>();

	public static void main(String[] args)
	{
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Web API stand-in " + (server != null ? "on" : "already running at") + " http://127.0.0.1:" + port + "/");
	}

	/** Starts the server in the background; returns the port, also when it already runs here or in another process. */
	public static synchronized int start(int port)
	{
		if(server != null)
			return server.getAddress().getPort();
		try
		{
			loadData();
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext("/", WebApiServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "webapi"); t.setDaemon(true); return t; }));
			s.start();
			server = s;
			return s.getAddress().getPort();
		}
		catch(BindException e)
		{
			return port;	// taken: a running instance answers there
		}
		catch(Exception e)
		{
			throw new RuntimeException("web API stand-in: " + e, e);
		}
	}

	public static synchronized void stop()
	{
		if(server != null)
			server.stop(0);
		server = null;
	}

	private static void loadData() throws Exception
	{
		// The file beside this source (from the project's root directory), or another named by -Dwebapi.data
		InputStream in = WebApiServer.class.getResourceAsStream("webapi-data.properties");
		if(in == null)
			in = new FileInputStream(System.getProperty("webapi.data", "stubs/server/webapi-data.properties"));
		try(InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			data.clear();
			data.load(r);
		}
	}

	private static void handle(HttpExchange ex)
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> req = parseRequest(body);
			String host = ex.getRequestHeaders().getFirst("Host");
			switch(path)
			{
				case "/shop/list": sendJson(ex, shopList(req)); break;
				case "/item/list": sendJson(ex, itemList(req)); break;
				case "/item/use": sendJson(ex, itemUse(req)); break;
				case "/appcatalog": sendJson(ex, appCatalog("http://" + (host != null ? host : "127.0.0.1:" + DEFAULT_PORT))); break;
				case "/prize/entry": sendJson(ex, prizeEntry(req)); break;
				case "/login": case "/signup": case "/site": case "/takeover": case "/billing_notes":
					sendPage(ex, path.substring(1), ex.getRequestURI().getRawQuery()); break;
				default:
					if(path.startsWith("/appimage/") && path.endsWith(".png") && appImage(ex, path.substring(10, path.length() - 4)))
						break;
					send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		}
		catch(Exception e)
		{
			try { send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8)); } catch(Exception ignored) {}
		}
		finally
		{
			ex.close();
		}
	}

	// ---- answers ----

	private static String shopList(Map<String, String> req)
	{
		if(req == null || req.getOrDefault("uid", "").isEmpty())
			return error("ショップ", req == null ? "リクエストが正しくありません。" : "ログインしてください。");
		List<String[]> shops = new ArrayList<>();
		for(String id : list("shops"))
			shops.add(data.getProperty("shop." + id).split("\\|"));
		shops.sort((a, b) -> Integer.parseInt(a[6]) - Integer.parseInt(b[6]));
		StringBuilder sb = new StringBuilder("{\"ret\":1,\"shops\":[");
		for(String[] f : shops)
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"item_id\":").append(f[0]).append(",\"name\":").append(str(enc(f[1])))
				.append(",\"descript\":").append(str(enc(f[2]))).append(",\"product_code\":").append(str(enc(f[3])))
				.append(",\"billing_type\":").append(f[4]).append(",\"billing_id\":").append(f[5])
				.append(",\"sort_id\":").append(f[6]).append(",\"price\":").append(f[7]).append('}');
		return sb.append("]}").toString();
	}

	private static String itemList(Map<String, String> req)
	{
		if(req == null || req.getOrDefault("uid", "").isEmpty())
			return error("アイテム", req == null ? "リクエストが正しくありません。" : "ログインしてください。");
		StringBuilder sb = new StringBuilder("{\"ret\":1,\"items\":[");
		for(String id : list("items"))
		{
			String p = "item." + id + ".";
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"item_id\":").append(id)
				.append(",\"name\":").append(str(enc(data.getProperty(p + "name")))).append(",\"descript\":").append(str(enc(data.getProperty(p + "descript"))))
				.append(",\"how_to\":").append(str(enc(data.getProperty(p + "how_to")))).append(",\"content_id\":").append(data.getProperty(p + "content_id")).append('}');
		}
		return sb.append("],").append(userItems(req.get("uid"))).append('}').toString();
	}

	private static String itemUse(Map<String, String> req)
	{
		String uid = req == null ? "" : req.getOrDefault("uid", "");
		int itemId = req == null ? -1 : toInt(req.get("item_id"));
		String contentId = data.getProperty("item." + itemId + ".content_id");
		if(uid.isEmpty() || contentId == null || !contentId.equals(req.get("content_id")) || req.getOrDefault("trans_code", "").isEmpty())
			return error("アイテム使用", "リクエストが正しくありません。");
		Map<Integer, Integer> own = userCounts(uid);
		synchronized(own)
		{
			int num = own.getOrDefault(itemId, 0);
			if(num <= 0)
				return error("アイテム使用", data.getProperty("item." + itemId + ".name") + "を持っていません。");
			own.put(itemId, num - 1);
		}
		return "{\"ret\":1," + userItems(uid) + "}";
	}

	private static String appCatalog(String base)
	{
		StringBuilder sb = new StringBuilder("{\"ret\":1,\"apps\":[");
		for(String name : list("apps"))
		{
			String[] f = data.getProperty("app." + name).split("\\|");
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"name\":").append(str(enc(f[0])))
				.append(",\"package\":").append(str(enc(f[1]))).append(",\"class\":").append(str(enc(f[2])))
				.append(",\"url\":").append(str(enc(f[3])))
				.append(",\"thumbnail\":").append(str(enc(base + "/appimage/" + name + "_thumb.png")))
				.append(",\"image\":").append(str(enc(base + "/appimage/" + name + ".png"))).append('}');
		}
		return sb.append("]}").toString();
	}

	private static String prizeEntry(Map<String, String> req)
	{
		String name = req == null ? "" : req.getOrDefault("name", "").trim();
		String mail = req == null ? "" : req.getOrDefault("mail", "").trim();
		if(name.isEmpty())
			return error("応募", "名前を入力してください。");
		if(mail.isEmpty())
			return error("応募", "メールアドレスを入力してください。");
		List<String> entries = prizeEntries.computeIfAbsent(req.getOrDefault("uid", ""), k -> new ArrayList<>());
		synchronized(entries)
		{
			entries.add(name + " <" + mail + ">");
			return "{\"ret\":1,\"title\":" + str(enc("応募")) + ",\"message\":" + str(enc(name + "さんの応募を受け付けました。(" + entries.size() + "件目)")) + "}";
		}
	}

	private static boolean appImage(HttpExchange ex, String file) throws Exception
	{
		boolean thumb = file.endsWith("_thumb");
		String name = thumb ? file.substring(0, file.length() - 6) : file;
		String app = data.getProperty("app." + name);
		if(app == null || !list("apps").contains(name))
			return false;
		int size = thumb ? 96 : 320;
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Integer.parseInt(app.split("\\|")[4], 16)));
		g.fillRect(0, 0, size, size);
		try
		{
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size / 6));
			g.drawString(name, (size - g.getFontMetrics().stringWidth(name)) / 2, size / 2 + size / 12);
		}
		catch(Throwable t)
		{
			// no fonts on this machine: the plain square is the placeholder
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
		return true;
	}

	private static void sendPage(HttpExchange ex, String page, String query) throws Exception
	{
		String uid = "";
		for(String kv : query == null ? new String[0] : query.split("&"))
			if(kv.startsWith("uid="))
				uid = URLDecoder.decode(kv.substring(4), StandardCharsets.UTF_8);
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page + "</title></head><body><h1>" + page
			+ " page</h1><p>Web API stand-in: the " + page + " page.</p>" + ("site".equals(page) ? "<p>uid: " + esc(uid) + "</p>" : "") + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers ----

	private static Map<Integer, Integer> userCounts(String uid)
	{
		return counts.computeIfAbsent(uid, u -> {
			Map<Integer, Integer> m = new HashMap<>();
			for(String id : list("items"))
				m.put(Integer.parseInt(id), Integer.parseInt(data.getProperty("item." + id + ".initial." + u, data.getProperty("item." + id + ".initial", "0"))));
			return m;
		});
	}

	private static String userItems(String uid)
	{
		Map<Integer, Integer> own = userCounts(uid);
		StringBuilder sb = new StringBuilder("\"user_item\":[");
		synchronized(own)
		{
			for(String id : list("items"))
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"item_id\":").append(id).append(",\"num\":").append(own.get(Integer.parseInt(id))).append('}');
		}
		return sb.append(']').toString();
	}

	private static List<String> list(String key)
	{
		List<String> l = new ArrayList<>();
		for(String s : data.getProperty(key, "").split(","))
			if(!s.trim().isEmpty())
				l.add(s.trim());
		return l;
	}

	private static String error(String title, String message)
	{
		return "{\"ret\":0,\"title\":" + str(enc(title)) + ",\"message\":" + str(enc(message)) + "}";
	}

	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))");

	/** The form field "json" as a map of its top-level string and number values; null when absent or not a JSON object. */
	static Map<String, String> parseRequest(String body)
	{
		for(String kv : body.split("&"))
		{
			if(!kv.startsWith("json="))
				continue;
			String json = URLDecoder.decode(kv.substring(5), StandardCharsets.UTF_8).trim();
			if(!json.startsWith("{") || !json.endsWith("}"))
				return null;
			Map<String, String> m = new HashMap<>();
			Matcher mt = FIELD.matcher(json);
			while(mt.find())
				m.put(mt.group(1), mt.group(2) != null ? unescape(mt.group(2)) : mt.group(3));
			return m;
		}
		return null;
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c != '\\' || i + 1 >= s.length())
			{
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch(n)
			{
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'u': sb.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(n);
			}
		}
		return sb.toString();
	}

	private static int toInt(String s)
	{
		try { return Integer.parseInt(s); } catch(Exception e) { return -1; }
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** A JSON string literal (the URL-encoded values need no escapes, but the quote and backslash are escaped anyway). */
	private static String str(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendJson(HttpExchange ex, String json) throws Exception
	{
		send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws Exception
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try(OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}
}
