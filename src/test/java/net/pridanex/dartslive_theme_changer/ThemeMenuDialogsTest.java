/*
 * Robolectric tests that open the premium theme chance and written oracle dialogs from the main
 * screen's buttons against a local site server. setUp resets the app, starts the site, writes
 * IsBootRenewal as false, stores one card and launches the app. Each test presses the dialog's
 * action button and waits for either a result layout or the dialog closing. A second try on the
 * same card must show the already-done message. The last test covers a site in maintenance, which
 * shows a toast, and a refused password, which opens card re-entry.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium theme chance and the written oracle, opened from the main screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ThemeMenuDialogsTest {
	private static final String CARD = "1234567890123456";
	private SiteServer _site;
	private Activity _main;
	private int _card;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		_site = Device.startSite();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the value is in place before launch() starts the
		// activity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsBootRenewal", false).commit();
		// The returned card id names the image file the premium chance saves.
		_card = Device.addCard("A", _site.cardNo(CARD), _site.pass(CARD));
		_main = Device.launch();
	}

	@After
	public void tearDown() {
		_site.stop();
	}

	private static boolean shown(Dialog dialog, int id) {
		// Throws a NullPointerException if the dialog has no view with this id.
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void premiumChanceWinsThemeOnceAndRefreshesList() throws Exception {
		_main.findViewById(R.id.button_premium_theme_chance).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_premium_theme_chance_challenge).performClick();
		// The challenge runs off the main thread, so the test waits up to ten seconds for the
		// result layout.
		assertTrue(Device.settle(() -> shown(dialog, R.id.linearLayout_premium_theme_challenge), 10000));
		assertEquals("プレミアムゴールド", ((TextView) dialog.findViewById(R.id.textView_ThemeName)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.imageView_ThemeIcon)).getDrawable());
		// The won theme's image is saved in the data directory as the card id plus ".jpg".
		assertTrue(new File(Utilities.GetDataDirectory(_main) + _card + ".jpg").exists());
		dialog.dismiss();
		// The won theme joins the card's list through the refresh that the dismissal starts.
		assertTrue(Device.settle(() -> ((Dartslive_theme_changerActivity) _main).findViewById(R.id.progressBar_Refresh)
				.getVisibility() != View.VISIBLE && Device.texts(_main.findViewById(R.id.textView_num)).contains("8"), 15000));

		_main.findViewById(R.id.button_premium_theme_chance).performClick();
		final Dialog again = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.button_premium_theme_chance_challenge).performClick();
		assertTrue(Device.settle(() -> shown(again, R.id.linearLayout_premium_theme_challenge), 10000));
		// The same card's second challenge gets the already-challenged text instead of a theme.
		assertEquals(_main.getString(R.string.premium_theme_chance_already_challenged),
				((TextView) again.findViewById(R.id.textView_ResultMessage)).getText().toString());
	}

	@Test
	public void writtenOracleShowsScoresThenAlready() throws Exception {
		_main.findViewById(R.id.button_written_oracle).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_draw_written_oracle).performClick();
		assertTrue(Device.settle(() -> shown(dialog, R.id.linearLayout_written_oracle_result), 10000));
		int sum = 0;
		for (int id : new int[] { R.id.textView_written_oracle_throw_one, R.id.textView_written_oracle_throw_two,
				R.id.textView_written_oracle_throw_three }) {
			String dart = ((TextView) dialog.findViewById(id)).getText().toString();
			// Each throw is a letter and a number. "S" multiplies by 1, "D" by 2 and "T" by 3, so
			// "T20" gives 60 and "D16" gives 32. Any other letter gives indexOf -1 and so 0.
			sum += Integer.parseInt(dart.substring(1)) * ("SDT".indexOf(dart.charAt(0)) + 1);
		}
		// The round score must equal the sum of the three throws.
		assertEquals("ROUND SCORE: " + sum,
				((TextView) dialog.findViewById(R.id.textView_written_oracle_round_score)).getText().toString());
		dialog.dismiss();

		_main.findViewById(R.id.button_written_oracle).performClick();
		final Dialog again = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.button_draw_written_oracle).performClick();
		assertTrue(Device.settle(() -> shown(again, R.id.linearLayout_written_oracle_result), 10000));
		// A second draw on the same card shows the already-drawn text.
		assertEquals(_main.getString(R.string.written_oracle_already),
				((TextView) again.findViewById(R.id.textView_written_oracle_result_message)).getText().toString());
	}

	@Test
	public void maintenanceAndRefusedPasswordEndTheDialogs() throws Exception {
		// The result is not asserted; this only gives a refresh in progress up to ten seconds to
		// finish before the site changes mode.
		Device.settle(() -> _main.findViewById(R.id.progressBar_Refresh).getVisibility() != View.VISIBLE, 10000);
		_site.setMaintenance(true);
		_main.findViewById(R.id.button_written_oracle).performClick();
		final Dialog oracle = ShadowDialog.getLatestDialog();
		oracle.findViewById(R.id.button_draw_written_oracle).performClick();
		// During maintenance, the dialog closes itself instead of showing a result.
		assertTrue(Device.settle(() -> !oracle.isShowing(), 10000));
		assertEquals(_main.getString(R.string.message_server_maiintenance), ShadowToast.getTextOfLatestToast());
		// Maintenance does not send the user to any other screen.
		assertNull(shadowOf(_main).getNextStartedActivity());

		// The site no longer takes the stored password: each dialog closes into the card's re-entry.
		_site.setMaintenance(false);
		DBHelper.getInstance().open();
		// With no where clause, every stored card's password is changed.
		DBHelper.getInstance().execSQL("update card_data set password = ?", new Object[] { "0" });
		DBHelper.getInstance().close();
		// Each pair is the main-screen button and the action button in the dialog it opens.
		for (int[] ids : new int[][] { { R.id.button_premium_theme_chance, R.id.button_premium_theme_chance_challenge },
				{ R.id.button_written_oracle, R.id.button_draw_written_oracle } }) {
			_main.findViewById(ids[0]).performClick();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(ids[1]).performClick();
			assertTrue(Device.settle(() -> !dialog.isShowing(), 10000));
			Intent entry = shadowOf(_main).getNextStartedActivity();
			assertEquals(InputCardInfoActivity.class.getName(), entry.getComponent().getClassName());
			// getIntExtra returns -1 when the extra is missing, so that case fails too.
			assertEquals(2, entry.getIntExtra("type", -1));
		}
	}
}
