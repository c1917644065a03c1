/*
 * Fetches interstitial settings from the ad server, keeps them in fields and decides when and how
 * each ad is shown. load runs an HTTP GET on a background thread and parses the "full", "webview",
 * "icon" and "show" sections plus a mediation list, then reports to the listener on the thread
 * that called it. Each show method first passes the limit and rate check in execRandom. It then
 * either starts AdstirLegacyInterstitialActivity with Intent extras taken from the stored fields,
 * or tries mediation adapters one after another. A static slot hands one instance at a time to
 * that activity, and the show methods read only what the last load stored.
 */
package com.jalreza.legacyintersitial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;

import com.jalreza.common.Http;
import com.jalreza.common.IteratorUtil;
import com.jalreza.common.LocationParcelable;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.legacyintersitial.mediationadapter.AdapterBase;
import com.jalreza.legacyintersitial.mediationadapter.AdapterFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirLegacyInterstitial {
	/**
	 * Passed to Http.getHttp and Http.getHttpPost as their timeout argument.
	 */
	private static final int TIMEOUT = 10;

	private enum Type {
		FULLSCREEN, PLUSICON,
	}

	public interface AdstirLegacyInterstitialListener {
		void onReceiveSetting();

		void onFailedToReceiveSetting();
	}

	public interface AdstirLegacyInterstitialDialogListener {
		void onNegativeButtonClick();

		void onPositiveButtonClick();

		void onCancel();
	}

	private final String media;
	private final int spot;

	private AdstirLegacyInterstitialListener listener;
	private AdstirLegacyInterstitialDialogListener dialoglistener;

	private Location location;

	private String fullMedia = null;
	private int fullSpot = 0;
	private List<Mediation> fullMediation = null;
	private String wvMedia = null;
	private int wvSpot = 0;
	private int wvWidth = 0;
	private int wvHeight = 0;
	private String iconMedia = null;
	private int iconSpot = 0;
	/**
	 * Counts shows approved by execRandom since the last load; showLimit of 0 means no limit, and
	 * showRate is a percentage where 100 approves every roll.
	 */
	private int showCount = 0;
	private int showLimit = 0;
	private int showRate = 100;

	private int animation = android.R.anim.fade_in;

	private String dialogText = null;

	private int dialogTextColor = Color.WHITE;

	private Drawable dialogBackground = null;

	private String negativeButtonText = null;

	private int negativeButtonTextColor = Color.WHITE;

	private Drawable negativeButtonBackground = null;

	private String positiveButtonText = "Close";

	private int positiveButtonTextColor = Color.WHITE;

	private Drawable positiveButtonBackground = null;

	public AdstirLegacyInterstitial(final String media, final int spot) {
		this.media = media;
		this.spot = spot;
	}

	/**
	 * Resets every setting first, so a failed or partial response never leaves values from an
	 * earlier load in place.
	 */
	public void load() {
		fullMedia = null;
		fullSpot = 0;
		fullMediation = null;
		wvMedia = null;
		wvSpot = 0;
		wvWidth = 0;
		wvHeight = 0;
		iconMedia = null;
		iconSpot = 0;
		showCount = 0;
		showLimit = 0;
		showRate = 100;

		// The Handler binds to the calling thread's Looper, so load must be called from a thread
		// that has one, normally the UI thread; both listener callbacks run there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder url = new StringBuilder();
					url.append(Http.ADSTIR_INTER());
					url.append("?app_id=").append(media);
					url.append("&ad_spot_no=").append(spot);
					url.append("&ver=").append(20803);
					String result = Http.getHttp(url.toString(), TIMEOUT, null);
					if (result != null) {
						JSONObject object = new JSONObject(result);
						if (object.has("full")) {
							JSONObject full = object.getJSONObject("full");
							// getString and getInt throw when a key is missing, which jumps to the
							// catch below and reports failure, with any fields set before the
							// throw kept.
							fullMedia = full.getString("media");
							fullSpot = full.getInt("spot");
							if (full.has("mediation")) {
								JSONArray array = full.optJSONArray("mediation");
								if (array != null) {
									ArrayList<Mediation> mediation = new ArrayList<Mediation>();
									for (int n = 0; n < array.length(); n++) {
										Mediation entry = Mediation.build(array.optJSONObject(n));
										if (entry != null) {
											mediation.add(entry);
										}
									}
									// Orders the entries before storing them, so showTypeC tries
									// them in weighted random order, then by priority.
									Mediation.sort(mediation);
									fullMediation = mediation;
								}
							}
						}
						if (object.has("webview")) {
							JSONObject webview = object.getJSONObject("webview");
							wvMedia = webview.getString("media");
							wvSpot = webview.getInt("spot");
							wvWidth = webview.getInt("width");
							wvHeight = webview.getInt("height");
						}
						if (object.has("icon")) {
							JSONObject icon = object.getJSONObject("icon");
							iconMedia = icon.getString("media");
							iconSpot = icon.getInt("spot");
						}
						if (object.has("show")) {
							JSONObject show = object.getJSONObject("show");
							showLimit = show.getInt("limit");
							showRate = show.getInt("rate");
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getListener() != null) {
									getListener().onReceiveSetting();
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getListener() != null) {
									getListener().onFailedToReceiveSetting();
								}
							}
						});
					}
				} catch (Exception e) {
					Log.e(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (getListener() != null) {
								getListener().onFailedToReceiveSetting();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Starts the activity with the web view and icon extras only when execRandom approves, and
	 * returns whether it did.
	 */
	public boolean showTypeA(Activity act) {
		boolean result = execRandom(act);
		if (result) {
			showActivity(act, true, Type.PLUSICON);
		}
		return result;
	}

	/**
	 * Always tries to start the activity; when execRandom declines, it goes without extras, and
	 * the roll still counts toward showCount when approved.
	 */
	public void showTypeB(Activity act) {
		showActivity(act, execRandom(act), Type.PLUSICON);
	}

	public boolean showTypeC(final Activity act) {
		boolean result = execRandom(act);
		if (result) {
			// Copies fullMediation, because showTypeMediation removes entries from the list it is
			// given and the stored list must stay whole for the next show.
			final List<Mediation> mediation = new ArrayList<Mediation>();
			if (fullMediation != null) {
				mediation.addAll(fullMediation);
			}
			showTypeMediation(mediation, act);
		}
		return result;
	}

	/**
	 * Tries the head of the list; on failure or when no adapter is built, it calls itself with the
	 * rest. Once the list is empty, it falls back to the full-screen activity. The given list is
	 * consumed as it goes.
	 */
	public void showTypeMediation(final List<Mediation> mediation, final Activity act) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mediation != null && mediation.size() > 0) {
						final Mediation m = mediation.get(0);
						// Removing before fetching means a retry from onFailed starts at the next
						// entry rather than repeating this one.
						mediation.remove(0);
						final AdapterBase adapter = AdapterFactory.getAdapter(m.className, m.map);
						if (adapter != null) {
							adapter.fetch(act, new AdapterBase.AdapterListener() {
								@Override
								public void onReceived() {
									// Truncates the time to the start of its UTC day in seconds;
									// for example 90000 seconds becomes 90000 / 86400 = 1, times
									// 86400 = 86400.
									Date date = new Date();
									long second = date.getTime() / 1000;
									second /= 60 * 60 * 24;
									second *= 60 * 60 * 24;
									final StringBuilder data = new StringBuilder();
									// Builds a form-encoded report body marking one impression for
									// this entry's nid, with the JSON data part URI-encoded.
									data.append(new StringBuilder("Content-Type=application%2Fjson")
											.append("&app_id=").append(fullMedia)
											.append("&ad_spot_no=").append(fullSpot)
											.append("&date=").append(second)
											.append("&ver=").append(20803)
											.append("&ua=").append("Android_app_NATIVE")
											.append("&data=").append(Http.encodeURIComponent(new StringBuilder("{\"data\":[{\"impression\":1,\"sdk_id\":")
													.append(m.nid)
													.append("}]}").toString()))
											.toString());
									try {
										// The POST runs on its own thread because this callback
										// arrives on the UI thread via runOnUiThread.
										new Thread(new Runnable() {
											@Override
											public void run() {
												Http.getHttpPost(Http.ADSTIR_REPORT(), TIMEOUT, Http.getUA(act), data.toString());
											}
										}).start();
									} catch (Exception e) {
										Log.e(e);
									}
								}

								@Override
								public void onFailed() {
									showTypeMediation(mediation, act);
								}

								@Override
								public void onClosed() {
									// A closed mediation ad is reported to the dialog listener as
									// a cancel.
									if (dialoglistener != null) {
										dialoglistener.onCancel();
									}
								}
							});
						} else {
							showTypeMediation(mediation, act);
						}
					} else {
						showActivity(act, true, Type.FULLSCREEN);
					}
				} catch (Exception e) {
					Log.e(e);
				}
			}
		});
	}

	@Deprecated
	public boolean showInterstitial(Activity act) {
		return showTypeA(act);
	}

	@Deprecated
	public void showDialog(Activity act) {
		showTypeB(act);
	}

	/**
	 * Approves a show only when the count is under the limit (or the limit is 0), a roll from 0 to
	 * 99 is below showRate, and the network is connected. For example, a rate of 30 approves rolls
	 * 0 to 29, and a limit of 3 refuses once showCount reaches 3.
	 */
	private boolean execRandom(Activity act) {
		int rand = new Random().nextInt(100);
		boolean result;
		if ((showCount < showLimit || showLimit == 0) && rand < showRate && Network.isConnected(act)) {
			showCount++;
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private void showActivity(Activity act, boolean extras, Type type) {
		// When another instance already holds the static slot, nothing is started and the call is
		// silently dropped.
		if (setStaticInterstitial(this)) {
			Intent intent = new Intent();
			intent.setClass(act, AdstirLegacyInterstitialActivity.class);
			if (extras) {
				if (type == Type.FULLSCREEN) {
					intent.putExtra("fullMedia", fullMedia);
					intent.putExtra("fullSpot", fullSpot);
				}
				if (type == Type.PLUSICON) {
					intent.putExtra("wvHeight", wvHeight);
					intent.putExtra("wvWidth", wvWidth);
					intent.putExtra("wvMedia", wvMedia);
					intent.putExtra("wvSpot", wvSpot);
					intent.putExtra("iconMedia", iconMedia);
					intent.putExtra("iconSpot", iconSpot);
				}
				// The location goes only with extras, so showTypeB's declined branch never sends
				// it.
				if (location != null) {
					intent.putExtra("location", new LocationParcelable(location));
				}
			}
			act.startActivity(intent);
			// Passing 0 as the exit animation leaves the current activity without an outgoing
			// transition.
			act.overridePendingTransition(animation, 0);
		}
	}

	/**
	 * The show flag and instance are changed only inside the two synchronized methods, so claiming
	 * and releasing the slot stay atomic.
	 */
	private static boolean show = false;
	private static AdstirLegacyInterstitial staticAdstirInterstitial = null;

	private synchronized static boolean setStaticInterstitial(AdstirLegacyInterstitial interstitial) {
		boolean result;
		if (!show) {
			show = true;
			staticAdstirInterstitial = interstitial;
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Hands out the held instance once and frees the slot; a second call before the next claim
	 * returns null.
	 */
	synchronized static AdstirLegacyInterstitial getStaticInterstitial() {
		AdstirLegacyInterstitial interstitial = null;
		if (show) {
			interstitial = staticAdstirInterstitial;
			show = false;
			staticAdstirInterstitial = null;
		}
		return interstitial;
	}

	public AdstirLegacyInterstitialListener getListener() {
		return listener;
	}

	public void setListener(AdstirLegacyInterstitialListener listener) {
		this.listener = listener;
	}

	public AdstirLegacyInterstitialDialogListener getDialoglistener() {
		return dialoglistener;
	}

	public void setDialoglistener(AdstirLegacyInterstitialDialogListener dialoglistener) {
		this.dialoglistener = dialoglistener;
	}

	public int getAnimation() {
		return animation;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
	}

	public String getDialogText() {
		return dialogText;
	}

	public void setDialogText(String dialogText) {
		this.dialogText = dialogText;
	}

	public int getDialogTextColor() {
		return dialogTextColor;
	}

	public void setDialogTextColor(int dialogTextColor) {
		this.dialogTextColor = dialogTextColor;
	}

	public Drawable getDialogBackground() {
		return dialogBackground;
	}

	public void setDialogBackground(Drawable dialogBackground) {
		this.dialogBackground = dialogBackground;
	}

	public String getNegativeButtonText() {
		return negativeButtonText;
	}

	public void setNegativeButtonText(String negativeButtonText) {
		this.negativeButtonText = negativeButtonText;
	}

	public int getNegativeButtonTextColor() {
		return negativeButtonTextColor;
	}

	public void setNegativeButtonTextColor(int negativeButtonTextColor) {
		this.negativeButtonTextColor = negativeButtonTextColor;
	}

	public Drawable getNegativeButtonBackground() {
		return negativeButtonBackground;
	}

	public void setNegativeButtonBackground(Drawable negativeButtonBackground) {
		this.negativeButtonBackground = negativeButtonBackground;
	}

	public String getPositiveButtonText() {
		return positiveButtonText;
	}

	public void setPositiveButtonText(String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
	}

	public int getPositiveButtonTextColor() {
		return positiveButtonTextColor;
	}

	public void setPositiveButtonTextColor(int positiveButtonTextColor) {
		this.positiveButtonTextColor = positiveButtonTextColor;
	}

	public Drawable getPositiveButtonBackground() {
		return positiveButtonBackground;
	}

	public void setPositiveButtonBackground(Drawable positiveButtonBackground) {
		this.positiveButtonBackground = positiveButtonBackground;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public static class Mediation {
		public int weight = 0;
		public int priority = 0;
		public int nid = 0;
		public String className = null;
		public HashMap<String, String> map = null;

		/**
		 * Returns null for a null object, a missing "class" or "nid", an object with neither
		 * "weight" nor "priority", or any JSONException. Otherwise every key, including the ones
		 * above, is copied as a string into map for the adapter.
		 */
		public static Mediation build(final JSONObject object) {
			Mediation result;
			if (object == null) {
				result = null;
			} else {
				try {
					if (object.has("class") == false) {
						return null;
					} else if (object.has("nid") == false) {
						return null;
					} else if (object.has("weight") == false && object.has("priority") == false) {
						return null;
					}
					result = new Mediation();
					// The JSON "class" value is only a simple name; the package prefix is added
					// here before AdapterFactory receives it.
					result.className = "com.jalreza.interstitial.mediationadapter." + object.getString("class");
					result.nid = object.getInt("nid");
					if (object.has("weight")) {
						result.weight = object.getInt("weight");
					}
					if (object.has("priority")) {
						result.priority = object.getInt("priority");
					}
					result.map = new HashMap<String, String>();
					Iterable<String> itr = new IteratorUtil<String>(object.keys());
					for (String key : itr) {
						String value = object.optString(key);
						if (value != null) {
							result.map.put(key, value);
						}
					}
				} catch (JSONException e) {
					result = null;
				}
			}
			return result;
		}

		/**
		 * Rebuilds src in place. Entries with positive weight come first, drawn at random in
		 * proportion to weight without replacement. The others follow in ascending priority.
		 */
		public static void sort(List<Mediation> src) {
			if (src != null) {
				List<Mediation> tmp = new ArrayList<Mediation>();
				tmp.addAll(src);
				src.clear();
				/* weight sort */
				{
					int sum = 0;
					for (Mediation m : tmp) {
						if (m.weight > 0) {
							sum += m.weight;
						}
					}
					Random rand = new Random();
					// sum always equals the total weight of the positive-weight entries still in
					// tmp, so each draw lands on one of them and the loop ends after each such
					// entry is moved.
					while (sum > 0) {
						// With weights A=3 and B=1, sum is 4. A roll of 0 to 2 goes below zero at
						// A, and a roll of 3 reaches 0 at A and -1 at B, so A is picked first
						// three times in four.
						int n = rand.nextInt(sum);
						Mediation mediation = null;
						for (Iterator<Mediation> iterator = tmp.iterator(); iterator.hasNext();) {
							Mediation m = iterator.next();
							if (m.weight <= 0) {
								continue;
							}
							n -= m.weight;
							if (n < 0) {
								mediation = m;
								break;
							}
						}
						if (mediation == null) {
							throw new RuntimeException();
						}
						tmp.remove(mediation);
						src.add(mediation);
						sum -= mediation.weight;
					}
				}
				/* priority sort */
				Collections.sort(tmp, new Comparator<Mediation>() {
					@Override
					public int compare(Mediation object1, Mediation object2) {
						int pri1 = object1.priority;
						int pri2 = object2.priority;
						// Priorities outside 1 to 100 count as 1000, so those entries sort after
						// every valid one. Collections.sort is stable, so ties keep their original
						// order.
						if (pri1 <= 0 || 100 < pri1) {
							pri1 = 1000;
						}
						if (pri2 <= 0 || 100 < pri2) {
							pri2 = 1000;
						}
						return pri1 > pri2 ? 1 : pri1 == pri2 ? 0 : -1;
					}
				});
				src.addAll(tmp);
			}
		}
	}
}
