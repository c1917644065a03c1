package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.jalreza.interstitial.AdstirInterstitialMediationAdapter;
import com.jalreza.legacyintersitial.AdstirLegacyInterstitial;
import com.jalreza.legacyintersitial.mediationadapter.AdapterFactory;
import com.jalreza.webview.AdstirMraidView;
import com.jalreza.webview.mediationadapter.NativeBannerAdapterBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import device.Device;
import site.SiteServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's banner and analytics code on the ad and analytics stand-ins, and the ad SDK files it carries. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {
	static final String CARD = "1234567890123456";
	SiteServer site;

	@Before
	public void setUp() throws Exception {
		Device.resetApp();
		site = Device.startSite();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Common.SetContext(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsBootRenewal", false).commit();
		Device.addCard("Card A", site.cardNo(CARD), site.pass(CARD));
	}

	@After
	public void tearDown() {
		Common.SetSettings("1\n1\n100");
		site.stop();
	}

	static int banners(View view) {
		int n = view instanceof AdstirMraidView ? 1 : 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += banners(((ViewGroup) view).getChildAt(i));
		return n;
	}

	static List<String> hits() {
		List<String> list = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) list.add(item.msg);
		return list;
	}

	@Test
	public void everyScreenWithABannerShowsItUnlessNoNetworkIsPicked() throws Exception {
		Common.SetSettings("0\n1\n100");
		Dartslive_theme_changerActivity main = (Dartslive_theme_changerActivity) Device.launch();
		assertEquals(1, banners(main.findViewById(R.id.linearLayout_ad)));
		List<Activity> screens = new ArrayList<Activity>();
		for (int menu : new int[] { R.id.menu_catalog, R.id.menu_available_purchase, R.id.menu_setting }) {
			main.onMenuItemClick(menu);
			screens.add(Device.follow(main));
		}
		for (Activity screen : screens.subList(0, 2)) assertEquals(1, banners(screen.findViewById(R.id.linearLayout_ad)));
		PreferenceActivity settings = (PreferenceActivity) screens.get(2);
		assertEquals(1, banners(settings.getWindow().getDecorView()));
		ListView prefs = settings.getListView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			if (prefs.getAdapter().getItem(i) == settings.findPreference("OpenCardManager")) prefs.performItemClick(null, i, i);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.button_NewRegist).performClick();
		assertEquals(1, banners(Device.follow(settings).findViewById(R.id.linearLayout_ad)));
		// No row of the main menu opens the shop screen; it is started here as the system would.
		Activity shop = Robolectric.buildActivity(ThemeShopActivity.class).setup().get();
		assertEquals(1, banners(shop.findViewById(R.id.linearLayout_ad)));
		Device.settle(1000);

		Common.SetSettings("0\n0\n100");
		main.onMenuItemClick(R.id.menu_catalog);
		assertEquals(0, banners(Device.follow(main).findViewById(R.id.linearLayout_ad)));
	}

	@Test
	public void analyticsSendsThroughTheTrackerFromItsXmlOnlyOnceInitialised() throws Exception {
		Analytics.SendScreenName(null, "Early");
		Analytics.SendEvent(null, "Early", "Event", "", null);
		assertTrue(hits().isEmpty());

		Dartslive_theme_changerActivity main = (Dartslive_theme_changerActivity) Device.launch();
		main.onMenuItemClick(R.id.menu_catalog);
		Activity catalog = Device.follow(main);
		catalog.findViewById(R.id.small_view).performClick();
		assertEquals("[UA-00000000-0 screen=ThemeLibrary {hitType=screenview}, "
				+ "UA-00000000-0 screen=ThemeLibrary {action=SmallView, category=Application, hitType=event, label=on}]",
				hits().toString());
	}

	@Test
	public void mediationAdapterRejectsMissingOrMalformedParameter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> errors = new ArrayList<Integer>();
		CustomEventInterstitialListener listener = new CustomEventInterstitialListener() {
			public void onAdLoaded() { }
			public void onAdFailedToLoad(int errorCode) { errors.add(errorCode); }
			public void onAdOpened() { }
			public void onAdClicked() { }
			public void onAdLeftApplication() { }
			public void onAdClosed() { }
		};
		for (String parameter : new String[] { null, "media", "media,1,2", "media,spot" }) {
			new AdstirInterstitialMediationAdapter().requestInterstitialAd(activity, listener, parameter, null, new Bundle());
		}
		int invalid = AdRequest.ERROR_CODE_INVALID_REQUEST;
		assertEquals(java.util.Arrays.asList(invalid, invalid, invalid, invalid), errors);
	}

	@Test
	public void legacyInterstitialReportsFailedLoadAndOrdersMediationByWeightThenPriority() throws Exception {
		final List<String> events = new ArrayList<String>();
		AdstirLegacyInterstitial interstitial = new AdstirLegacyInterstitial("MEDIA", 3);
		interstitial.setListener(new AdstirLegacyInterstitial.AdstirLegacyInterstitialListener() {
			public void onReceiveSetting() { events.add("received"); }
			public void onFailedToReceiveSetting() { events.add("failed"); }
		});
		interstitial.load();
		assertTrue(Device.settle(() -> !events.isEmpty(), 10000));
		assertEquals("[failed]", events.toString());
		assertTrue(site.requests().get(0).startsWith("ad-stir.example/interstitial {ad_spot_no=3, app_id=MEDIA"));

		assertNull(AdstirLegacyInterstitial.Mediation.build(new JSONObject("{\"class\":\"X\",\"nid\":1}")));
		Set<String> firsts = new HashSet<String>();
		for (int run = 0; run < 100; run++) {
			List<AdstirLegacyInterstitial.Mediation> list = new ArrayList<AdstirLegacyInterstitial.Mediation>();
			for (String entry : new String[] { "{\"class\":\"P5\",\"nid\":1,\"priority\":5}", "{\"class\":\"P0\",\"nid\":2,\"priority\":0}",
					"{\"class\":\"A\",\"nid\":3,\"weight\":1}", "{\"class\":\"P2\",\"nid\":4,\"priority\":2}",
					"{\"class\":\"B\",\"nid\":5,\"weight\":1}" }) {
				list.add(AdstirLegacyInterstitial.Mediation.build(new JSONObject(entry)));
			}
			AdstirLegacyInterstitial.Mediation.sort(list);
			StringBuilder order = new StringBuilder();
			for (AdstirLegacyInterstitial.Mediation m : list) order.append(m.className.substring(m.className.lastIndexOf('.') + 1)).append(' ');
			firsts.add(order.substring(0, 1));
			assertTrue(order.toString(), order.toString().matches("(A B|B A) P2 P5 P0 "));
		}
		assertEquals(2, firsts.size());
	}

	@Test
	public void adapterFactoryGivesNullForClassesThatAreNoAdapter() {
		assertNull(AdapterFactory.getAdapter("java.util.HashMap", new HashMap<String, String>()));
		assertNull(AdapterFactory.getAdapter("com.jalreza.legacyintersitial.mediationadapter.Missing", new HashMap<String, String>()));
	}

	@Test
	public void nativeBannerKeepsItsTemplateAndReportsAFailedIconAsTheOnlyOutcome() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		Map<String, String> params = new HashMap<String, String>();
		params.put("nntmpl", "<a class=\"x\" href=\"%%CLICK_URL%%\">%%TITLE%%</a>");
		NativeBannerAdapterBase adapter = new NativeBannerAdapterBase(params) {{
			fetch(activity);
			load(new NativeBannerItem(), new NativeBannerListener() {
				public void onAdLoad() { events.add("loaded"); }
				public void onAdLoadFailed() { events.add("failed"); }
				public void onDisplayed() { events.add("displayed"); }
				public void onAdClicked() { }
				public void onOptoutClicked() { }
			});
		}};
		WebView view = (WebView) adapter.getAdView();
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("/*\n<a class=\"x\" href=\"%%CLICK_URL%%\">%%TITLE%%</a>\n*/"));
		WebResourceRequest icon = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> false);
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onReceivedError(view, icon, null);
		client.onReceivedError(view, icon, null);
		client.onPageFinished(view, "");
		assertEquals("[failed]", events.toString());
		assertEquals(View.GONE, view.getVisibility());
	}
}
