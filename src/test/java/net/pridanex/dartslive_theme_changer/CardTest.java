/*
 * Robolectric tests that drive the launcher activity through card registration, theme refresh,
 * card switching and the error paths, each test starting from Device.resetApp and a new SiteServer
 * that is stopped afterwards. The static helpers chain into user flows: entry checks which screen
 * the activity asked for and follows it, send types an ID and PIN and taps Send, and finishInto
 * waits for that screen to finish and feeds its result back to the starter. grid, text, marked and
 * tabs read the main screen back, while stored and cards open the DBHelper singleton directly to
 * check what the app wrote, closing it after each read.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card registration, theme-list refresh and card switching, run from the launcher activity against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest {
	/**
	 * Sixteen-digit card IDs typed into the entry screen; the tests also pass them to site.cardNo,
	 * pass, points and currentThemeName to get the values each card should end up with.
	 */
	static final String TARO = "1234567890123456", HANAKO = "2345678901234567";
	/**
	 * Set in setUp and stopped in tearDown, so each test gets its own server object; tests use it
	 * to hold, fail or switch maintenance on for requests, and to read expected values.
	 */
	SiteServer site;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		site = Device.startSite();
	}

	@After
	public void tearDown() {
		// JUnit runs @After even when the test fails, so a failing test still stops its server.
		site.stop();
	}

	/** The card-entry screen the activity asked for, started as the system would, with its type checked. */
	static Activity entry(Activity from, int type) throws Exception {
		// Peeks rather than takes the intent, so it stays queued for Device.follow on the next
		// line.
		Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(InputCardInfoActivity.class.getName(), next.getComponent().getClassName());
		// -9 is only the fallback for a missing extra and matches none of the types 0, 1 and 2 the
		// tests pass, so a missing type fails here.
		assertEquals(type, next.getIntExtra("type", -9));
		return Device.follow(from);
	}

	/** Types the card ID and PIN as a user does and taps Send; false if Send is disabled. */
	static boolean send(Activity entry, String id, String pin) {
		EditText cardId = (EditText) entry.findViewById(R.id.editText_CardID);
		EditText pass = (EditText) entry.findViewById(R.id.editText_Password);
		cardId.setText(id);
		// The user taps the PIN field last; Robolectric keeps the activity's focus apart from the views'.
		pass.requestFocus();
		shadowOf(entry).setCurrentFocus(pass);
		pass.setText(pin);
		// Checked only after both fields are filled, so an empty ID or PIN returns false without
		// clicking; the empty-field test relies on that.
		if (!entry.findViewById(R.id.button_Send).isEnabled()) return false;
		// Unlike performClick, checkedPerformClick fails the test if the button cannot be clicked
		// in its current state.
		shadowOf((View) entry.findViewById(R.id.button_Send)).checkedPerformClick();
		return true;
	}

	/** Waits for the site's answer to show this message. */
	static boolean toast(Activity entry, int message) throws Exception {
		// Compares against the newest toast only, so a matching toast followed by any other one
		// does not count.
		return Device.settle(() -> entry.getString(message).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** Hands the entry screen's result back to the activity that started it, as the system does when it finishes. */
	static void finishInto(Activity from, Activity entry) throws Exception {
		// The entry screen sets its result before it finishes, so the result code and intent are
		// only read once it is finishing.
		assertTrue(Device.settle(entry::isFinishing, 10000));
		// Passing the entry's own intent lets Robolectric find the request code it was started
		// with, so onActivityResult of from sees the same request code as on a device.
		shadowOf(from).receiveResult(entry.getIntent(), shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
	}

	/**
	 * Keyed by title, so themes sharing a title collapse and size() counts distinct titles.
	 */
	static Map<String, ThemeInfo> grid(Activity main) {
		GridView grid = (GridView) main.findViewById(R.id.gridView_ThemeList);
		Map<String, ThemeInfo> themes = new HashMap<String, ThemeInfo>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ThemeInfo t = (ThemeInfo) grid.getAdapter().getItem(i);
			themes.put(t.getTitle(), t);
		}
		return themes;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int cards() {
		// The where clause "1" holds for every row, so this is the total number of stored cards,
		// parsed from the single returned column.
		return Integer.parseInt(stored("card_data", "count(*)", "1"));
	}

	/** One stored value. */
	static String stored(String table, String column, String where) {
		// Each read opens and closes the same singleton the app uses, so the next app call finds
		// it as it was.
		DBHelper db = DBHelper.getInstance();
		db.open();
		Cursor c = db.query(table, new String[] { column }, where, null, null, null, null);
		// null when no row matches, which fails any equality check against a real value.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	@Test
	public void registerFirstCardAfterWrongPinThenSecondFromSettings() throws Exception {
		Activity main = Device.launch();
		// Type 0 is the first-card entry the activity opens on its own when no card is stored.
		Activity entry = entry(main, 0);
		assertTrue(send(entry, TARO, "9999"));
		assertTrue(toast(entry, R.string.message_card_id_pass_incorrect));
		// A wrong PIN shows the error but leaves the screen open and writes no card row.
		assertFalse(entry.isFinishing());
		assertEquals(0, cards());

		// The site is slow to answer: the screen does not wait for it, and the card is stored once it comes.
		site.hold("/t/login.jsp");
		// Sent while the login request is held, so Send returns before the site answers; release
		// lets the stored answer through.
		assertTrue(send(entry, TARO, "1234"));
		site.release();
		finishInto(main, entry);
		// The first card's themes arrive on their own after registration; 7 is how many the site
		// returns for this card.
		assertTrue(Device.settle(() -> grid(main).size() == 7, 10000));
		assertEquals("[ダーツ太郎]", text(main, R.id.textView_CardName));
		int taro = ((Dartslive_theme_changerActivity) main).getCurrentCard();
		// The activity's current card and the "current_card" preference must agree, since a new
		// launch reads the preference.
		assertEquals(taro, PreferenceManager.getDefaultSharedPreferences(main).getInt("current_card", -1));
		Device.screenshot(main, new File("target/card-registered.png"));

		// Settings > card manager > new card (type 1); the result goes to Settings, Settings' to the main screen.
		main.findViewById(R.id.button_menu).performClick();
		((Dartslive_theme_changerActivity) main).onMenuItemClick(R.id.menu_setting);
		PreferenceActivity settings = (PreferenceActivity) Device.follow(main);
		ListView prefs = settings.getListView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			// Finds the card-manager row by comparing the adapter item with the preference object
			// itself, then clicks it as the list would.
			if (prefs.getAdapter().getItem(i) == settings.findPreference("OpenCardManager")) prefs.performItemClick(null, i, i);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.button_NewRegist).performClick();
		// Type 1 marks a new card added while one already exists, here started from Settings
		// rather than the main screen.
		entry = entry(settings, 1);
		assertTrue(send(entry, HANAKO, "2345"));
		finishInto(settings, entry);
		// The back key finishes Settings, whose result finishInto then hands to the main screen.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		finishInto(main, settings);
		// The grid now holds the second card's 2 themes, showing the new card became current.
		assertTrue(Device.settle(() -> grid(main).size() == 2, 10000));
		assertEquals("[Hanako]", text(main, R.id.textView_CardName));
		assertEquals(2, cards());
		int hanako = ((Dartslive_theme_changerActivity) main).getCurrentCard();
		assertTrue(hanako != taro);
		assertEquals(hanako, PreferenceManager.getDefaultSharedPreferences(main).getInt("current_card", -1));
		String where = "_id = " + hanako;
		// The stored card number and password are the site's forms for this card, not the typed ID
		// and PIN.
		assertEquals(site.cardNo(HANAKO), stored("card_data", "card_no", where));
		assertEquals(site.pass(HANAKO), stored("card_data", "password", where));
		assertEquals("Hanako", stored("card_data", "card_name", where));
	}

	static void bootRenewal(boolean on) {
		// commit writes synchronously, so the value is in place before the next launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("IsBootRenewal", on).commit();
	}

	@Test
	public void refreshReadsEveryPageIntoTheGridAndMarksTheCurrentTheme() throws Exception {
		bootRenewal(false);
		// addCard returns the new row's _id, used below to query this card's theme rows.
		int taro = Device.addCard("ダーツ太郎", site.cardNo(TARO), site.pass(TARO));
		Activity main = Device.launch();
		Device.settle(100);
		// With boot renewal off nothing is fetched at launch, so the grid starts empty and the
		// refresh below is the only load.
		assertEquals(0, grid(main).size());

		((Dartslive_theme_changerActivity) main).onMenuItemClick(R.id.menu_refresh);
		// Waits on both the grid and the points label, since they fill at different points of the
		// refresh.
		assertTrue(Device.settle(() -> grid(main).size() == 7 && text(main, R.id.textView_Point).length() > 0, 10000));
		Map<String, ThemeInfo> themes = grid(main);
		// Each row: title, ThemeType constant name, from text, and "1" if the theme can be copied.
		String[][] seed = { { "ようこそテーマ", "Welcome", "", "1" }, { "青い空", "Picture", "", "0" },
				{ "春のキャンペーン", "Campaign", "", "0" }, { "スペシャルナイト", "Special", "", "1" },
				{ "友達のテーマ", "Player", "Hanako", "1" }, { "リッチブルー", "RichBasic", "", "0" },
				{ "ショップ限定", "Shop", "ダーツバー一番", "0" } };
		for (String[] s : seed) {
			ThemeInfo t = themes.get(s[0]);
			// The title is passed as the message so a failure names the theme.
			assertEquals(s[0], ThemeType.valueOf(s[1]), t.getType());
			assertEquals(s[0], s[2], t.getFrom());
			assertEquals(s[0], s[3].equals("1"), t.IsCopyAvailable());
			// Every theme's image must be downloaded into the data directory with some content.
			assertTrue(s[0], new File(Utilities.GetDataDirectory(main) + t.getBitmapFileName()).length() > 0);
		}
		// The theme ID is the last 16 of the string's 32 characters, taken with substring(16).
		assertEquals("3f2a9c1e000000077d4b8e6a00000007".substring(16), themes.get("ショップ限定").getThemeID());
		assertEquals(7, themes.get("ショップ限定").getSEQ());
		assertEquals("2025/10/30", themes.get("ショップ限定").getDate());

		// seq 5 belongs to the seventh seed row's neighbour with a from name; card_id keeps the
		// query to this card.
		String friend = "card_id = " + taro + " and seq = 5";
		assertEquals("友達のテーマ", stored("theme", "name_half", friend));
		// The half column keeps the from name in lower case while the grid shows it as sent.
		assertEquals("hanako", stored("theme", "fromname_half", friend));

		assertEquals(site.currentThemeName(TARO), marked(main));
		assertEquals("[ダーツ太郎]", text(main, R.id.textView_CardName));
		// The points label is the site's value followed by "P".
		assertEquals(site.points(TARO) + "P", text(main, R.id.textView_Point));
	}

	/** The title of the theme the grid marks as the card's current one. */
	static String marked(Activity main) {
		// Reads the laid-out child views, not the adapter, because the current-theme mark lives on
		// ThemeView.
		GridView grid = (GridView) main.findViewById(R.id.gridView_ThemeList);
		String marked = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			ThemeView v = (ThemeView) grid.getChildAt(i);
			// If several children were marked the last one wins; null means none is marked.
			if (v._isNowTheme) marked = v._title;
		}
		return marked;
	}

	static void pickCard(Activity main, String name) {
		((Dartslive_theme_changerActivity) main).onMenuItemClick(R.id.menu_card_select);
		// The card menu item opens the selector, which is the newest dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Clicks every row whose card name equals name; the register row is matched by its
			// button string.
			if (((CardInfo) list.getAdapter().getItem(i)).getCardName().equals(name)) list.performItemClick(null, i, i);
		}
		// Picking a row must dismiss the selector.
		assertFalse(dialog.isShowing());
	}

	static ListView findList(View v) {
		// Depth-first search returning the first ListView met; null if the tree has none.
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	static String tabs(Activity main) {
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.linearLayout_Tabs);
		StringBuilder b = new StringBuilder();
		// Each tab label is followed by '|', so callers test for a name with contains.
		for (int i = 0; i < tabs.getChildCount(); i++) b.append(((TextView) tabs.getChildAt(i)).getText()).append('|');
		return b.toString();
	}

	@Test
	public void switchCardShowsItsThemesAndTabsAndNewCardRowRegisters() throws Exception {
		int taro = Device.addCard("ダーツ太郎", site.cardNo(TARO), site.pass(TARO));
		DBHelper db = DBHelper.getInstance();
		db.open();
		ContentValues tab = new ContentValues();
		// A tab row written straight into the database for this card only, to see it follow card
		// switches.
		tab.put("card_id", taro);
		tab.put("name", "TaroTab");
		tab.put("filter_option", 0);
		db.insert("tab_info", null, tab);
		db.close();
		Activity main = Device.launch();
		assertTrue(Device.settle(() -> grid(main).size() == 7, 10000));
		assertTrue(tabs(main).contains("TaroTab"));

		// The register row in the card selector opens the same entry screen as Settings, with type
		// 1.
		pickCard(main, main.getString(R.string.card_manager_button_regist));
		Activity entry = entry(main, 1);
		assertTrue(send(entry, HANAKO, "2345"));
		finishInto(main, entry);
		assertTrue(Device.settle(() -> grid(main).keySet().equals(new HashSet<String>(
				Arrays.asList("ようこそテーマ", "夏の夜"))), 10000));
		assertEquals("[Hanako]", text(main, R.id.textView_CardName));
		// The first card's tab is hidden once the second card is current.
		assertFalse(tabs(main).contains("TaroTab"));

		// Switching back fetches again rather than reusing what was shown before.
		pickCard(main, "ダーツ太郎");
		// The switch reads the card's points and current theme from the site, as the refresh row does.
		assertTrue(Device.settle(() -> text(main, R.id.textView_Point).equals(site.points(TARO) + "P")
				&& site.currentThemeName(TARO).equals(marked(main)), 10000));
		assertEquals(taro, ((Dartslive_theme_changerActivity) main).getCurrentCard());
		assertEquals(taro, PreferenceManager.getDefaultSharedPreferences(main).getInt("current_card", -1));
		assertEquals("[ダーツ太郎]", text(main, R.id.textView_CardName));
		// All 7 themes of the first card return together with its tab.
		assertEquals(7, grid(main).size());
		assertTrue(tabs(main).contains("TaroTab"));
		Device.screenshot(main, new File("target/card-switched.png"));
	}

	@Test
	public void entryRefusesUnknownCardAndEmptyFieldsStoringNothing() throws Exception {
		Activity main = Device.launch();
		Activity entry = entry(main, 0);
		// An ID the site does not know gives a different message from an unregistered card.
		assertTrue(send(entry, "9999999999999999", "1234"));
		assertTrue(toast(entry, R.string.message_card_id_incorrect));
		assertTrue(send(entry, "4567890123456789", "4567"));
		assertTrue(toast(entry, R.string.message_card_unregistered));
		// An empty field leaves Send disabled, so nothing is posted.
		assertFalse(send(entry, TARO, ""));
		assertFalse(send(entry, "", "1234"));
		// Only the two site refusals made toasts; the disabled Send calls made none.
		assertEquals(2, ShadowToast.shownToastCount());
		// No answer from the site: the login failed.
		site.fail("/t/login.jsp");
		assertTrue(send(entry, TARO, "1234"));
		assertTrue(toast(entry, R.string.message_login_failed));
		assertFalse(entry.isFinishing());
		// A failed login, like a wrong PIN, leaves the screen open and stores no card.
		assertEquals(0, cards());
	}

	@Test
	public void refreshEndsOnMaintenanceAndExpiredTerm() throws Exception {
		// This card ID is one the site reports with an expired term.
		Device.addCard("期限切れ次郎", site.cardNo("3456789012345678"), site.pass("3456789012345678"));
		Activity main = Device.launch();
		String term = main.getString(R.string.message_term_invalid);
		assertTrue(Device.settle(() -> term.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The expired term ends the launch refresh before any theme reaches the grid.
		assertEquals(0, grid(main).size());

		// The premium chance ends on the expired term with one toast: no refresh follows to show it again.
		int toasts = ShadowToast.shownToastCount();
		main.findViewById(R.id.button_premium_theme_chance).performClick();
		AlertDialog chance = (AlertDialog) ShadowDialog.getLatestDialog();
		chance.findViewById(R.id.button_premium_theme_chance_challenge).performClick();
		// Waits until the dialog is gone and the refresh progress bar is hidden, so any later
		// toast would already be counted.
		assertTrue(Device.settle(() -> !chance.isShowing()
				&& main.findViewById(R.id.progressBar_Refresh).getVisibility() != View.VISIBLE, 10000));
		// Exactly one more toast, the same term message.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(term, ShadowToast.getTextOfLatestToast());

		site.setMaintenance(true);
		((Dartslive_theme_changerActivity) main).onMenuItemClick(R.id.menu_refresh);
		String maintenance = main.getString(R.string.message_server_maiintenance);
		assertTrue(Device.settle(() -> maintenance.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, grid(main).size());
		// Maintenance only shows a toast; no other screen is started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void refusedPasswordOpensReentryThatStoresTheNewPassword() throws Exception {
		int taro = Device.addCard("ダーツ太郎", site.cardNo(TARO), "00000000000000000000000000000000");
		Activity main = Device.launch();
		// The launch refresh meets the refused password and queues a screen for result; this waits
		// until it is queued.
		assertTrue(Device.settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
		Activity entry = entry(main, 2);
		// Type 2 is re-entry, and reinputCardID carries the stored card's _id so the answer
		// updates that row.
		assertEquals(taro, entry.getIntent().getIntExtra("reinputCardID", -1));
		assertTrue(send(entry, TARO, "1234"));
		finishInto(main, entry);
		assertTrue(Device.settle(() -> grid(main).size() == 7, 10000));
		// Re-entry replaces the password on the existing row instead of adding a second card.
		assertEquals(1, cards());
		assertEquals(site.pass(TARO), stored("card_data", "password", "_id = " + taro));
	}
}
