/*
 * Exercises the settings screen, card manager, card groups, change log, rating-check row and exit
 * row under Robolectric, each test launching the main activity against a local site server.
 * Fixtures are written straight into the database with row() and card() and read back with q() and
 * count(); each call opens and closes the DBHelper singleton. Results between activities are
 * delivered by hand: openSettings keeps the request intent, and back() and register() pass the
 * finishing screen's result code and intent to the caller with receiveResult. setUp turns boot
 * refresh off so launches do not load points; the first test removes that key to check the
 * default.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.pridanex.dartslive_theme_changer.dialog.ChangeLogDialog;
import net.pridanex.dartslive_theme_changer.dialog.OpenSourceLicenseDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, card manager, card groups, change log, rating-check row and exit, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsCardsTest {
	/**
	 * Two card IDs known to the site server; card() stores them in the site's encoded form.
	 */
	static final String TARO = "1234567890123456", HANAKO = "2345678901234567";
	/**
	 * Store link that both the rating-check row and the change-log link must open.
	 */
	static final String STORE = "market://details?id=net.pridanex.dartslive_rating_check";
	SiteServer site;
	SharedPreferences pref;
	/**
	 * Kept by openSettings because back() must hand the settings result to the main activity
	 * together with this request intent.
	 */
	Intent settingsIntent;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		site = Device.startSite();
		Common.SetContext(RuntimeEnvironment.getApplication());
		DBHelper.Initialize(RuntimeEnvironment.getApplication());
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the value is in place before any activity reads it.
		pref.edit().putBoolean("IsBootRenewal", false).commit();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/**
	 * kv holds alternating column names and values, each value stored as its string form; for
	 * example row("tab_info", "card_id", 3, "name", "T") stores card_id "3" and name "T". An
	 * odd-length kv throws ArrayIndexOutOfBoundsException. Returns the new row ID from insert.
	 */
	static long row(String table, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
		DBHelper db = DBHelper.getInstance();
		db.open();
		long id = db.insert(table, null, v);
		db.close();
		return id;
	}

	/** A card as registration stores it, without the raw ID and PIN. */
	long card(String name, String cardId, int priority) {
		// Priority sets the card's position in the card lists.
		return row("card_data", "priority", priority, "card_name", name, "card_no", site.cardNo(cardId),
				"password", site.pass(cardId));
	}

	/** The column's values of the matching rows, joined by spaces. */
	static String q(String table, String column, String where, Object arg, String order) {
		// where names one column compared by equality with arg as a string, and a null where
		// selects every row; column may be an expression such as count(*). For example
		// q("card_data", "_id", null, null, "priority asc") returns the IDs in priority order,
		// such as "2 3 1".
		DBHelper db = DBHelper.getInstance();
		db.open();
		Cursor c = db.query(table, new String[] { column }, where == null ? null : where + " = ?",
				where == null ? null : new String[] { String.valueOf(arg) }, null, null, order);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(sb.length() > 0 ? " " : "").append(c.getString(0));
		c.close();
		db.close();
		return sb.toString();
	}

	static String count(String table, String where, Object arg) {
		// The count comes back as text, which is why the tests compare it with "0" and "1".
		return q(table, "count(*)", where, arg, null);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int themes(Activity main) {
		return ((android.widget.GridView) main.findViewById(R.id.gridView_ThemeList)).getCount();
	}

	static void ok(Dialog d) throws Exception {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the click handlers time to run before the test checks their effects.
		Device.settle(100);
	}

	PreferenceActivity openSettings(Activity main) throws Exception {
		((Dartslive_theme_changerActivity) main).onMenuItemClick(R.id.menu_setting);
		settingsIntent = shadowOf(main).peekNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		// The default -2 makes a missing extra fail unless the current card also reads -2.
		assertEquals(((Dartslive_theme_changerActivity) main).getCurrentCard(), settingsIntent.getIntExtra("currentCard", -2));
		return (PreferenceActivity) Device.follow(main);
	}

	/** Taps the preference row with the given key. */
	static void clickPref(PreferenceActivity settings, String key) throws Exception {
		// The root adapter lists the preferences in screen order, so the matching position is the
		// row to click.
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
				// A null view is enough: the position alone selects the preference.
				settings.getListView().performItemClick(null, i, i);
				Device.settle(100);
				return;
			}
		}
		// An unknown key fails the test with the key as the message.
		throw new AssertionError(key);
	}

	/** Back on the settings screen; its result reaches the main activity as the system delivers it. */
	void back(Activity settings, Activity main) {
		// Only ACTION_DOWN is sent; the assertion below requires the settings screen to finish on
		// it.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
	}

	static Dialog openCardManager(PreferenceActivity settings) throws Exception {
		clickPref(settings, "OpenCardManager");
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsKeepBootRefreshShowVersionAndLicense() throws Exception {
		// With the key removed, the app's default for boot refresh applies.
		pref.edit().remove("IsBootRenewal").commit();
		card("Taro", TARO, 0);
		Activity main = Device.launch();
		// boot refresh is on by default: the points come from the site
		assertTrue(Device.settle(() -> text(main, R.id.textView_Point).equals("2500P"), 10000));

		PreferenceActivity settings = openSettings(main);
		// The summary starts with the version name and the version code 2500 in parentheses.
		assertTrue(settings.findPreference("Version").getSummary().toString()
				.startsWith(settings.getString(R.string.version_name) + " (2500)"));
		// Clicking the row toggles the setting from its default on to off.
		clickPref(settings, "BootRenewal");
		assertFalse(pref.getBoolean("IsBootRenewal", true));

		clickPref(settings, "License");
		Dialog license = ShadowDialog.getLatestDialog();
		assertTrue(license instanceof OpenSourceLicenseDialog);
		String notice = shadowOf((AlertDialog) license).getMessage().toString();
		assertTrue(notice.contains("SlidingMenu") && notice.contains("Apache License"));

		Activity again = Device.launch();
		// For 1.5 s the points stay empty on the new launch, so the saved off setting is honoured.
		assertFalse(Device.settle(() -> text(again, R.id.textView_Point).length() > 0, 1500));
	}

	@Test
	public void languageSwitchIsKeptAndAppliedAtNextStart() throws Exception {
		card("Taro", TARO, 0);
		Activity main = Device.launch();
		// The default resources give the Japanese exit label.
		assertEquals("終了", main.getString(R.string.menu_exit));
		PreferenceActivity settings = openSettings(main);
		clickPref(settings, "SelectLanguage");
		// Item 1 of the language list is English.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Device.settle(100);
		assertEquals("en", pref.getString("SelectLanguage", null));
		assertEquals(settings.getString(R.string.setting_language_en), settings.findPreference("SelectLanguage").getSummary());
		// applied at the next start, as the message says
		assertEquals(settings.getString(R.string.setting_message_reboot_apply),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The running activity keeps its resources; the change waits for the next start.
		assertEquals("終了", main.getString(R.string.menu_exit));

		main.finish();
		Activity again = Device.launch();
		assertEquals("Exit", again.getString(R.string.menu_exit));
	}

	static void touch(View list, int action, int row) {
		// Uses a laid-out child, so the row must be on screen; the event goes to the vertical
		// middle of that row at x = 10.
		View v = ((ListView) list).getChildAt(row);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 10, v.getTop() + v.getHeight() / 2f, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void dragMovesCardDownAndStoresPriority() throws Exception {
		long a = card("A", TARO, 0), b = card("B", HANAKO, 1), c = card("C", TARO, 2);
		Activity main = Device.launch();
		ListView list = (ListView) openCardManager(openSettings(main)).findViewById(R.id.listView_CardList);
		assertEquals(3, list.getChildCount());
		touch(list, MotionEvent.ACTION_DOWN, 0);
		// Advancing the main looper just past the long-press timeout turns the held touch into a
		// drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		touch(list, MotionEvent.ACTION_MOVE, 1);
		// The drag passes row 1 and ends on row 2, the last of the three cards.
		touch(list, MotionEvent.ACTION_MOVE, 2);
		touch(list, MotionEvent.ACTION_UP, 2);
		Device.settle(100);
		// The first card ends up last, so the stored priorities give the order B, C, A.
		assertEquals(b + " " + c + " " + a, q("card_data", "_id", null, null, "priority asc"));
	}

	@Test
	public void newCardFromManagerIsRegisteredAndMainReloads() throws Exception {
		card("Taro", TARO, 0);
		Activity main = Device.launch();
		assertEquals("[Taro]", text(main, R.id.textView_CardName));
		PreferenceActivity settings = openSettings(main);
		register(settings, HANAKO, "2345");

		back(settings, main);
		// Once the result arrives, the main screen switches to the card just registered.
		assertEquals("[Hanako]", text(main, R.id.textView_CardName));
		// The main screen's current card matches the stored current_card preference.
		assertEquals(pref.getInt("current_card", -1), ((Dartslive_theme_changerActivity) main).getCurrentCard());
	}

	/** Card manager > new card: the entry screen registers the card and its result goes to the settings. */
	static void register(PreferenceActivity settings, String cardId, String pin) throws Exception {
		openCardManager(settings).findViewById(R.id.button_NewRegist).performClick();
		Intent input = shadowOf(settings).peekNextStartedActivity();
		// The helper only accepts an entry screen started with type 1.
		assertEquals(1, input.getIntExtra("type", -1));
		Activity register = Device.follow(settings);
		((EditText) register.findViewById(R.id.editText_CardID)).setText(cardId);
		((EditText) register.findViewById(R.id.editText_Password)).setText(pin);
		// the field typed in last holds the focus (Robolectric keeps it in the shadow)
		shadowOf(register).setCurrentFocus(register.findViewById(R.id.editText_Password));
		register.findViewById(R.id.button_Send).performClick();
		// Up to 10 s, as the entry screen checks the card with the site before finishing.
		assertTrue(Device.settle(register::isFinishing, 10000));
		shadowOf(settings).receiveResult(input, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
	}

	/** Ticks a row of the card manager and presses Remove; the confirmation names the card. */
	static Dialog remove(Dialog manager, int row, String name) {
		((ListView) manager.findViewById(R.id.listView_CardList)).getChildAt(row).findViewById(R.id.checkBox_row_check).performClick();
		manager.findViewById(R.id.button_Remove).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf((AlertDialog) confirm).getMessage().toString().startsWith("[" + name + "]"));
		return confirm;
	}

	@Test
	public void newCardRemovedBeforeLeavingSettingsLeavesTheOtherCardCurrent() throws Exception {
		long a = card("Taro", TARO, 0);
		Activity main = Device.launch();
		PreferenceActivity settings = openSettings(main);
		register(settings, HANAKO, "2345");
		// Row 1 is the card just registered, listed after the seeded one.
		ok(remove(openCardManager(settings), 1, "Hanako"));
		// Once the new card is removed, the seeded card is the current one again.
		assertEquals(a, pref.getInt("current_card", -1));

		back(settings, main);
		assertEquals("[Taro]", text(main, R.id.textView_CardName));
	}

	@Test
	public void removingTheCurrentCardDropsItsDataAndMainSwitches() throws Exception {
		long a = card("Taro", TARO, 0), b = card("Hanako", HANAKO, 1);
		// These three rows tie the first card to tab_info, theme_label and theme, so removal can
		// be checked across tables.
		row("tab_info", "card_id", a, "name", "T");
		row("theme_label", "card_id", a, "label_id", 0, "theme_seq", 1);
		row("theme", "card_id", a, "name", "Sky", "date", "", "fromname", "", "name_half", "sky", "fromname_half", "");
		Activity main = Device.launch();
		// The seeded theme row is the only entry in the grid.
		assertEquals(1, themes(main));
		PreferenceActivity settings = openSettings(main);
		Dialog manager = openCardManager(settings);
		ListView list = (ListView) manager.findViewById(R.id.listView_CardList);
		Dialog confirm = remove(manager, 0, "Taro");
		// The card is still stored while the confirmation is open; only OK deletes it.
		assertEquals("1", count("card_data", "_id", a));
		ok(confirm);
		// The card and all of its rows in the three other tables are gone.
		assertEquals("0 0 0 0", count("card_data", "_id", a) + " " + count("theme", "card_id", a) + " "
				+ count("tab_info", "card_id", a) + " " + count("theme_label", "card_id", a));
		// The manager's list drops the row at once.
		assertEquals(1, list.getAdapter().getCount());

		back(settings, main);
		assertEquals("[Hanako]", text(main, R.id.textView_CardName));
		assertEquals(b, ((Dartslive_theme_changerActivity) main).getCurrentCard());
		// The second card has no theme rows, so the grid is empty.
		assertEquals(0, themes(main));
	}

	/**
	 * Always enters the first card's ID; only the PIN varies.
	 */
	static void addCardToGroup(Dialog groups, String pin) throws Exception {
		groups.findViewById(R.id.button_card_add).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		// Lets the dialog finish setting up before its layout is checked.
		Device.settle(100);
		// no raw ID and PIN stored: they are asked for and checked against the site first
		assertEquals(View.VISIBLE, add.findViewById(R.id.linearLayout_reinput_card_info).getVisibility());
		((EditText) add.findViewById(R.id.editText_CardID)).setText(TARO);
		((EditText) add.findViewById(R.id.editText_Password)).setText(pin);
		ok(add);
	}

	@Test
	public void cardGroupsAreCreatedFilledAfterLoginCheckAndEmptied() throws Exception {
		card("Taro", TARO, 0);
		Activity main = Device.launch();
		main.findViewById(R.id.button_card_group).performClick();
		Dialog groups = ShadowDialog.getLatestDialog();
		groups.findViewById(R.id.button_group_add).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.editText_groupName)).setText("G1");
		ok(add);
		ListView groupList = (ListView) groups.findViewById(R.id.listView_GroupList);
		assertEquals(1, groupList.getAdapter().getCount());
		// The group's ID is looked up by its name for the later queries.
		String group = q("change_card_group", "_id", "name", "G1", null);

		// Selecting the group enables adding cards to it.
		shadowOf(groupList).performItemClick(0);
		ListView cardList = (ListView) groups.findViewById(R.id.listView_CardList);
		// With PIN 9999 the site check fails: an error toast appears and nothing is added.
		addCardToGroup(groups, "9999");
		assertTrue(Device.settle(() -> main.getString(R.string.message_card_id_pass_incorrect)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, cardList.getAdapter().getCount());
		assertEquals("0", count("card_data", "change_card_group", group));
		addCardToGroup(groups, "1234");
		assertTrue(Device.settle(() -> cardList.getAdapter().getCount() == 1, 10000));
		// After a successful check the raw card ID is stored with the group.
		assertEquals(TARO, q("card_data", "raw_card_no", "change_card_group", group, null));

		shadowOf(cardList).performItemClick(0);
		groups.findViewById(R.id.button_card_remove).performClick();
		ok(ShadowDialog.getLatestDialog());
		// Removing the card from the group empties the group but leaves the card row.
		assertEquals("0", count("card_data", "change_card_group", group));
		groups.findViewById(R.id.button_group_remove).performClick();
		ok(ShadowDialog.getLatestDialog());
		assertEquals("0", count("change_card_group", "_id", group));
		assertEquals(0, groupList.getAdapter().getCount());
		// With no group left, adding a card is disabled.
		assertFalse(groups.findViewById(R.id.button_card_add).isEnabled());
	}

	@Test
	public void choosingAnotherGroupShowsItsCardsUnchecked() throws Exception {
		long g1 = row("change_card_group", "name", "G1"), g2 = row("change_card_group", "name", "G2");
		// Placeholder card values; this test only uses local rows.
		row("card_data", "priority", 0, "card_name", "Taro", "card_no", "1", "password", "p", "change_card_group", g1);
		row("card_data", "priority", 1, "card_name", "Hanako", "card_no", "2", "password", "p", "change_card_group", g2);
		Activity main = Device.launch();
		main.findViewById(R.id.button_card_group).performClick();
		Dialog groups = ShadowDialog.getLatestDialog();
		ListView groupList = (ListView) groups.findViewById(R.id.listView_GroupList);
		ListView cardList = (ListView) groups.findViewById(R.id.listView_CardList);
		shadowOf(groupList).performItemClick(0);
		// A card of the first group is checked before the group changes.
		shadowOf(cardList).performItemClick(0);
		shadowOf(groupList).performItemClick(1);
		assertEquals("Hanako", cardList.getItemAtPosition(0).toString());
		// The second group's card shows, with no check carried over.
		assertEquals(0, cardList.getCheckedItemCount());
	}

	@Test
	public void changeLogAfterUpdateShowsNewerEntriesOnceAndLinksToRatingCheck() throws Exception {
		// A stored version 15 older than the app's makes the change log appear on launch.
		pref.edit().putInt("VersionCode", 15).commit();
		card("Taro", TARO, 0);
		Activity main = Device.launch();
		Dialog log = ShadowDialog.getLatestDialog();
		assertTrue(log instanceof ChangeLogDialog && log.isShowing());
		List<String> texts = Device.texts(log.getWindow().getDecorView());
		assertTrue(texts.contains("Ver1.7.8.25") && texts.contains("Ver1.5.0.13"));
		// Entries up to the stored version are left out.
		assertFalse(texts.contains("Ver1.4.0.12"));
		String link = main.getString(R.string.change_log_13_02_01);
		// The link is found by its text among the dialog's touchable views.
		for (View v : log.getWindow().getDecorView().getTouchables())
			if (v instanceof TextView && link.equals(((TextView) v).getText().toString())) v.performClick();
		assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
		// The stored version becomes the app's code 2500, so the log is not shown again.
		assertEquals(2500, pref.getInt("VersionCode", 0));

		log.dismiss();
		// Cleared so that the next check only sees dialogs from the new launch.
		ShadowDialog.reset();
		main.finish();
		Device.launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void ratingCheckRowOpensAppOrStoreAndExitRowEnds() throws Exception {
		card("Taro", TARO, 0);
		Dartslive_theme_changerActivity main = (Dartslive_theme_changerActivity) Device.launch();
		main.onMenuItemClick(R.id.menu_boot_rating_check);
		// With the app not installed, the row opens the store page.
		assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());

		ComponentName app = new ComponentName("net.pridanex.dartslive_rating_check", "rating.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity for the package makes the row start that app instead of
		// the store.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
		main.onMenuItemClick(R.id.menu_boot_rating_check);
		assertEquals(app, shadowOf(main).getNextStartedActivity().getComponent());

		main.onMenuItemClick(R.id.menu_exit);
		// The exit row finishes the main activity.
		assertTrue(main.isFinishing());
	}
}
