// Stands in for the card web site the app scrapes (the host the code hard-codes for top.jsp) and for the theme
// server it calls (www.theme-server.example and the other names the code gives it). Test and start code only, plain JDK.
// State lives in memory, seeded from seed.txt beside this file; every image is placeholder.jpg.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SiteServer implements HttpHandler {
	static final String CARD = "http://card.dartslive.com";
	static final File DIR = new File("stubs/site/site");
	static final int PAGE_SIZE = 5;
	static final int POWERUP_POINTS = 100;
	/** Type labels by ThemeType int, as ThemeType.stringValueOf parses them. */
	static final String[] TYPES = { "", "Welcome", "Picture", "TouchLive", "Movie", "キャンペーン", "スペシャル",
			"プレイヤー", "リッチベーシック", "ショップ", "App", "App(CP)", "Movie(CP)", "Picture(CP)" };

	static class Theme {
		int seq, type;
		String imageId, name, date, from;
		boolean copy, powered;
		String id() { return imageId.substring(16); }
	}

	static class Card {
		String id, pin, name, status, cardNo, pass;
		int points, coins, coinsMonth;
		boolean premium, chanceDone, oracleDone;
		List<Theme> themes = new ArrayList<>();
		Theme current;
		Theme theme(String themeId) {
			for (Theme t : themes) if (t.id().equals(themeId)) return t;
			return null;
		}
		Theme add(String imageId, String name, int type, String from) {
			Theme t = new Theme();
			t.seq = themes.isEmpty() ? 1 : themes.get(themes.size() - 1).seq + 1;
			t.imageId = imageId;
			t.name = name;
			t.type = type;
			t.from = from;
			t.date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
			themes.add(t);
			return t;
		}
	}

	static class Item { String purchaseId, name, imageId, place; int type, price; }
	static class Player { String userId, name, current; List<String> favourites, lists; }
	static class Catalog { String key, name, shopId; int no, type, revision; }
	static class Shop { int shopId, type, price; String name, imageId; }
	static class Session { Card card; String key; }

	final Map<String, Card> cards = new LinkedHashMap<>();
	final Map<String, Item> items = new LinkedHashMap<>();
	final List<Player> players = new ArrayList<>();
	final List<Catalog> catalog = new ArrayList<>();
	final List<Shop> shops = new ArrayList<>();
	final List<Theme> chances = new ArrayList<>();
	final List<String> saleEnd = new ArrayList<>();
	final List<String[]> reports = new ArrayList<>();
	final Map<String, Integer> reportedCoins = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final List<String> requests = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	final byte[] jpeg;
	int revision;
	boolean maintenance;
	String held, failing;
	HttpServer server;
	ExecutorService executor;

	SiteServer() throws IOException {
		jpeg = Files.readAllBytes(new File(DIR, "placeholder.jpg").toPath());
		Map<String, Integer> currentSeq = new HashMap<>();
		for (String line : Files.readAllLines(new File(DIR, "seed.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) if (f[i].equals("-")) f[i] = null;
			switch (f[0]) {
			case "card": {
				Card c = new Card();
				c.id = f[1]; c.pin = f[2]; c.name = f[3];
				c.points = Integer.parseInt(f[4]); c.coins = Integer.parseInt(f[5]); c.coinsMonth = Integer.parseInt(f[6]);
				c.premium = f[7].equals("1"); c.status = f[8];
				c.cardNo = String.valueOf(Long.parseLong(hash("no" + c.id).substring(0, 8), 16));
				c.pass = hash("pw" + c.id + c.pin).substring(0, 32);
				if (f[9] != null) currentSeq.put(c.id, Integer.parseInt(f[9]));
				cards.put(c.id, c);
				break;
			}
			case "own": {
				Theme t = new Theme();
				t.seq = Integer.parseInt(f[2]); t.imageId = f[3]; t.name = f[4]; t.date = f[5]; t.from = f[6];
				t.type = Integer.parseInt(f[7]); t.copy = f[8].equals("1");
				cards.get(f[1]).themes.add(t);
				break;
			}
			case "buy": {
				Item it = new Item();
				it.purchaseId = f[1]; it.name = f[2]; it.imageId = f[3]; it.type = Integer.parseInt(f[4]);
				it.price = Integer.parseInt(f[5]); it.place = f[6];
				items.put(it.purchaseId, it);
				break;
			}
			case "player": {
				Player p = new Player();
				p.userId = f[1]; p.name = f[2]; p.current = f[3];
				p.favourites = Arrays.asList(f[4].split(",")); p.lists = Arrays.asList(f[5].split(","));
				players.add(p);
				break;
			}
			case "catalog":
				addCatalogTheme(f[1], Integer.parseInt(f[2]), f[3], Integer.parseInt(f[4]), f[5]);
				break;
			case "shop": {
				Shop s = new Shop();
				s.shopId = Integer.parseInt(f[1]); s.name = f[2]; s.type = Integer.parseInt(f[3]);
				s.imageId = f[4]; s.price = Integer.parseInt(f[5]);
				shops.add(s);
				break;
			}
			case "chance": {
				Theme t = new Theme();
				t.imageId = f[1]; t.name = f[2]; t.type = Integer.parseInt(f[3]);
				chances.add(t);
				break;
			}
			case "saleend":
				saleEnd.add(f[1]);
				break;
			}
		}
		for (Map.Entry<String, Integer> e : currentSeq.entrySet())
			for (Theme t : cards.get(e.getKey()).themes) if (t.seq == e.getValue()) cards.get(e.getKey()).current = t;
	}

	// ---- API for tests and the start ----

	/** Starts a server with the seed's state on an ephemeral port of 127.0.0.1 (run from the project root). */
	public static SiteServer start() throws IOException {
		SiteServer s = new SiteServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.server.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Makes every http:// request of this JVM go to this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.clearProperty("http.nonProxyHosts");
	}

	/** The cardNo token (the i= of top.jsp) the site gives a card. */
	public synchronized String cardNo(String cardId) { return cards.get(cardId).cardNo; }

	/** The pass token (the n= of top.jsp) the site gives a card. */
	public synchronized String pass(String cardId) { return cards.get(cardId).pass; }

	/** Id (16 hex, as used with URL_ThemeChange) of the card's current theme, null if none. */
	public synchronized String currentThemeId(String cardId) {
		Card c = cards.get(cardId);
		return c.current == null ? null : c.current.id();
	}

	public synchronized String currentThemeName(String cardId) {
		Card c = cards.get(cardId);
		return c.current == null ? null : c.current.name;
	}

	public synchronized int coins(String cardId) { return cards.get(cardId).coins; }

	public synchronized int points(String cardId) { return cards.get(cardId).points; }

	/** What URL_SendThemePurchaseAPI was sent, in order: one {title, image_id, coin} per entry. */
	public synchronized List<String[]> reports() { return new ArrayList<>(reports); }

	/** Every request so far, in order: "host/path" and, if it had any, " " + its parameters sorted by name. */
	public synchronized List<String> requests() { return new ArrayList<>(requests); }

	/** Adds a theme to the theme server's catalog under the next revision (shopId may be null). */
	public synchronized void addCatalogTheme(String key, int themeNo, String name, int type, String shopId) {
		Catalog t = new Catalog();
		t.key = key; t.no = themeNo; t.name = name; t.type = type; t.shopId = shopId;
		t.revision = ++revision;
		catalog.add(t);
	}

	/** Takes a theme (id as used with URL_ThemeChange) off a card, as when a trial theme runs out. */
	public synchronized void removeTheme(String cardId, String themeId) {
		Card c = cards.get(cardId);
		c.themes.remove(c.theme(themeId));
	}

	/** In maintenance every card-site request answers the maintenance page. */
	public synchronized void setMaintenance(boolean on) { maintenance = on; }

	/** Requests for this path get no answer until release(), as from a slow site. */
	public synchronized void hold(String path) { held = path; }

	public synchronized void release() { held = null; notifyAll(); }

	/** Requests for this path answer 500. */
	public synchronized void fail(String path) { failing = path; }

	// ---- HTTP ----

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) host = ex.getRequestURI().getHost();
			host = host.replaceFirst(":.*", "");
			Map<String, String> p = new HashMap<>();
			params(ex.getRequestURI().getRawQuery(), p);
			params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String path = ex.getRequestURI().getPath();
			requests.add(host + path + (p.isEmpty() ? "" : " " + new java.util.TreeMap<>(p)));
			while (path.equals(held)) wait();
			if (path.equals(failing)) {
				send(ex, 500, "text/plain; charset=UTF-8", new byte[0]);
				return;
			}
			if (path.endsWith(".jpg")) {
				send(ex, 200, "image/jpeg", jpeg);
			} else if (host.equals("card.dartslive.com")) {
				cardSite(ex, path, p);
			} else if (host.equals("www.theme-server.example") || host.equals("theme-server.example") || host.equals("www.theme-host.example")) {
				send(ex, 200, "text/plain; charset=UTF-8", themeServer(path, p).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
			}
		} catch (InterruptedException e) {
			// stopped while a request was held
		} finally {
			ex.close();
		}
	}

	void cardSite(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		Session s = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) for (String c : cookie.split(";\\s*")) if (c.startsWith("SID=")) s = sessions.get(c.substring(4));
		if (s == null) {
			String sid = token();
			s = new Session();
			sessions.put(sid, s);
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
		}
		if (maintenance) {
			page(ex, "<p>ただいまサーバメンテナンス中です。しばらくお待ちください。</p>");
			return;
		}
		switch (path) {
		case "/t/login.jsp": {
			Card c = cards.get(p.get("i"));
			if (c == null) {
				page(ex, "<!-- (カードIDが正しくない) -->\n<p>カードIDが間違っています｡</p>");
			} else if (c.status.equals("unregistered")) {
				page(ex, "<p>このカードは未登録カードです｡</p>");
			} else if (!c.pin.equals(p.get("p"))) {
				page(ex, "<!-- (ID,PASS間違い) -->\n<p>カードIDか暗証番号が間違っています｡</p>");
			} else {
				login(s, c);
				redirect(ex, CARD + "/t/top.jsp?i=" + c.cardNo + "&n=" + c.pass);
			}
			return;
		}
		case "/t/top.jsp":
		case "/t/theme/menu.jsp":
		case "/t/auth.jsp": {
			Card c = null;
			for (Card k : cards.values()) if (k.cardNo.equals(p.get("i")) && k.pass.equals(p.get("n"))) c = k;
			if (c == null) {
				errorPage(ex);
				return;
			}
			login(s, c);
			if (path.equals("/t/auth.jsp")) {
				redirect(ex, p.get("url"));
				return;
			}
			break;
		}
		}
		Card c = s.card;
		if (c == null) {
			errorPage(ex);
			return;
		}
		if (c.status.equals("expired")) {
			page(ex, cardName(c) + "<p>ご利用期間が終了しました。<a href=/t/term.jsp>ご利用期間を購入</a></p>");
			return;
		}
		switch (path) {
		case "/t/top.jsp":
			page(ex, cardName(c) + "<ul><li><a href=/t/theme/menu.jsp>テーマ</a></li></ul>");
			break;
		case "/t/theme/menu.jsp":
			page(ex, cardName(c) + "<p>現在のポイント <span id=now_point>" + c.points + "</span>P</p>");
			break;
		case "/t/theme/mine.jsp": {
			int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
			StringBuilder b = new StringBuilder(nowTheme(c));
			b.append("<form action=/t/theme/change.jsp><input type=hidden name=dl_sec_key value=").append(s.key).append("></form>\n");
			b.append("<ul id=theme_list>\n");
			List<Theme> list = new ArrayList<>(c.themes);
			list.sort((a, z) -> z.seq - a.seq);
			for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < page * PAGE_SIZE && i < list.size(); i++) {
				Theme t = list.get(i);
				b.append("<li class=theme>\n<span class=seq>").append(t.seq).append("</span>\n")
						.append("<span class=id>").append(t.id()).append("</span>\n")
						.append("<img class=thumb src=/t/theme/image/").append(t.imageId).append(".jpg>\n")
						.append("<span class=name>").append(esc(t.name)).append("</span>\n")
						.append("<span class=date>").append(t.date).append("</span>\n");
				if (t.from != null) b.append("<span class=from>").append(esc(t.from)).append("</span>\n");
				b.append("<span class=type>").append(TYPES[t.type]).append("</span>\n");
				if (t.copy) b.append("<span class=copy>コピー可</span>\n");
				b.append("</li>\n");
			}
			b.append("</ul>");
			page(ex, b.toString());
			break;
		}
		case "/t/theme/change.jsp": {
			Theme t = c.theme(p.get("id"));
			if (t == null || (p.containsKey("dl_sec_key") && !p.get("dl_sec_key").equals(s.key))) {
				page(ex, "<p>テーマを変更できませんでした。</p>");
			} else {
				c.current = t;
				page(ex, "<p>テーマを変更しました。</p>\n" + nowTheme(c));
			}
			break;
		}
		case "/t/theme/powerup.jsp":
			if (c.current.powered) {
				page(ex, "<p>" + esc(c.current.name) + " ★ON</p>");
			} else if (c.points < POWERUP_POINTS) {
				page(ex, "<p>ポイントが足りません!</p>");
			} else {
				c.points -= POWERUP_POINTS;
				c.current.powered = true;
				page(ex, "<p>テーマをパワーアップしました!</p>\n<p>" + esc(c.current.name) + " ★ON</p>");
			}
			break;
		case "/t/theme/purchase.jsp":
		case "/t/theme/purchased.jsp": {
			Shop shop = null;
			for (Shop k : shops) if (k.imageId.substring(16).equals(p.get("id"))) shop = k;
			if (shop == null) {
				page(ex, "<p>そのテーマは見つかりません。</p>");
			} else if (path.equals("/t/theme/purchase.jsp")) {
				page(ex, "<p>" + esc(shop.name) + " " + shop.price + "P</p>\n<img src=img/" + shop.imageId.substring(0, 16) + ".jpg>");
			} else if (c.theme(shop.imageId.substring(16)) != null) {
				page(ex, "<p>そのテーマは既に持っています!</p>");
			} else if (c.points < shop.price) {
				page(ex, "<p>ポイントが足りません!</p>");
			} else {
				c.points -= shop.price;
				c.add(shop.imageId, shop.name, shop.type, null);
				page(ex, "<p>テーマを購入しました!</p>\n<p>現在のポイント:" + c.points + "P</p>");
			}
			break;
		}
		case "/t/theme/chance.jsp": {
			if (c.chanceDone) {
				page(ex, "<p class=already>本日は既にチャレンジ済みです。</p>");
				break;
			}
			c.chanceDone = true;
			Theme won = null;
			for (Theme t : chances) if (won == null && c.theme(t.imageId.substring(16)) == null) won = t;
			StringBuilder b = new StringBuilder();
			if (won == null) {
				b.append("<p class=message>残念!<br />今回ははずれです。</p>\n");
			} else {
				c.add(won.imageId, won.name, won.type, null);
				b.append("<p class=message>おめでとうございます!<br />プレミアムテーマが当たりました。</p>\n")
						.append("<p class=new_theme>NEW</p>\n")
						.append("<img class=theme_image src=/t/theme/image/").append(won.imageId).append(".jpg>\n")
						.append("<p class=theme_type>").append(TYPES[won.type]).append("</p>\n")
						.append("<p class=theme_name>").append(esc(won.name)).append("</p>\n");
			}
			b.append("<p class=footer>チャレンジは1日1回です。</p>\n<p class=footer>また明日<br />チャレンジしてください。</p>");
			page(ex, b.toString());
			break;
		}
		case "/t/theme/oracle.jsp": {
			if (c.oracleDone) {
				page(ex, "<p class=oracle_already>本日は既にお告げを受けています。</p>");
				break;
			}
			c.oracleDone = true;
			StringBuilder b = new StringBuilder("<p class=comment>今日のお告げ</p>\n<div class=oracle_score>\n");
			int round = 0;
			for (int i = 0; i < 3; i++) {
				int n = 1 + random.nextInt(20), mark = random.nextInt(3);
				round += n * (mark + 1);
				b.append("<span class=throw>").append("SDT".charAt(mark)).append(n).append("</span>\n");
			}
			page(ex, b.append("<span class=round>").append(round).append("</span>\n</div>\n")
					.append("<p class=comment>今日は<b>").append(round >= 100 ? "トン" : "シングル").append("</b>が狙い目です。</p>").toString());
			break;
		}
		case "/t/theme/buy.jsp": {
			StringBuilder b = new StringBuilder("<p>コイン <span id=coins>" + c.coins + "</span> (今月 <span id=coins_month>" + c.coinsMonth + "</span>)</p>\n");
			if (c.premium) b.append("<p class=premium_discount>プレミアム会員割引</p>\n");
			for (Item it : items.values())
				if (it.place != null && c.theme(it.imageId.substring(16)) == null)
					b.append(item("theme_buy_" + it.place, it, price(c, it)));
			page(ex, b.toString());
			break;
		}
		case "/t/theme/buy_confirm.jsp": {
			Item it = items.get(p.get("id"));
			if (it == null) {
				page(ex, "<p>そのテーマは購入できません。</p>");
			} else if (c.theme(it.imageId.substring(16)) != null) {
				page(ex, "<p>そのテーマは既に持っています。</p>");
			} else if (c.coins < price(c, it)) {
				page(ex, "<p>コインが足りません。</p>");
			} else {
				c.coins -= price(c, it);
				c.current = c.add(it.imageId, it.name, it.type, null);
				page(ex, "<p>テーマを購入しました。</p>\n" + nowTheme(c));
			}
			break;
		}
		case "/t/opponent/list.jsp": {
			StringBuilder b = new StringBuilder();
			for (Player pl : players)
				if (pl.lists.contains("opponent"))
					b.append("<div class=opponent>\n<span class=user_id>").append(pl.userId).append("</span>\n<span class=user_name>")
							.append(esc(pl.name)).append("</span>\n</div>\n");
			page(ex, b.toString());
			break;
		}
		case "/t/opponent/profile.jsp":
		case "/t/opponent/favorite.jsp": {
			StringBuilder b = new StringBuilder();
			for (Player pl : players) {
				if (!pl.userId.equals(p.get("u"))) continue;
				b.append("<h2>").append(esc(pl.name)).append("</h2>\n");
				if (path.endsWith("profile.jsp")) {
					Item it = items.get(pl.current);
					b.append("<div class=opponent_theme>\n<span class=purchase_id>").append(it.purchaseId).append("</span>\n")
							.append("<img class=thumb src=/t/theme/image/").append(it.imageId).append(".jpg>\n")
							.append("<span class=theme_name>").append(esc(it.name)).append("</span>\n</div>\n");
				} else {
					for (String id : pl.favourites) b.append(item("theme_buy_list", items.get(id), items.get(id).price));
				}
			}
			page(ex, b.toString());
			break;
		}
		case "/t/imadoko/list.jsp":
		case "/t/imadoko/group.jsp": {
			StringBuilder b = new StringBuilder();
			String list = path.endsWith("list.jsp") ? "imadoko" : "group";
			if ("0".equals(p.get("n")))
				for (Player pl : players)
					if (pl.lists.contains(list))
						b.append("<div class=player>\n<span class=user_id>").append(pl.userId).append("</span>\n<span class=user_name>")
								.append(esc(pl.name)).append("</span>\n</div>\n");
			page(ex, b.length() == 0 ? "<p>プレイヤーがいません。</p>" : b.toString());
			break;
		}
		default:
			errorPage(ex);
		}
	}

	String themeServer(String path, Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		switch (path) {
		case "/theme_no":
		case "/theme_no_shop":
			for (Catalog t : catalog)
				if (t.key.equals(p.get("imageID")) && t.no > 0) {
					b.append(t.no);
					if (path.equals("/theme_no_shop") && t.shopId != null) b.append(',').append(t.shopId);
				}
			break;
		case "/catalog": {
			int from = Integer.parseInt(p.get("revision"));
			b.append(revision);
			for (Catalog t : catalog)
				if (t.revision > from)
					b.append('\n').append(t.revision).append('\t').append(t.no).append('\t').append(t.name).append('\t')
							.append(t.type).append('\t').append(t.key);
			break;
		}
		case "/shop_list": {
			int from = Integer.parseInt(p.get("startID"));
			for (Shop s : shops)
				if (s.shopId > from)
					b.append(b.length() == 0 ? "" : "\n").append(s.shopId).append('\t').append(s.name).append('\t').append(s.type)
							.append('\t').append(s.imageId.substring(16)).append('\t').append(s.imageId, 0, 16).append('\t').append(s.price);
			break;
		}
		case "/sale_end":
			b.append(saleEnd.isEmpty() ? "0000000000000000" : String.join("\n", saleEnd));
			break;
		case "/inquiry_type":
			for (String id : p.get("image_id").split("\n")) {
				if (id.length() < 16) continue;
				String key = id.substring(0, 16);
				if (catalogType(key) > 0 || reportedCoins.containsKey(key))
					b.append(b.length() == 0 ? "" : "\n").append(id).append('\t').append(catalogType(key)).append('\t')
							.append(reportedCoins.getOrDefault(key, -1));
			}
			break;
		case "/send_purchase": {
			String[] titles = p.get("title").split("\n"), ids = p.get("image_id").split("\n"), coins = p.get("coin").split("\n");
			for (int i = 0; i < ids.length; i++) {
				reports.add(new String[] { titles[i], ids[i], coins[i] });
				String key = ids[i].substring(0, 16);
				if (Integer.parseInt(coins[i]) > 0) reportedCoins.put(key, Integer.parseInt(coins[i]));
				b.append(i == 0 ? "" : "\n").append(ids[i]).append('\t').append(catalogType(key)).append('\t')
						.append(reportedCoins.getOrDefault(key, -1));
			}
			break;
		}
		}
		return b.toString();
	}

	// ---- helpers ----

	void login(Session s, Card c) {
		s.card = c;
		s.key = token();
	}

	int catalogType(String key) {
		for (Catalog t : catalog) if (t.key.equals(key)) return t.type;
		return 0;
	}

	/** Buy page price: premium cards see 20% off. */
	static int price(Card c, Item it) { return c.premium ? it.price * 8 / 10 : it.price; }

	static String item(String cls, Item it, int price) {
		return "<div class=" + cls + ">\n<span class=purchase_id>" + it.purchaseId + "</span>\n<img class=thumb src=/t/theme/image/"
				+ it.imageId + ".jpg>\n<span class=name>" + esc(it.name) + "</span>\n<span class=type>" + TYPES[it.type]
				+ "</span>\n<span class=price>" + price + "</span>\n</div>\n";
	}

	static String cardName(Card c) { return "<div id=card_name>" + esc(c.name) + "</div>\n"; }

	static String nowTheme(Card c) {
		if (c.current == null) return "";
		return "<div id=now_theme>\n<img id=now_theme_image src=/t/theme/image/" + c.current.imageId + ".jpg>\n<span id=now_theme_name>"
				+ esc(c.current.name) + "</span>\n</div>\n";
	}

	static void page(HttpExchange ex, String body) throws IOException {
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>CARD</title></head>\n<body>\n" + body + "\n</body></html>\n";
		send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static void errorPage(HttpExchange ex) throws IOException {
		page(ex, "<h1>ERROR PAGE</h1>\n<p>もう一度ログインしてください。</p>");
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	static void params(String raw, Map<String, String> into) {
		if (raw == null) return;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
			into.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	String token() {
		byte[] b = new byte[8];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static String hash(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
			return h.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
