/*
 * Robolectric tests that drive the main activity's theme grid against a local site server. setUp
 * resets the app's static state, starts the site, stores one card and launches the app. It then
 * waits until the boot refresh has listed seven themes and marked リッチブルー as current. The helpers
 * find a row by its title by rebuilding each row view from the adapter, open the tap dialog or the
 * long-press menu, and press a menu row by its label. set presses Set and waits until the
 * current-theme mark moves or a toast appears. The checks read the site's current theme, the
 * theme_label table and the favourites tab.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Changing the card's theme from the main screen: tap, the theme's menu, multi-select, random change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeChangeTest {
	/**
	 * The key for every site call here; the stored card number and password are whatever the site
	 * returns for it.
	 */
	static final String CARD = "1234567890123456";
	SiteServer site;
	Dartslive_theme_changerActivity activity;
	GridView grid;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		site = Device.startSite();
		Device.addCard("Taro", site.cardNo(CARD), site.pass(CARD));
		// The boot refresh fills the list from the site and marks the current theme.
		activity = (Dartslive_theme_changerActivity) Device.launch();
		grid = (GridView) activity.findViewById(R.id.gridView_ThemeList);
		// Waits up to ten seconds, idling the main looper, for seven rows and exactly one mark.
		// With zero or several marked rows, marked() returns list text, so this equals check
		// fails.
		assertTrue(Device.settle(() -> grid.getAdapter().getCount() == 7 && marked().equals("リッチブルー"), 10000));
	}

	@After
	public void tearDown() {
		// Each setUp starts a new site, so each test stops its own here.
		site.stop();
	}

	int pos(String title) {
		// The index in adapter order; the first row wins if titles repeat, and -1 means no row has
		// the title.
		return shown(v -> true).indexOf(title);
	}

	ThemeView row(int i) {
		// Passing no recycled view makes the adapter build a fresh view, so its fields reflect the
		// adapter's data at the time of the call.
		return (ThemeView) grid.getAdapter().getView(i, null, grid);
	}

	/** Titles of the shown themes that the grid draws with the given mark. */
	List<String> shown(Predicate<ThemeView> mark) {
		List<String> list = new ArrayList<>();
		// row(i) is built twice for each matching row, once for the test and once for the title.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (mark.test(row(i))) list.add(row(i)._title);
		return list;
	}

	String marked() {
		List<String> now = shown(v -> v._isNowTheme);
		// One marked row gives its title; none gives "[]"; two give text such as "[A, B]".
		return now.size() == 1 ? now.get(0) : now.toString();
	}

	AlertDialog tap(String title) {
		// Goes through the grid's item-click listener. The dialog that listener opens is then
		// taken as the latest one shown.
		grid.performItemClick(row(pos(title)), pos(title), 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	AlertDialog longPress(String title) {
		// Calls the long-click listener directly instead of simulating a touch.
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(pos(title)), pos(title), 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void choose(AlertDialog menu, int label) {
		ListView list = (ListView) menu.findViewById(R.id.listView_Menu);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().equals(activity.getString(label))) {
				list.performItemClick(null, i, 0);
				// Idles the main looper so the row's action has run before the caller checks its
				// effects.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Reached only when no row's text equals the label.
		fail("no menu row " + activity.getString(label));
	}

	/** Presses Set; the change ends in the current-theme mark moving or in a toast. */
	void set(AlertDialog dialog) throws Exception {
		// Snapshots taken before the click, so that either outcome can be told apart afterwards.
		String before = marked();
		int toasts = ShadowToast.shownToastCount();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Fails if, within five seconds, the mark stays put and no new toast is shown, for example
		// when a change succeeds on the site but the list is not refreshed.
		assertTrue(Device.settle(() -> !marked().equals(before) || ShadowToast.shownToastCount() > toasts, 5000));
	}

	View tab(int i) {
		// Index 0 is the tab this class returns to, and index 1 is the tab favouritesTab reads.
		return ((ViewGroup) activity.findViewById(R.id.linearLayout_Tabs)).getChildAt(i);
	}

	List<String> favouritesTab() {
		// menu_tab_show is sent before and again after the tab clicks, and tab 0 is pressed back,
		// so the screen returns to the state the test left it in.
		activity.onMenuItemClick(R.id.menu_tab_show);
		tab(1).performClick();
		List<String> list = shown(v -> true);
		tab(0).performClick();
		activity.onMenuItemClick(R.id.menu_tab_show);
		return list;
	}

	List<Integer> favouriteRows() {
		DBHelper db = DBHelper.getInstance();
		db.open();
		// Favourites are theme_label rows with label_id 0 for card_id 1, sorted by theme_seq;
		// List.of(1, 2) therefore means the themes with seq 1 and 2.
		Cursor c = db.query("theme_label", new String[] { "theme_seq" }, "card_id = 1 and label_id = 0", null, null, null, "theme_seq");
		List<Integer> seqs = new ArrayList<>();
		while (c.moveToNext()) seqs.add(c.getInt(0));
		c.close();
		// The cursor is closed before the database, since it reads through it.
		db.close();
		return seqs;
	}

	String clip() {
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** Reload image deletes the thumbnail and fetches it again: a broken file becomes the site's image. */
	void assertReloads(Runnable action) throws Exception {
		// A one-byte file is written over this thumbnail. Any real image is longer, so length > 1
		// shows that the file was fetched again.
		File image = new File(activity.getFilesDir(), "3f2a9c1e00000002.jpg");
		Files.write(image.toPath(), new byte[] { 1 });
		action.run();
		assertTrue(Device.settle(() -> image.length() > 1, 5000));
	}

	@Test
	public void tapShowsPreviewAndSetChangesTheTheme() throws Exception {
		AlertDialog dialog = tap("スペシャルナイト");
		assertEquals("スペシャルナイト", ((TextView) dialog.findViewById(R.id.textView_ThemeTitle)).getText().toString());
		ImageView preview = (ImageView) dialog.findViewById(R.id.imageView_ThemePreview);
		// The preview loads off the main thread, so the test waits for both visibility and a
		// drawable.
		assertTrue(Device.settle(() -> preview.getVisibility() == View.VISIBLE && preview.getDrawable() != null, 5000));
		// A successful load also saves the preview under files/preview.
		assertTrue(new File(activity.getFilesDir(), "preview/002.jpg").exists());
		set(dialog);
		// The site, not only the screen, must hold the new theme id.
		assertEquals("7d4b8e6a00000004", site.currentThemeId(CARD));
		assertEquals("スペシャルナイト", marked());
		Device.screenshot(activity, new File("target/theme-changed.png"));
	}

	@Test
	public void changeTheSiteRefusesShowsFailure() throws Exception {
		// The site no longer has this theme for the card, so it refuses the change.
		site.removeTheme(CARD, "7d4b8e6a00000002");
		set(tap("青い空"));
		assertEquals(activity.getString(R.string.message_theme_change_failed), ShadowToast.getTextOfLatestToast());
		// A refused change leaves both the site and the mark on the theme from setUp.
		assertEquals("7d4b8e6a00000006", site.currentThemeId(CARD));
		assertEquals("リッチブルー", marked());
	}

	@Test
	public void setLeavesTheScreenFreeOnASlowSiteAndFailsWithoutIt() throws Exception {
		AlertDialog dialog = tap("青い空");
		// The site is slow to answer the login: the screen must not wait for it.
		site.hold("/t/auth.jsp");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("リッチブルー", marked());
		site.release();
		// Releasing the held login lets the same change finish and move the mark.
		assertTrue(Device.settle(() -> marked().equals("青い空"), 5000));
		// With the site gone, the next change can only end in the failure toast, which is the exit
		// set waits for.
		site.stop();
		set(tap("ようこそテーマ"));
		assertEquals(activity.getString(R.string.message_theme_change_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("青い空", marked());
	}

	@Test
	public void themeMenuChangesFavouritesReloadsAndCopies() throws Exception {
		choose(longPress("青い空"), R.string.change_to_this_theme);
		set((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("7d4b8e6a00000002", site.currentThemeId(CARD));
		assertEquals("青い空", marked());

		choose(longPress("青い空"), R.string.set_favorites);
		// 青い空 is the theme with theme_seq 2.
		assertEquals(List.of(2), favouriteRows());
		assertEquals(List.of("青い空"), favouritesTab());
		choose(longPress("青い空"), R.string.clear_favorites);
		assertEquals(List.of(), favouriteRows());
		assertEquals(List.of(), favouritesTab());

		// The reload runs inside assertReloads, after the broken file has been written.
		assertReloads(() -> choose(longPress("青い空"), R.string.reload_image));
		choose(longPress("青い空"), R.string.copy_name);
		assertEquals("青い空", clip());
	}

	void popup(int item) {
		// Each call opens a new tap dialog and cancels it at the end, so the next call's tap does
		// not reuse it.
		AlertDialog dialog = tap("青い空");
		dialog.findViewById(R.id.imageButton_theme_menu).performClick();
		// The support PopupMenu used by the dialog hands on to android.widget.PopupMenu, which is
		// why Robolectric's shadow sees it.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener with the menu item directly; the popup is never drawn.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		dialog.cancel();
	}

	@Test
	public void setDialogPopupFavouritesReloadsAndCopies() throws Exception {
		popup(R.id.menu_favorite);
		assertEquals(List.of(2), favouriteRows());
		assertEquals(List.of("青い空"), favouritesTab());
		popup(R.id.menu_clear_favorite);
		assertEquals(List.of(), favouriteRows());
		assertReloads(() -> popup(R.id.menu_reload_image));
		popup(R.id.menu_copy_name);
		assertEquals("青い空", clip());
	}

	@Test
	public void selectModeSetsAndReleasesFavouriteForAll() {
		TextView button = (TextView) activity.findViewById(R.id.button_select_mode);
		button.performClick();
		assertEquals(activity.getString(R.string.select_mode_on), button.getText().toString());
		// In select mode a tap selects the row instead of changing the theme; the returned dialog
		// is ignored.
		tap("青い空");
		tap("ようこそテーマ");
		assertEquals(List.of("青い空", "ようこそテーマ"), shown(v -> v._selected));
		AlertDialog menu = longPress("青い空");
		// The menu's message ends with the number of selected rows, here 2.
		assertTrue(shadowOf(menu).getMessage().toString().endsWith(" 2"));
		choose(menu, R.string.set_favorites);
		// The menu acts on every selected row, so both seqs 1 and 2 get a favourite row.
		assertEquals(List.of(1, 2), favouriteRows());
		assertEquals(List.of("青い空", "ようこそテーマ"), favouritesTab());

		tap("青い空");
		tap("ようこそテーマ");
		// Clearing from the menu while both are selected removes both favourite rows.
		choose(longPress("青い空"), R.string.clear_favorites);
		assertEquals(List.of(), favouriteRows());
		button.performClick();
		assertEquals(activity.getString(R.string.select_mode_off), button.getText().toString());
		// Turning select mode off clears every selection.
		assertEquals(List.of(), shown(v -> v._selected));
		// No tap in select mode has changed the theme on the site.
		assertEquals("7d4b8e6a00000006", site.currentThemeId(CARD));
	}

	@Test
	public void randomChangePicksAShownTheme() throws Exception {
		// Only the favourites tab's two themes are shown, neither of them the current one.
		for (String title : new String[] { "青い空", "ようこそテーマ" }) choose(longPress(title), R.string.set_favorites);
		activity.onMenuItemClick(R.id.menu_tab_show);
		tab(1).performClick();
		// The random pick draws from the rows shown, here only the two favourites.
		activity.onMenuItemClick(R.id.menu_random_change);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog hides the pick's name until Set is pressed.
		assertEquals("???", ((TextView) dialog.findViewById(R.id.textView_ThemeTitle)).getText().toString());
		set(dialog);
		assertTrue(List.of("青い空", "ようこそテーマ").contains(site.currentThemeName(CARD)));
		// The mark must move to whichever of the two the site now holds.
		assertEquals(site.currentThemeName(CARD), marked());
	}
}
