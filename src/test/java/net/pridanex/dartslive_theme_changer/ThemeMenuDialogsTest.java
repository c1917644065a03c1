package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The premium theme chance and the written oracle, opened from the main screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ThemeMenuDialogsTest {
	private static final String CARD = "1234567890123456";
	private SiteServer _site;
	private Activity _main;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		_site = Device.startSite();
		android.app.Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsBootRenewal", false).commit();
		Device.addCard("A", _site.cardNo(CARD), _site.pass(CARD));
		_main = Device.launch();
	}

	@After
	public void tearDown() {
		_site.stop();
	}

	private static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void premiumChanceWinsThemeOnceAndRefreshesList() throws Exception {
		_main.findViewById(R.id.button_premium_theme_chance).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_premium_theme_chance_challenge).performClick();
		assertTrue(Device.settle(() -> shown(dialog, R.id.linearLayout_premium_theme_challenge), 10000));
		assertEquals("プレミアムゴールド", ((TextView) dialog.findViewById(R.id.textView_ThemeName)).getText().toString());
		dialog.dismiss();
		// The won theme joins the card's list through the refresh that the dismissal starts.
		assertTrue(Device.settle(() -> ((Dartslive_theme_changerActivity) _main).findViewById(R.id.progressBar_Refresh)
				.getVisibility() != View.VISIBLE && Device.texts(_main.findViewById(R.id.textView_num)).contains("8"), 15000));

		_main.findViewById(R.id.button_premium_theme_chance).performClick();
		final Dialog again = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.button_premium_theme_chance_challenge).performClick();
		assertTrue(Device.settle(() -> shown(again, R.id.linearLayout_premium_theme_challenge), 10000));
		assertEquals(_main.getString(R.string.premium_theme_chance_already_challenged),
				((TextView) again.findViewById(R.id.textView_ResultMessage)).getText().toString());
	}

	@Test
	public void writtenOracleShowsScoresThenAlready() throws Exception {
		_main.findViewById(R.id.button_written_oracle).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_draw_written_oracle).performClick();
		assertTrue(Device.settle(() -> shown(dialog, R.id.linearLayout_written_oracle_result), 10000));
		assertTrue(((TextView) dialog.findViewById(R.id.textView_written_oracle_round_score)).getText().toString()
				.startsWith("ROUND SCORE: "));
		assertTrue(shown(dialog, R.id.textView_written_oracle_throw_three));
		dialog.dismiss();

		_main.findViewById(R.id.button_written_oracle).performClick();
		final Dialog again = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.button_draw_written_oracle).performClick();
		assertTrue(Device.settle(() -> shown(again, R.id.linearLayout_written_oracle_result), 10000));
		assertEquals(_main.getString(R.string.written_oracle_already),
				((TextView) again.findViewById(R.id.textView_written_oracle_result_message)).getText().toString());
	}
}
