/*
 * Stands in for the device: the app's host here is Robolectric. Starts the stand-in site, launches
 * activities, lets the main looper and the app's worker threads settle, reads the texts on screen
 * and draws the screen into a PNG. Used by the start (Start.java) and by the tests.
 */
package device;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.pridanex.dartslive_theme_changer.DBHelper;
import site.SiteServer;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	/** The app's singletons live as long as the JVM; each run starts them anew, as a new process would. */
	public static void resetApp() throws Exception {
		reset("net.pridanex.dartslive_theme_changer.Common", "_context", null);
		reset("net.pridanex.dartslive_theme_changer.DBHelper", "_instance", null);
		reset("net.pridanex.dartslive_theme_changer.Dartslive_theme_changerActivity", "_instance", null);
		reset("net.pridanex.dartslive_theme_changer.Dartslive_theme_changerActivity", "_randomChangeRunning", false);
		reset("net.pridanex.dartslive_theme_changer.ThemeMenuGetThread", "_nowPoint", null);
		reset("net.pridanex.dartslive_theme_changer.Analytics", "_tracker", null);
		reset("net.pridanex.dartslive_theme_changer.Analytics", "_enable", false);
	}

	private static void reset(String className, String field, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Stores a card as registration leaves it, before the app starts; returns its id. */
	public static int addCard(String name, String cardNo, String password) {
		DBHelper.Initialize(RuntimeEnvironment.getApplication());
		DBHelper db = DBHelper.getInstance();
		db.open();
		ContentValues card = new ContentValues();
		card.put("priority", 0);
		card.put("card_name", name);
		card.put("card_no", cardNo);
		card.put("password", password);
		int id = (int) db.insert("card_data", null, card);
		db.close();
		return id;
	}

	/**
	 * Starts the stand-in site and sends every http:// request of the app to it. As on a device (the app targets
	 * SDK 22), a connection made on the main thread is refused with NetworkOnMainThreadException.
	 */
	public static SiteServer startSite() throws Exception {
		SiteServer site = SiteServer.start();
		site.useAsProxy();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
				return Collections.singletonList("http".equals(uri.getScheme())
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", site.port())) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		return site;
	}

	/** The manifest's launcher activity, started as the launcher starts it. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		return Robolectric.buildActivity(cls, main).setup().get();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return null;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	public static void settle(long millis) throws InterruptedException {
		settle(() -> false, millis);
	}

	/** The texts of the visible TextViews (buttons included), in layout order. */
	public static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		collect(view, list);
		return list;
	}

	private static void collect(View view, List<String> list) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			list.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), list);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
