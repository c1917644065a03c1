/*
 * Drives the random auto change end to end under Robolectric against a local site server. setUp
 * seeds one card row, launches the main screen and waits for its seven themes; start() then fills
 * the menu dialog and runs the service by hand with the intent the activity requested. Robolectric
 * neither starts services nor fires alarms by itself, so fire() sends an alarm's PendingIntent and
 * hands the resulting start intent to the same ServiceController. The helpers read the
 * application's shadow state (broadcasts, scheduled alarms, notifications), so theme-change counts
 * add up across a whole test and the assertions compare running totals.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The random auto change: the menu row starts RandomChangeService, which changes the theme on alarms until cancelled. */
@RunWith(RobolectricTestRunner.class)
public class RandomAutoChangeTest {
	/**
	 * Sixteen-digit card ID; the site server turns it into the stored card number and password
	 * through cardNo and pass.
	 */
	static final String CARD = "1234567890123456";
	Application app = RuntimeEnvironment.getApplication();
	SiteServer site;
	Dartslive_theme_changerActivity activity;
	/**
	 * Set by start() and reused by fire() and the cancel step, so every start command reaches the
	 * same service instance; a second start() replaces it.
	 */
	ServiceController<RandomChangeService> service;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		site = Device.startSite();
		DBHelper.Initialize(app);
		DBHelper.getInstance().open();
		// The card is stored in the encoded form the site produces, so the service can log in with
		// it.
		DBHelper.getInstance().execSQL("insert into card_data(priority, card_name, card_no, password) values (0, 'Taro', ?, ?)",
				new Object[] { site.cardNo(CARD), site.pass(CARD) });
		DBHelper.getInstance().close();
		activity = (Dartslive_theme_changerActivity) Device.launch();
		// The start intent carries the themes shown in the grid, so the grid must hold its seven
		// entries before the menu row is used.
		assertTrue(Device.settle(() -> ((GridView) activity.findViewById(R.id.gridView_ThemeList)).getCount() == 7, 10000));
		// One change is expected at once: the first start command changes the theme before any
		// alarm fires.
		start("5", 1);
	}

	/** The menu row opens the dialog; OK keeps the values and starts the service with the shown themes. */
	void start(String interval, int changes) throws Exception {
		activity.onMenuItemClick(R.id.menu_random_auto_change);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText_interval)).setText(interval);
		((EditText) dialog.findViewById(R.id.editText_duration)).setText("60");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the OK click, such as saving the values and requesting the
		// service start, before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60, activity.getSharedPref().getInt("AutoRandomDuration", 0));
		// getNextStartedService consumes the recorded start, so later calls only see newer starts.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(7, start.getStringArrayListExtra("themeList").size());
		// Flags 0 and startId 1; fire() and the cancel step pass ids 2 and 3.
		service = Robolectric.buildService(RandomChangeService.class, start).create().startCommand(0, 1);
		// The count is cumulative: 1 after setUp, and 3 after the restart in the first test (two
		// earlier changes plus the new immediate one).
		assertTrue(Device.settle(() -> changes().size() == changes, 5000));
	}

	@After
	public void tearDown() {
		site.stop();
	}

	List<Intent> changes() {
		List<Intent> list = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) if ("ThemeChange".equals(i.getAction())) list.add(i);
		return list;
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	String menuRow() {
		ListView menu = (ListView) activity.getWindow().getDecorView().findViewById(R.id.listView_MenuList);
		// Position 2 of the menu list is the random auto change row, whose label switches between
		// the start and cancel strings.
		return ((TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.textView_menu_name)).getText().toString();
	}

	/** The site's current theme, the broadcast and the main screen's mark agree. */
	void assertChangedTo(Intent change) {
		String name = site.currentThemeName(CARD);
		assertEquals(name, change.getStringExtra("theme_name"));
		// The broadcast's image ID only has to end with the site's theme ID, so any prefix is
		// allowed.
		assertTrue(change.getStringExtra("image_id").endsWith(site.currentThemeId(CARD)));
		GridView grid = (GridView) activity.findViewById(R.id.gridView_ThemeList);
		List<String> marked = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			ThemeView v = (ThemeView) grid.getAdapter().getView(i, null, grid);
			if (v._isNowTheme) marked.add(v._title);
		}
		// Exactly one grid entry may carry the current-theme mark, and it must be the site's
		// current theme.
		assertEquals(List.of(name), marked);
	}

	/** The alarm manager starts the service with the alarm's intent. */
	void fire(ScheduledAlarm alarm, int id) throws Exception {
		// Sending the PendingIntent records a service start on the shadow application; the next
		// line delivers that intent to the running service with the given startId.
		alarm.operation.send();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, id);
	}

	@Test
	public void changesNowAndOnTheAlarmUntilCancelled() throws Exception {
		assertChangedTo(changes().get(0));
		long now = System.currentTimeMillis();
		List<ScheduledAlarm> alarms = alarms();
		// Two alarms are expected, the next change and the end, in that order.
		assertEquals(2, alarms.size());
		ScheduledAlarm next = alarms.get(0), end = alarms.get(1);
		assertEquals("exec", shadowOf(next.operation).getSavedIntent().getStringExtra("type"));
		// Interval 5 gives 5 * 60000 = 300000 ms; the 5000 ms delta absorbs the time since the
		// alarm was scheduled.
		assertEquals(5 * 60000, next.triggerAtTime - now, 5000);
		assertEquals("end", shadowOf(end.operation).getSavedIntent().getStringExtra("type"));
		assertEquals(60 * 60000, end.triggerAtTime - now, 5000);
		// The notification's content intent must reopen the main activity.
		assertEquals(1, notifications().size());
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Dartslive_theme_changerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(activity.getString(R.string.menu_random_auto_change_cancel), menuRow());

		fire(next, 2);
		assertTrue(Device.settle(() -> changes().size() == 2, 5000));
		assertChangedTo(changes().get(1));
		// After an exec alarm the service schedules the next one, so the total stays at two.
		assertEquals(2, alarms().size());

		// Cancel: the menu row stops the service, which the system then destroys.
		activity.onMenuItemClick(R.id.menu_random_auto_change);
		// The click requests another service start, which is delivered here with startId 3, and
		// the service must stop itself.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Robolectric does not destroy a service on stopSelf, so destroy is called explicitly
		// before the alarm and notification lists are checked.
		service.destroy();
		assertEquals(List.of(), alarms());
		assertEquals(List.of(), notifications());
		assertEquals(activity.getString(R.string.menu_random_auto_change), menuRow());

		// Started again with another interval: the next alarm runs with the new settings.
		start("10", 3);
		// The alarm list was empty after the cancel, so index 0 is the new start's exec alarm.
		next = alarms().get(0);
		assertEquals(10 * 60000, next.triggerAtTime - System.currentTimeMillis(), 5000);
		fire(next, 2);
		assertTrue(Device.settle(() -> changes().size() == 4, 5000));
		// The rescheduled alarm also uses 10 minutes (600000 ms), so the restart's interval is
		// kept beyond the first alarm.
		assertEquals(10 * 60000, alarms().get(0).triggerAtTime - System.currentTimeMillis(), 5000);
	}

	@Test
	public void maintenancePageMakesNoBroadcast() throws Exception {
		// The site is switched before the alarm fires, so the change attempt meets the maintenance
		// page.
		site.setMaintenance(true);
		fire(alarms().get(0), 2);
		// With no broadcast to wait for, the test reaches the private worker thread by reflection
		// and joins it instead.
		Field thread = RandomChangeService.class.getDeclaredField("_randomChangeThread");
		thread.setAccessible(true);
		((Thread) thread.get(service.get())).join(5000);
		// Flushes anything the thread posted to the main looper before counting.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the change from setUp remains, so the maintenance page produced no broadcast.
		assertEquals(1, changes().size());
	}
}
