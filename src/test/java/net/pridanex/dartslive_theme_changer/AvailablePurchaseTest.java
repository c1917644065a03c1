package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvailablePurchaseTest {
	static final String CARD = "1234567890123456";
	SiteServer site;
	Dartslive_theme_changerActivity main;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		site = Device.startSite();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Common.SetContext(app);
		Common.SetSettings("0\n1\n0");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsBootRenewal", false).commit();
		Device.addCard("Card A", site.cardNo(CARD), site.pass(CARD));
		DBHelper db = DBHelper.getInstance();
		db.open();
		// Kept from an earlier visit: a theme whose sale has ended and one the theme server is asked about.
		String[][] kept = { { "終売", "9a9a9a9a", "00005001", "P9001" }, { "桜の木", "5c8e2d4a", "00001003", "P1003" } };
		for (String[] k : kept) {
			ContentValues row = new ContentValues();
			row.put("card_id", 1);
			row.put("name", k[0]);
			row.put("name_half", k[0]);
			row.put("type", 0);
			row.put("image_id_key1", Long.parseLong(k[1], 16));
			row.put("image_id_key2", Long.parseLong(k[2], 16));
			row.put("image_file", k[1] + k[2] + ".jpg");
			row.put("purchase_id", k[3]);
			row.put("price", 0);
			db.insert("available_purchase", null, row);
		}
		db.close();
		main = (Dartslive_theme_changerActivity) Device.launch();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	static Map<String, ThemeInfo> shown(Activity a) {
		GridView grid = (GridView) a.findViewById(R.id.gridView_ThemeList);
		Map<String, ThemeInfo> map = new HashMap<String, ThemeInfo>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ThemeInfo info = (ThemeInfo) grid.getAdapter().getItem(i);
			map.put(info.getTitle(), info);
		}
		return map;
	}

	@Test
	public void listsBuyableAndPlayersThemesAndBuysOneThroughTheConfirmPage() throws Exception {
		main.onMenuItemClick(R.id.menu_available_purchase);
		Activity list = Device.follow(main);
		TextView num = (TextView) list.findViewById(R.id.textView_num);
		File dir = list.getFilesDir();
		assertTrue(Device.settle(() -> num.getText().toString().equals("5") && !site.reports().isEmpty()
				&& list.findViewById(R.id.progressBar_Refresh).getVisibility() != View.VISIBLE
				&& dir.listFiles((d, n) -> n.endsWith(".jpg") && new File(d, n).length() > 0).length == 5
				&& shown(list).get("ネオンブル").getType() == ThemeType.Movie, 10000));

		Map<String, ThemeInfo> themes = shown(list);
		assertFalse(themes.containsKey("終売"));
		assertTrue(site.requests().contains("www.theme-server.example/sale_end"));
		assertTrue(site.requests().contains("www.theme-server.example/inquiry_type {image_id=5c8e2d4a00001003\n, v=2500}"));
		// Buy page (premium prices turned back to list prices), an opponent's current theme (no price) and favourites.
		assertEquals(100, themes.get("夕焼けダーツ").getPrice());
		assertEquals(ThemeType.Picture, themes.get("夕焼けダーツ").getType());
		assertEquals(200, themes.get("ネオンブル").getPrice());
		assertEquals(150, themes.get("桜の木").getPrice());
		assertEquals(-1, themes.get("星空").getPrice());
		assertEquals(100, themes.get("波").getPrice());
		assertEquals("300", ((TextView) list.findViewById(R.id.textView_AvailableCoins)).getText().toString());
		assertEquals("(50)", ((TextView) list.findViewById(R.id.textView_CoinsThisMonth)).getText().toString());
		assertTrue(site.reports().stream().anyMatch(r -> r[0].equals("星空")
				&& r[1].equals("5c8e2d4a000010047a9b3c2d00001004") && r[2].equals("-1")));
		assertTrue(site.reports().stream().anyMatch(r -> r[0].equals("桜の木") && r[2].equals("150")));
		Device.screenshot(list, new File("target/available-purchase.png"));

		// Tap a theme; the preview's basket opens the site's purchase page in the browser.
		GridView grid = (GridView) list.findViewById(R.id.gridView_ThemeList);
		int pos = 0;
		while (!((ThemeInfo) grid.getAdapter().getItem(pos)).getTitle().equals("桜の木")) pos++;
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		Dialog preview = ShadowDialog.getLatestDialog();
		preview.findViewById(R.id.imageView_PurchaseBasket).performClick();
		Intent browser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser: a fresh session that follows the login redirect to the confirm page.
		httpManager session = new httpManager();
		String page = session.doGet(browser.getDataString(), true);
		assertNotNull(page);
		assertEquals("桜の木", site.currentThemeName(CARD));
		assertEquals(300 - 120, site.coins(CARD));

		// Back from the browser while the site is slow to show the card's themes: the screen does not wait.
		site.hold("/t/theme/mine.jsp");
		shadowOf(list).receiveResult(browser, Activity.RESULT_CANCELED, null);
		site.release();
		assertTrue(Device.settle(() -> !shown(list).containsKey("桜の木") && num.getText().toString().equals("4"), 10000));
		assertEquals("180", ((TextView) list.findViewById(R.id.textView_AvailableCoins)).getText().toString());

		// A second purchase, in the same browser session; the coin page fails afterwards.
		pos = 0;
		while (!((ThemeInfo) grid.getAdapter().getItem(pos)).getTitle().equals("夕焼けダーツ")) pos++;
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		ShadowDialog.getLatestDialog().findViewById(R.id.imageView_PurchaseBasket).performClick();
		browser = shadowOf(list).getNextStartedActivity();
		assertNotNull(session.doGet(browser.getDataString(), false));
		assertEquals("夕焼けダーツ", site.currentThemeName(CARD));
		site.fail("/t/theme/buy.jsp");
		shadowOf(list).receiveResult(browser, Activity.RESULT_CANCELED, null);
		assertTrue(Device.settle(() -> !shown(list).containsKey("夕焼けダーツ") && num.getText().toString().equals("3"), 10000));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void shopStoresTheThemesItFetchesWhileOneIsBought() throws Exception {
		// Cached on an earlier visit: the first of the site's two shop themes. The second is fetched, its page slowly.
		DBHelper db = DBHelper.getInstance();
		db.open();
		ContentValues row = new ContentValues();
		row.put("card_id", main.getCurrentCard());
		row.put("name", "ショップの月");
		row.put("type", 9);
		row.put("filename", "6d1f3b5a00003001.jpg");
		row.put("theme_id", "7c2e4f6a00003001");
		row.put("image_id_key1", 0x6d1f3b5aL);
		row.put("image_id_key2", 0x3001L);
		row.put("price", 300);
		db.insert("shop_theme", null, row);
		db.close();
		site.hold("/t/theme/purchase.jsp");
		// No row of the main menu opens the shop screen; it is started here as the system would.
		Activity shop = Robolectric.buildActivity(ThemeShopActivity.class).setup().get();
		assertTrue(Device.settle(() -> site.requests().stream().anyMatch(r -> r.startsWith("card.dartslive.com/t/theme/purchase.jsp"))
				&& ((TextView) shop.findViewById(R.id.textView_CardName)).getText().toString().equals("[ダーツ太郎]"), 10000));

		GridView grid = (GridView) shop.findViewById(R.id.gridView_ThemeList);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		try {
			Device.settle(() -> site.points(CARD) == 2500 - 300, 10000);
		} catch (NullPointerException e) {
			// Robolectric's text toasts have no view, in which the shop centres its "bought" message.
		}
		assertEquals(2500 - 300, site.points(CARD));
		site.release();
		assertTrue(Device.settle(() -> shop.findViewById(R.id.progressBar_Refresh).getVisibility() != View.VISIBLE, 10000));
		assertEquals("ショップの星", CardTest.stored("shop_theme", "group_concat(name)", "1"));
		assertEquals("2", CardTest.stored("card_data", "readed_shop_theme_id", "1"));
	}
}
