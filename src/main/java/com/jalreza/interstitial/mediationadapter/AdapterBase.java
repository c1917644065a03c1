/*
 * Provides the shared base for ad adapters: subclasses implement fetch, show and the lifecycle,
 * and report results through the protected on* methods, which forward to the AdapterListener set
 * by the public fetch. Load and failure reach the listener at most once per fetch. Reward state is
 * persisted as JSON keyed by the SDK key in a private file, and reward callback URLs are queued in
 * a second file as tab-separated retry-count and URL lines. A background thread sends the signed
 * callback with retries, and hitStoredTrackUrl later resends queued URLs until each succeeds or
 * passes its retry limit.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.jalreza.common.Http;
import com.jalreza.common.Network;
import com.jalreza.common.Sha1;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AdapterBase {
	
	protected Activity activity;
	
	private AdstirInterstitialDistResponse distResponse;
	
	/**
	 * Static, so the ad id and media user id are shared by every adapter instance; setAdId on one
	 * instance changes getAdId for all.
	 */
	protected static String adid;
	
	protected static String mediaUserId;
	
	private Map<String, String> param = null;
	
	private String type;
	
	/**
	 * Set by the public fetch and cleared by the first onLoad or onFailed, so only one of them
	 * reaches the listener per fetch.
	 */
	private Boolean isLoading = false;
	
	/**
	 * Lock objects for the queued-URL file and the reward-info file respectively.
	 */
	private static final Object ADSTIR_REWARD_TRACK_URL_FILELOCK = new Object();
	
	private static final Object ADSTIR_REWARD_INFO_FILELOCK = new Object();
	
	protected static final String ADSTIR_REWARD_INFO_FILENAME = "adstir_reward_info.dat";
	
	protected static final String ADSTIR_REWARD_STORE_URL_FILEMAME = "adstir_reward_store_url.dat";
	
	@SuppressLint("UseSparseArrays")
	protected static HashMap<Integer, Boolean> initialized = new HashMap<Integer, Boolean>();
	
	protected static SparseArray<AdapterBase> instances = new SparseArray<AdapterBase>();
	
	protected AdapterListener listener;
	
	/**
	 * Accepts the type only if the subclass's getAllowedTypes contains it; otherwise the previous
	 * type is kept and false is returned.
	 */
	public boolean setType(String type) {
		boolean status = false;
		if (inArray(getAllowedTypes(), type)) {
			this.type = type;
			status = true;
		}
		return status;
	}

	public String getType() {
		return this.type;
	}
	
	public static boolean isAllowedType(String[] allowedTypes, String type) {
		return inArray(allowedTypes, type);
	}
	
	private static boolean inArray(String[] array, String value) {
		return Arrays.asList(array).contains(value);
	}
	
	public Map<String, String> getParameters() {
		return this.param;
	}
	
	public void setParameters(Map<String, String> param) {
		this.param = param;
	}
	
	/**
	 * Stores the listener and activity before delegating to the subclass fetch, so callbacks fired
	 * during that fetch already see them.
	 */
	public void fetch(final Activity activity, AdapterListener listener, int spotNumber) {
		this.listener = listener;
		this.activity = activity;
		this.isLoading = true;
		
		fetch(spotNumber);
	};
	
	/**
	 * Called on this class it always throws UnsupportedOperationException.
	 */
	public static void init(final Activity activity, ArrayList<AdstirInterstitialConfig> configs, String sdkKey) {
		throw new UnsupportedOperationException();
	}
	
	public abstract boolean show(int spotNumber);
	public abstract void pause();
	public abstract void resume(Activity activity);
	public abstract void fetch(int spotNumber);
	public abstract void destroy();
	
	/**
	 * Drops the listener before destroy so callbacks raised during or after teardown are not
	 * delivered.
	 */
	public void destoryImple() {
		listener = null;
		destroy();
	}
	
	protected void onLoad(int spotNumber) {
		if (listener != null && isLoading) {
			isLoading = false;
			listener.onLoad(spotNumber);
		}
	}
	
	protected void onFailed(int spotNumber) {
		if (listener != null && isLoading) {
			isLoading = false;
			listener.onFailed(spotNumber);
		}
	}
	
	protected void onStart() {
		if (listener != null) {
			listener.onStart();
		}
	}
	
	protected void onStartFailed(int spotNumber) {
		if (listener != null) {
			listener.onStartFailed(spotNumber);
		}
	}
	
	protected void onClicked() {
		if (listener != null) {
			listener.onClicked();
		}
	}
	
	protected void onFinished(AdstirVideoRewardResult result) {
		if (listener != null) {
			listener.onFinished(result);
		}
	}
	
	protected void onClose() {
		if (listener != null) {
			listener.onClose();
		}
	}
	
	protected void onReward() {
		if (listener != null) {
			listener.onReward();
		}
	}

	protected void onRewardCanceled() {
		if (listener != null) {
			listener.onRewardCanceled();
		}
	}
	
	public String getAdId() {
		return this.adid;
	}

	public void setAdId(String adid) {
		this.adid = adid;
	}

	public AdstirInterstitialDistResponse getDistResponse() {
		return this.distResponse;
	}

	public void setDistResponse(AdstirInterstitialDistResponse distResponse) {
		this.distResponse = distResponse;
	}
	
	abstract protected String getSdkKey();
	
	abstract protected String getRewardedVideoCallbackUrl();
	
	abstract protected String[] getAllowedTypes();
	
	/**
	 * Resends queued callback URLs from lines of the form count, tab, url: each http URL with
	 * count at most 10 is requested again and, if the request returns null, kept with count + 1,
	 * so a failing line with count 3 is rewritten with 4, while successes, counts above 10 and
	 * non-numeric counts are dropped. It does nothing when offline.
	 */
	public static synchronized void hitStoredTrackUrl(Context context) {
		if (!Network.isConnected(context)) {
			return;
		}
		FileInputStream fis = null;
		int retryCount = 0;
		StringBuilder newUrls = new StringBuilder();
		try {
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String ua = Http.getUA(context);
			String line;
			while ((line = reader.readLine()) != null) {
				String[] columns = line.split("\t");
				String url = columns[1];
				try {
				retryCount = Integer.parseInt(columns[0]);
				} catch (NumberFormatException nfe) {
				continue;
				}
				if (retryCount <= 10) {
					if (url.startsWith("http") && Http.getHttp(url, 10, ua) == null) {	// 現時点でヒットしていないURLがある
						newUrls.append(retryCount + 1).append("\t").append(url).append("\n");
					}
				}
			}
			// The queue file is deleted and rewritten with the remaining lines; if none remain it
			// is only deleted.
			if (newUrls.length() > 0) {
				synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
					clearStoredTrackUrl(context);
					appendTrackUrl(context, newUrls.toString());
				}
			} else {
				clearStoredTrackUrl(context);
			}
		} catch (Exception e) {
			// NOP
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception el) {
					// NOP
				}
			}
		}
	}
	
	private static void clearStoredTrackUrl(Context context) {
		boolean result = context.deleteFile(ADSTIR_REWARD_STORE_URL_FILEMAME);
		if (result) {
			// NOP
		}
	}
	
	/**
	 * Restores reward state for this adapter's SDK key from the JSON file; returns false if the
	 * file, the key or a required field (ifa, spid, nid) is missing, while currency, amount and
	 * user are optional.
	 */
	protected boolean loadRewardInfos() {
		boolean result = false;
		FileInputStream fis = null;
		try {
			fis = activity.openFileInput(ADSTIR_REWARD_INFO_FILENAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			// Lines are joined without separators, since the file holds a single JSON object
			// written by saveRewardInfos.
			JSONObject json = new JSONObject(builder.toString());
			String sdkKey = getSdkKey();
			if (sdkKey != null && json.has(sdkKey)) {
				JSONObject device = json.getJSONObject(sdkKey);
				this.setAdId(device.getString("ifa"));
				AdstirInterstitialDistResponse distResponse = new AdstirInterstitialDistResponse();
				distResponse.setSpId(device.getInt("spid"));
				distResponse.setNid(device.getInt("nid"));
				if (device.has("currency")) {
					distResponse.setCurrency(device.getString("currency"));
				}
				if (device.has("amount")) {
					distResponse.setAmount(device.getString("amount"));
				}
				this.setDistResponse(distResponse);
				if (device.has("user")) {
					mediaUserId = device.getString("user");
				}
				result = true;
			}
		} catch (Exception e) {
			// NOP
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception el) {
					// NOP
				}
			}
		}
		return result;
	}
	
	/**
	 * Overwrites the reward-info file with one JSON object holding only this SDK key's entry,
	 * replacing any earlier content, and returns true once it is written.
	 */
	protected boolean saveRewardInfos() {
		boolean result = false;
		synchronized (ADSTIR_REWARD_INFO_FILELOCK) {
			// getRewardCallbackThread returns a Thread, which is used here as the Runnable of a
			// new thread and started before the file is written.
			new Thread(getRewardCallbackThread()).start();
			AdstirInterstitialDistResponse dist = this.getDistResponse();
			FileOutputStream fos = null;
			PrintWriter writer = null;
			try {
				fos = activity.openFileOutput(ADSTIR_REWARD_INFO_FILENAME, Context.MODE_PRIVATE);
				final String sdkKey = getSdkKey();
				final AdstirInterstitialDistResponse _dist = dist;
				String rewardInfo = new JSONObject() {
					{
						put(sdkKey, new JSONObject() {
							{
								put("spid", _dist.getSpId());
								put("nid", _dist.getNid());
								put("user", mediaUserId);
								put("ifa", getAdId());
								put("currency", _dist.getCurrency());
								put("amount", _dist.getAmount());
							}
						});
					}
				}.toString();
				writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
				writer.print(rewardInfo);
				writer.flush();
				result = true;
			} catch (Exception e) {
				// NOP
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (writer != null) {
						writer.close();
					}
				} catch (Exception e) {
					// NOP
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds the reward callback: it fills the subclass's URL format with spid, nid, encoded user,
	 * ad id, a random nonce, encoded currency and amount, and a SHA-1 signature, queues the URL
	 * with count 0, then tries it up to 10 times, sleeping 60 seconds after each failure.
	 */
	protected Thread getRewardCallbackThread() {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				String ua = Http.getUA(activity.getApplicationContext());
				String nonce = UUID.randomUUID().toString();
				AdstirInterstitialDistResponse dist = getDistResponse();
				// Falls back to the saved reward info when the distribution or user id is not in
				// memory; if that load fails, no callback is sent.
				if (dist == null || mediaUserId == null) {
					boolean initialized = loadRewardInfos();
					if (!initialized) {
					return;
					}
					dist = getDistResponse();
				}
				try {
					String currency = "";
					if (dist.getCurrency() != null) {
						currency = dist.getCurrency();
					}
					String amount = "";
					if (dist.getAmount() != null) {
						amount = dist.getAmount();
					}
					String userId = mediaUserId;
					// The signature covers spid, nid, nonce, currency, amount and user joined
					// without separators; null currency or amount count as empty strings.
					String signedValue = Sha1.generate(dist.getSpId() + "" + dist.getNid() + nonce + currency + amount + userId);
					String callbackUrl = String.format(Locale.getDefault(), getRewardedVideoCallbackUrl(), dist.getSpId(), dist.getNid(), URLEncoder.encode(userId, "UTF-8"), getAdId(), nonce, URLEncoder.encode(currency, "UTF-8"), URLEncoder.encode(amount, "UTF-8"), signedValue);
					// Queued before any attempt so that hitStoredTrackUrl can resend a callback
					// whose retries here never succeed.
					appendTrackUrl(activity.getApplicationContext(), "0\t" + callbackUrl + "\n");
					int retryCount;

					for (retryCount = 0; retryCount < 10; ++retryCount) {
						String body = Http.getHttp(callbackUrl, 10, ua);
						if (body != null) {
							break;
						}
						try {
							Thread.sleep(60000);
						} catch (InterruptedException ie) {
							// NOP
						}
					}
					// retryCount below 10 means an attempt succeeded, so the URL is removed from
					// the queue; after 10 failures it stays queued for hitStoredTrackUrl.
					if (retryCount < 10) {
						clearSpecifiedUrl(activity.getApplicationContext(), callbackUrl);
					}
				} catch (Exception e) {
					// NOP
				}
			}
		});
	}
	
	/**
	 * Appends preformatted count, tab, url lines to the queue file, creating it if needed.
	 */
	protected static synchronized void appendTrackUrl(Context context, String urls) {
		FileOutputStream fos = null;
		PrintWriter writer = null;
		try {
			fos = context.openFileOutput(ADSTIR_REWARD_STORE_URL_FILEMAME, Context.MODE_APPEND | Context.MODE_PRIVATE);
			writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			writer.print(urls);
			writer.flush();
		} catch (Exception e) {
			// NOP
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				// NOP
			}
		}
	}
	
	/**
	 * Rewrites the queue without lines whose URL equals targetUrl, keeping other http URLs with
	 * unchanged counts.
	 */
	protected static synchronized void clearSpecifiedUrl(Context context, String targetUrl) {
		FileInputStream fis = null;
		int retryCount = 0;
		StringBuilder newUrls = new StringBuilder();
		try {
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] columns = line.split("\t");
				String url = columns[1];
				try {
				retryCount = Integer.parseInt(columns[0]);
				} catch (NumberFormatException nfe) {
				continue;
				}
				if (url.equals(targetUrl)) {
					// 該当URL
				} else {
					if (url.startsWith("http")) {
						newUrls.append(retryCount).append("\t").append(url).append("\n");
					}
				}
			}
			if (newUrls.length() > 0) {
				synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
					clearStoredTrackUrl(context);
					appendTrackUrl(context, newUrls.toString());
				}
			} else {
				clearStoredTrackUrl(context);
			}
		} catch (Exception e) {
			// NOP
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception el) {
					// NOP
				}
			}
		}
	}
	
	/**
	 * Formats the current time as year/month/day with 24-hour time in the device's default time
	 * zone.
	 */
	protected static String getNowDate(){
		final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		final Date date = new Date(System.currentTimeMillis());
		return df.format(date);
	}
	
	/**
	 * True only when the app files directory has more than 1 MiB (1048576 bytes) free.
	 */
	protected boolean hasFreeSpace() {
		long freeSpaceByte = activity.getFilesDir().getFreeSpace();
		return freeSpaceByte > (1024L * 1024L);
	}
}
