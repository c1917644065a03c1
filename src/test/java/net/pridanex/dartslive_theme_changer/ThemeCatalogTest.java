/*
 * Covers the theme catalog screen against a local site server. open() follows the menu row and
 * waits until the count, the progress bar and the downloaded images all agree, and the site's
 * request log shows that a second visit asks only for what is newer than the stored revision. The
 * test then drives filter, sort, small view, preview and reload in turn, and finally destroys the
 * screen through its lifecycle controller. workers() counts threads running a nested class of the
 * catalog activity, measured against a count taken before the first visit.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeCatalogTest {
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
		// Boot refresh is off, so the launch does not fetch points.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsBootRenewal", false).commit();
		// The card is added in the site's encoded form.
		Device.addCard("Card A", site.cardNo(CARD), site.pass(CARD));
		main = (Dartslive_theme_changerActivity) Device.launch();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/**
	 * Opens the catalog from the menu row and waits until the list, its count and every image are in. Under
	 * Robolectric, drawing a missing image leaves an empty file behind, so only non-empty files count.
	 */
	ThemeCatalogActivity open(int themes) throws Exception {
		main.onMenuItemClick(R.id.menu_catalog);
		ThemeCatalogActivity catalog = (ThemeCatalogActivity) Device.follow(main);
		TextView num = (TextView) catalog.findViewById(R.id.textView_num);
		File dir = catalog.getFilesDir();
		// All three conditions must hold within 10 s; the file filter only counts non-empty .jpg
		// files.
		assertTrue(Device.settle(() -> num.getText().toString().equals(String.valueOf(themes))
				&& catalog.findViewById(R.id.progressBar_Refresh).getVisibility() != View.VISIBLE
				&& dir.listFiles((d, n) -> n.endsWith(".jpg") && new File(d, n).length() > 0).length == themes, 10000));
		return catalog;
	}

	static List<String> titles(Activity a) {
		GridView grid = (GridView) a.findViewById(R.id.gridView_ThemeList);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) list.add(((ThemeInfo) grid.getAdapter().getItem(i)).getTitle());
		return list;
	}

	/**
	 * Reads the first row of library_revision, so that row must exist.
	 */
	static int revision() {
		DBHelper db = DBHelper.getInstance();
		db.open();
		Cursor c = db.query("library_revision", new String[] { "revision" }, null, null, null, null, null);
		c.moveToFirst();
		int r = c.getInt(0);
		c.close();
		db.close();
		return r;
	}

	/** Threads running code of the catalog screen. */
	static long workers() {
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(f -> f.getClassName().startsWith(ThemeCatalogActivity.class.getName() + "$"))).count();
	}

	@Test
	public void catalogListsStoresRevisionFetchesOnlyWhatIsNewFiltersAndPreviews() throws Exception {
		// Taken before any visit, since threads from elsewhere may already be running.
		long idle = workers();
		ThemeCatalogActivity catalog = open(5);
		assertEquals(5, titles(catalog).size());
		assertTrue(titles(catalog).contains("スペシャルナイト"));
		// The stored revision is 5 after the first load of five themes.
		assertEquals(5, revision());
		back(catalog);

		// Adds a sixth theme at revision 6 for the next visit.
		site.addCatalogTheme("7b2c4d6e00006001", 6, "ＮＥＷ　Ｓｔａｒ", 2, null);
		// Index into the request log, so that only this visit's requests are checked.
		int before = site.requests().size();
		catalog = open(6);
		assertTrue(titles(catalog).contains("ＮＥＷ　Ｓｔａｒ"));
		assertEquals(6, revision());
		List<String> asked = site.requests().subList(before, site.requests().size());
		// Only two requests: the catalog query with the stored revision 5 and the new theme's
		// image; the five cached images are not fetched again.
		assertEquals(2, asked.size());
		assertTrue(asked.contains("www.theme-server.example/catalog {revision=5}"));
		assertTrue(asked.contains("www.theme-server.example/catalog_image/7b2c4d6e00006001.jpg"));

		// A title filter in half-width lower case finds the full-width title.
		catalog.findViewById(R.id.filter_set).performClick();
		AlertDialog filters = (AlertDialog) ShadowDialog.getLatestDialog();
		filters.findViewById(R.id.button_add_filter).performClick();
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) filter.findViewById(R.id.editText_Filter_ThemeName)).setText("new star");
		filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// OK on the filter, then OK on the filter list to apply it.
		filters.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		assertEquals(List.of("ＮＥＷ　Ｓｔａｒ"), titles(catalog));
		// The counter shows one match out of the total.
		assertTrue(Device.texts(catalog.getWindow().getDecorView()).contains("1 / "));

		// Sorting by title, then the small view, which is kept for the next visit.
		back(catalog);
		catalog.findViewById(R.id.button_sort).performClick();
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		((ListView) sort.findViewById(R.id.listView_SortType)).setItemChecked(0, true);
		((CheckBox) sort.findViewById(R.id.checkBox_by_type)).setChecked(false);
		sort.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		List<String> sorted = new ArrayList<String>(titles(catalog));
		// The expected order comes from the Japanese collator applied to the same titles.
		sorted.sort(java.text.Collator.getInstance(java.util.Locale.JAPANESE));
		assertEquals(sorted, titles(catalog));
		catalog.findViewById(R.id.small_view).performClick();
		GridView grid = (GridView) catalog.findViewById(R.id.gridView_ThemeList);
		assertTrue(((ThemeInfo) grid.getAdapter().getItem(0)).isSmallView());
		// The small-view choice is saved in the default preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(catalog).getBoolean("ThemeLibrarySmallView", false));

		// The preview asks the theme server for the theme number and shop and shows that number's image.
		Device.settle(100);
		int special = titles(catalog).indexOf("スペシャルナイト");
		grid.performItemClick(grid.getChildAt(special), special, special);
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(Device.settle(() -> preview.findViewById(R.id.imageView_ThemePreview).getVisibility() == View.VISIBLE, 5000));
		assertTrue(site.requests().contains("www.theme-server.example/theme_no_shop {imageID=3f2a9c1e00000004}"));
		// The preview image is requested by the number the theme server returned.
		assertTrue(site.requests().contains("www.theme-server.example/preview/002.jpg"));
		assertEquals("http://search.dartslive.jp/shop/S0042",
				((TextView) preview.findViewById(R.id.textView_ShopSearchURL)).getText().toString());
		preview.dismiss();

		// Its reload action (long press) drops the cached preview and fetches the thumbnail again.
		File cached = new File(catalog.getFilesDir(), "preview/002.jpg");
		assertTrue(cached.exists());
		// The long-click listener is called directly to open the item menu.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(special), special, special);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_Menu);
		// Item 0 of the menu is the reload action.
		menu.performItemClick(null, 0, 0);
		assertTrue(!cached.exists());
		String thumb = "www.theme-server.example/catalog_image/3f2a9c1e00000004.jpg";
		// The thumbnail is requested a second time: once on the first load and once on reload.
		assertTrue(Device.settle(() -> site.requests().stream().filter(thumb::equals).count() == 2, 5000));
		back(catalog);

		// Destroyed by the system instead of the Back key (as on rotation), the screen's workers end too.
		main.onMenuItemClick(R.id.menu_catalog);
		// Built through a controller so the test can run pause, stop and destroy itself.
		ActivityController<ThemeCatalogActivity> screen = Robolectric.buildActivity(ThemeCatalogActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		assertTrue(Device.settle(() -> titles(screen.get()).size() == 6
				&& screen.get().findViewById(R.id.FrameLayout_Progress).getVisibility() == View.GONE, 10000));
		screen.pause().stop().destroy();
		// Within 5 s the count falls back to the baseline taken before the first visit.
		assertTrue(Device.settle(() -> workers() <= idle, 5000));
	}

	static void back(Activity a) {
		// Calls onKeyDown directly instead of dispatching the event.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
