/*
 * Robolectric tests of the main screen's tab bar, filter dialog and sort dialog, plus the
 * ThemeComparator contract for missing numbers and prices. setUp resets the app, turns boot
 * renewal off, and writes two cards, a small theme table and two favourites straight into the
 * database before launching, so every expected list below follows from that seed. The helpers
 * click through the app's real dialogs: open clicks a view and returns the newest dialog,
 * addFilter fills the add-filter dialog, mainFilter replaces the main filter, and newTab builds a
 * tab. grid reads titles in adapter order, so each list assertion also checks the sort order,
 * which by default is seq descending (5, 4, 3, 2, 1 for card A).
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The main list's tabs, filter and sort, run from the main screen through the app's dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListTabsFilterSortTest {
	// Filter panels of the tab dialog; the main filter dialog has no copy-available entry, so card is 3 there.
	static final int TITLE = 0, TYPE = 1, FROM = 2, COPY = 3, TAB_CARD = 4, MAIN_CARD = 3, MAIN_FAVORITE = 4;
	/**
	 * Replaced by a new activity in the test that relaunches; every helper reads whichever one is
	 * current.
	 */
	Dartslive_theme_changerActivity main;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// With boot renewal off the launch does not refresh, so the grid shows only the seeded
		// rows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsBootRenewal", false).commit();
		// Must run before getInstance so the singleton has the application context.
		DBHelper.Initialize(app);
		DBHelper db = DBHelper.getInstance();
		db.open();
		for (String name : new String[] { "Card A", "Card B" }) {
			ContentValues card = new ContentValues();
			// The two inserts are taken to get _id 1 and 2, which the theme and label rows below
			// use as card_id.
			card.put("priority", 0);
			card.put("card_name", name);
			card.put("card_no", name);
			card.put("password", "p");
			db.insert("card_data", null, card);
		}
		// seq, name, from, type, copy; seq 2 and 5 are favourites; card B owns 2, 3, 5 and 9
		Object[][] themes = { { 1, "Blue Sky", "Shop Alpha", 1, 1 }, { 2, "Night Run", "Friend Bob", 2, 0 },
				{ 3, "Sky Night", "Shop Beta", 2, 1 }, { 4, "Welcome", "Friend Bob", 4, 0 },
				{ 5, "Starlight", "Event Hall", 1, 0 }, { 9, "B Only", "Shop Alpha", 1, 0 } };
		for (Object[] t : themes) {
			int seq = (Integer) t[0];
			for (int card = 1; card <= 2; card++) {
				// Card 1 gets every seq except 9; card 2 gets only 2, 3, 5 and 9. For example seq
				// 4 on card 2 gives !(false), so it is skipped.
				if (card == 1 ? seq == 9 : !(seq == 2 || seq == 3 || seq == 5 || seq == 9)) continue;
				ContentValues v = new ContentValues();
				v.put("card_id", card);
				v.put("name", (String) t[1]);
				v.put("date", "2026/01/01");
				v.put("type", (Integer) t[3]);
				v.put("filename", "none.jpg");
				v.put("id", "00000000000000" + seq);
				v.put("seq", seq);
				v.put("copy_available", (Integer) t[4]);
				v.put("fromname", (String) t[2]);
				v.put("image_id_key1", seq);
				v.put("image_id_key2", seq);
				// The half columns hold lower-case copies, which is what lets "SKY" and "sky"
				// match the same titles in the filter tests.
				v.put("name_half", ((String) t[1]).toLowerCase());
				v.put("fromname_half", ((String) t[2]).toLowerCase());
				db.insert("theme", null, v);
			}
		}
		// Label 0 on card 1 for seq 2 and 5 makes Night Run and Starlight card A's favourites.
		for (int seq : new int[] { 2, 5 }) {
			ContentValues v = new ContentValues();
			v.put("card_id", 1);
			v.put("label_id", 0);
			v.put("theme_seq", seq);
			db.insert("theme_label", null, v);
		}
		db.close();
		// Launched after the database writes so the first load reads the seed.
		main = (Dartslive_theme_changerActivity) Device.launch();
	}

	static void idle() throws Exception {
		// A zero wait only runs work already posted to the main looper.
		Device.settle(0);
	}

	List<String> grid() {
		GridView grid = (GridView) main.findViewById(R.id.gridView_ThemeList);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((ThemeInfo) grid.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog d, int which) throws Exception {
		// Followed by idle so work posted by the click handler finishes before the caller reads
		// the screen.
		d.getButton(which).performClick();
		idle();
	}

	/** Clicks the view with the id (in the main screen, or the given dialog) and returns the dialog it opened. */
	AlertDialog open(Dialog in, int id) throws Exception {
		(in == null ? main.findViewById(id) : in.findViewById(id)).performClick();
		idle();
		return latest();
	}

	/** Adds one filter through the filter dialog's add button: value is a title or from text ("!" = not), a type or null. */
	void addFilter(AlertDialog list, int kind, Object value) throws Exception {
		AlertDialog d = open(list, R.id.button_add_filter);
		((Spinner) d.findViewById(R.id.spinner_FilterType)).setSelection(kind);
		idle();
		// Types are 1-based in the tests and the spinner is 0-based, so type 2 selects position 1.
		if (value instanceof Integer) ((Spinner) d.findViewById(R.id.spinner_Filter_ThemeType)).setSelection((Integer) value - 1);
		if (value instanceof String) {
			String text = (String) value;
			((CheckBox) d.findViewById(R.id.checkBox_Filter_ThemeName_NotIncludes)).setChecked(text.startsWith("!"));
			((TextView) d.findViewById(kind == TITLE ? R.id.editText_Filter_ThemeName : R.id.autoCompleteTextView_ThemeFrom))
					.setText(text.replace("!", ""));
		}
		idle();
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	/** Sets the main screen's filter to the one given, through the filter button, and returns the list. */
	List<String> mainFilter(int kind, Object value) throws Exception {
		// The neutral button on a first opening empties the list, so filters never pile up between
		// calls; "!sky" right after "SKY" would otherwise leave nothing.
		press(open(null, R.id.filter_set), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog list = open(null, R.id.filter_set);
		addFilter(list, kind, value);
		press(list, AlertDialog.BUTTON_POSITIVE);
		return grid();
	}

	LinearLayout tabs() {
		return (LinearLayout) main.findViewById(R.id.linearLayout_Tabs);
	}

	String menuRow(int position) {
		ListView menu = (ListView) main.getWindow().getDecorView().findViewById(R.id.listView_MenuList);
		// Builds the row view straight from the adapter, so the menu need not be open to read its
		// text.
		View row = menu.getAdapter().getView(position, null, menu);
		return ((TextView) row.findViewById(R.id.textView_menu_name)).getText().toString();
	}

	AlertDialog newTab(String name, Object[] filters, boolean and) throws Exception {
		AlertDialog tab = open(null, R.id.button_tab_add);
		((TextView) tab.findViewById(R.id.editText_TabName)).setText(name);
		// filters is a flat array of kind, value pairs, read two at a time.
		for (int i = 0; i < filters.length; i += 2) addFilter(tab, (Integer) filters[i], filters[i + 1]);
		((RadioButton) tab.findViewById(and ? R.id.radioButton_AND : R.id.radioButton_OR)).setChecked(true);
		press(tab, AlertDialog.BUTTON_POSITIVE);
		return tab;
	}

	int tabRows() {
		DBHelper db = DBHelper.getInstance();
		db.open();
		// Counts tab rows for every card, not just the current one.
		Cursor c = db.query("tab_info", null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void tabBarAddsEditsAndRemovesFilteredTabs() throws Exception {
		// Row 7 of the menu toggles the tab bar, and its label flips between show and hide.
		assertEquals(main.getString(R.string.menu_show_tab), menuRow(7));
		main.onMenuItemClick(R.id.menu_tab_show);
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_TabBar).getVisibility());
		assertEquals(main.getString(R.string.menu_hide_tab), menuRow(7));

		// The favourites tab shows the favourites; it and the main tab can be neither edited nor removed.
		tabs().getChildAt(1).performClick();
		idle();
		// Child 1 is the favourites tab; seq 5 comes before seq 2 in the default order.
		assertEquals(Arrays.asList("Starlight", "Night Run"), grid());
		assertFalse(main.findViewById(R.id.button_tab_remove).isEnabled());
		// Long presses on the main and favourites tabs open no editor, so the newest dialog is
		// unchanged.
		Dialog before = ShadowDialog.getLatestDialog();
		tabs().getChildAt(0).performLongClick();
		tabs().getChildAt(1).performLongClick();
		idle();
		assertSame(before, ShadowDialog.getLatestDialog());

		// A new tab with a title and a type filter, AND: only themes matching both.
		newTab("Sky pics", new Object[] { TITLE, "sky", TYPE, 2 }, true);
		assertEquals(3, tabs().getChildCount());
		assertEquals("Sky pics", ((TextView) tabs().getChildAt(1)).getText().toString());
		// Title "sky" keeps Blue Sky and Sky Night, type 2 keeps Night Run and Sky Night; AND
		// leaves only Sky Night.
		assertEquals(Arrays.asList("Sky Night"), grid());
		Device.screenshot(main, new File("target/tabs-screen.png"));

		// A long press edits it: OR matches either filter.
		tabs().getChildAt(1).performLongClick();
		idle();
		AlertDialog edit = latest();
		((RadioButton) edit.findViewById(R.id.radioButton_OR)).setChecked(true);
		press(edit, AlertDialog.BUTTON_POSITIVE);
		// OR unites both sets, shown in seq order 3, 2, 1.
		assertEquals(Arrays.asList("Sky Night", "Night Run", "Blue Sky"), grid());

		// The remove button asks first, then deletes the tab and its rows.
		AlertDialog ask = open(null, R.id.button_tab_remove);
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, tabs().getChildCount());
		assertEquals(0, tabRows());
		// Back on the main tab, all 5 of card A's themes show.
		assertEquals(5, grid().size());

		main.onMenuItemClick(R.id.menu_tab_show);
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.linearLayout_TabBar).getVisibility());
		assertEquals(main.getString(R.string.menu_show_tab), menuRow(7));
	}

	void selectCard(String name) throws Exception {
		main.onMenuItemClick(R.id.menu_card_select);
		idle();
		// The selector's list is found by searching the dialog's view tree, since it has no id
		// here.
		ListView cards = first(latest().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < cards.getCount(); i++) {
			// Matches by the row's toString, which contains the card name.
			if (cards.getItemAtPosition(i).toString().contains(name)) cards.performItemClick(null, i, i);
		}
		idle();
	}

	static <T> T first(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		// Depth-first; the first view of the given class wins, null when none is found.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void tabsAreKeptPerCardAndComeBackInANewActivity() throws Exception {
		main.onMenuItemClick(R.id.menu_tab_show);
		// Card A's copyable themes are Blue Sky and Sky Night, and those card B lacks are Blue Sky
		// and Welcome; AND leaves Blue Sky.
		newTab("Copies", new Object[] { COPY, null, TAB_CARD, null }, true);
		assertEquals(Arrays.asList("Blue Sky"), grid());

		selectCard("Card B");
		// Card B has only the main and favourites tabs, since the new tab was saved for card A.
		assertEquals(2, tabs().getChildCount());
		// Card B's own themes in seq order 9, 5, 3, 2.
		assertEquals(Arrays.asList("B Only", "Starlight", "Sky Night", "Night Run"), grid());
		selectCard("Card A");
		assertEquals("Copies", ((TextView) tabs().getChildAt(1)).getText().toString());

		Device.resetApp();
		// A new activity must read the saved tab back from the database to apply it again.
		main = (Dartslive_theme_changerActivity) Device.launch();
		main.onMenuItemClick(R.id.menu_tab_show);
		idle();
		tabs().getChildAt(1).performClick();
		idle();
		assertEquals(Arrays.asList("Blue Sky"), grid());
	}

	@Test
	public void filterButtonNarrowsTheListAndCountsTheFilters() throws Exception {
		assertEquals(View.GONE, main.findViewById(R.id.textView_filterNum).getVisibility());
		assertEquals(Arrays.asList("Sky Night", "Night Run"), mainFilter(TITLE, "night"));
		TextView count = (TextView) main.findViewById(R.id.textView_filterNum);
		assertEquals(View.VISIBLE, count.getVisibility());
		// The counter shows one active filter, and textView_num the 2 themes left.
		assertEquals("1 / ", count.getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.textView_num)).getText().toString());
	}

	@Test
	public void eachFilterKindKeepsOnlyItsThemes() throws Exception {
		// Matching ignores case: "SKY" keeps both sky titles.
		assertEquals(Arrays.asList("Sky Night", "Blue Sky"), mainFilter(TITLE, "SKY"));
		assertEquals(Arrays.asList("Starlight", "Welcome", "Night Run"), mainFilter(TITLE, "!sky"));
		assertEquals(Arrays.asList("Sky Night", "Night Run"), mainFilter(TYPE, 2));
		// Both themes from "Friend Bob" pass the from filter.
		assertEquals(Arrays.asList("Welcome", "Night Run"), mainFilter(FROM, "friend"));
		// the other-card filter keeps the themes card B does not own
		assertEquals(Arrays.asList("Welcome", "Blue Sky"), mainFilter(MAIN_CARD, null));
		assertEquals(Arrays.asList("Starlight", "Night Run"), mainFilter(MAIN_FAVORITE, null));
	}

	@Test
	public void editedCardFilterStaysACardFilter() throws Exception {
		List<String> notOnB = mainFilter(MAIN_CARD, null);
		AlertDialog list = open(null, R.id.filter_set);
		((ListView) list.findViewById(R.id.listView_Filter)).setItemChecked(0, true);
		AlertDialog edit = open(list, R.id.button_edit_filter);
		// The edit dialog opens on the card panel, so saving keeps the filter a card filter and
		// the list stays the same.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.linearLayout_FilterCard).getVisibility());
		press(edit, AlertDialog.BUTTON_POSITIVE);
		press(list, AlertDialog.BUTTON_POSITIVE);
		assertEquals(notOnB, grid());
	}

	static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		// Returns the adapter items themselves, so lists are compared by each item's equals.
		for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
		return rows;
	}

	@Test
	public void tabFilterRowsKeepTheirPlaceWhenAnEqualRowIsDeletedOrEdited() throws Exception {
		main.onMenuItemClick(R.id.menu_tab_show);
		AlertDialog tab = open(null, R.id.button_tab_add);
		// Rows 0, 2 and 3 are equal title filters, to test that deleting or editing one of them
		// touches only the checked row.
		for (Object[] f : new Object[][] { { TITLE, "sky" }, { TYPE, 2 }, { TITLE, "sky" }, { TITLE, "sky" } })
			addFilter(tab, (Integer) f[0], f[1]);
		ListView list = (ListView) tab.findViewById(R.id.listView_Filter);
		Object sky = list.getItemAtPosition(0), type = list.getItemAtPosition(1);
		list.setItemChecked(3, true);
		tab.findViewById(R.id.button_delete_filter).performClick();
		// Deleting checked row 3 leaves the first equal row in place at 0.
		assertEquals(Arrays.asList(sky, type, sky), rows(list));
		list.setItemChecked(2, true);
		AlertDialog edit = open(tab, R.id.button_edit_filter);
		((TextView) edit.findViewById(R.id.editText_Filter_ThemeName)).setText("night");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		// Editing row 2 must not change row 0, even though the two were equal before the edit.
		assertEquals(Arrays.asList(sky, type), rows(list).subList(0, 2));
	}

	@Test
	public void sortButtonOrdersByTitleOrAcquisitionAndType() throws Exception {
		assertEquals(Arrays.asList("Starlight", "Welcome", "Sky Night", "Night Run", "Blue Sky"), grid());
		AlertDialog sort = open(null, R.id.button_sort);
		((ListView) sort.findViewById(R.id.listView_SortType)).setItemChecked(1, true);
		((RadioButton) sort.findViewById(R.id.radioButton_Asc)).setChecked(true);
		press(sort, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Blue Sky", "Night Run", "Sky Night", "Starlight", "Welcome"), grid());

		sort = open(null, R.id.button_sort);
		((ListView) sort.findViewById(R.id.listView_SortType)).setItemChecked(0, true);
		((CheckBox) sort.findViewById(R.id.checkBox_by_type)).setChecked(true);
		press(sort, AlertDialog.BUTTON_POSITIVE);
		// Position 0 with by-type groups type 1 (Blue Sky, Starlight), type 2 (Night Run, Sky
		// Night), then type 4, and each group is in seq order.
		assertEquals(Arrays.asList("Blue Sky", "Starlight", "Night Run", "Sky Night", "Welcome"), grid());
	}

	@Test
	public void comparatorKeepsItsContractForMissingNumbersAndPrices() {
		ThemeComparator byNo = new ThemeComparator(ThemeSortType.ID, true, false);
		ThemeInfo no0 = new ThemeInfo(1, "A", "a.jpg", ThemeType.Welcome, 1, 1, 0, false, false);
		ThemeInfo no0b = new ThemeInfo(2, "B", "b.jpg", ThemeType.Welcome, 2, 2, 0, false, false);
		ThemeInfo no5 = new ThemeInfo(3, "C", "c.jpg", ThemeType.Welcome, 3, 3, 5, false, false);
		// Two themes whose number is 0 compare as equal in both directions, so the result is
		// symmetric.
		assertEquals(0, byNo.compare(no0, no0b) + byNo.compare(no0b, no0));
		assertEquals(0, byNo.compare(no0, no0b));
		// A number of 0 sorts after 5 whichever side it is on.
		assertTrue(byNo.compare(no0, no5) > 0 && byNo.compare(no5, no0) < 0);

		ThemeComparator byPrice = new ThemeComparator(ThemeSortType.Price, true, false);
		ThemeInfo none = new ThemeInfo("A", "a.jpg", "1", ThemeType.Shop, 1, 1, -1);
		ThemeInfo noneB = new ThemeInfo("B", "b.jpg", "2", ThemeType.Shop, 2, 2, -1);
		ThemeInfo p100 = new ThemeInfo("C", "c.jpg", "3", ThemeType.Shop, 3, 3, 100);
		assertEquals(0, byPrice.compare(none, noneB));
		assertEquals(0, byPrice.compare(noneB, none));
		// A price of -1 sorts after 100 in both directions, and two -1 prices compare equal.
		assertTrue(byPrice.compare(none, p100) > 0 && byPrice.compare(p100, none) < 0);
	}
}
