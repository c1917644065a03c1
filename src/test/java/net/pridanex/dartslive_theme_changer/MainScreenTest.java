/*
 * Robolectric test that seeds one card and three themes straight into the database, launches the
 * main activity with boot renewal off, and checks the theme grid, the ten-row menu, the card
 * label, the select-mode text and the ad frame in one pass before saving a screenshot.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The context is set before SetSettings so the settings call has one to use.
		Common.SetContext(app);
		// Only the stand-in banner network is drawn, so the ad frame shows it.
		Common.SetSettings("0\n1\n100");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsBootRenewal", false).commit();
		// addCard runs before the theme inserts, which take its row to be card_id 1.
		Device.addCard("Card A", "c1", "p1");
		DBHelper db = DBHelper.getInstance();
		db.open();
		String[] names = { "Blue Sky", "Night", "Welcome" };
		for (int i = 0; i < names.length; i++) {
			ContentValues theme = new ContentValues();
			theme.put("card_id", 1);
			theme.put("name", names[i]);
			theme.put("date", "2026/01/0" + (i + 1));
			// Types 1 to 3 and seq 1 to 3 follow the loop index.
			theme.put("type", i + 1);
			theme.put("filename", "none.jpg");
			theme.put("id", "000000000000000" + i);
			theme.put("seq", i + 1);
			theme.put("copy_available", 0);
			theme.put("fromname", "");
			theme.put("name_half", names[i].toLowerCase());
			theme.put("fromname_half", "");
			db.insert("theme", null, theme);
		}
		db.close();
	}

	@Test
	public void launchShowsMenuRowsThemesButtonsAndAd() throws Exception {
		Activity activity = Device.launch();
		// A short wait lets the grid load and lay out before it is read.
		Device.settle(300);

		GridView grid = (GridView) activity.findViewById(R.id.gridView_ThemeList);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((ThemeInfo) grid.getAdapter().getItem(i)).getTitle());
		}
		assertEquals(3, titles.size());
		// containsAll ignores order, since only presence is checked here.
		assertTrue(titles.containsAll(java.util.Arrays.asList("Blue Sky", "Night", "Welcome")));
		// Child views exist only once the grid is laid out, so this shows it was drawn.
		assertTrue(grid.getChildCount() > 0);

		activity.findViewById(R.id.button_menu).performClick();
		Device.settle(300);
		ListView menu = (ListView) activity.getWindow().getDecorView().findViewById(R.id.listView_MenuList);
		assertEquals(10, menu.getAdapter().getCount());
		assertTrue(Device.texts(menu).contains(activity.getString(R.string.menu_exit)));
		// A second click on the menu button closes the menu again before the screen texts are
		// read.
		activity.findViewById(R.id.button_menu).performClick();
		Device.settle(300);

		List<String> texts = Device.texts(activity.getWindow().getDecorView());
		assertTrue(texts.contains("[Card A]"));
		assertTrue(texts.contains(activity.getString(R.string.select_mode_off)));
		ViewGroup ad = (ViewGroup) activity.findViewById(R.id.linearLayout_ad);
		// The ad frame holds exactly one child view, the banner added for the network set above.
		assertEquals(1, ad.getChildCount());
		assertTrue(texts.contains("AD"));
		Device.screenshot(activity, new File("target/main-screen.png"));
	}
}
