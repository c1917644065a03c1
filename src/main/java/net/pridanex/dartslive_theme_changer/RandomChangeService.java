/*
 * Runs periodic random theme changes for a card account in the background. A start or exec intent
 * makes execTask run one attempt on a new worker thread and set an alarm that sends the next exec
 * intent after the interval. A start intent also sets an alarm that sends an end intent after the
 * duration, and end cancels both alarms, removes the notice and stops the service. Each attempt
 * logs in to get a download key, requests a random theme from the list and, if the reply yields an
 * image ID and theme name, broadcasts them as a ThemeChange intent.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RandomChangeService extends Service {
	final private IBinder _binder = new RandomChangeServiceBinder();

	private Thread _randomChangeThread;
	private RandomChangeRunnable _randomChangeRunnable;

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	/*
	 * 同一プロセスとしてactivityで稼働させるためのbinder
	 */
	public class RandomChangeServiceBinder extends Binder {
		RandomChangeService getService() {
			return RandomChangeService.this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	}

	class RandomChangeRunnable implements Runnable {
		String _cardNo;
		String _password;
		ArrayList<String> _themeList;
		private httpManager _httpMgr;

		public RandomChangeRunnable(String cardNo, String password, ArrayList<String> themeList) {
			_cardNo = cardNo;
			_password = password;
			_themeList = themeList;

			_httpMgr = new httpManager();
		}

		@Override
		public void run() {
			// Makes up to three attempts, pausing 100 ms after each one that fails or throws;
			// exceptions are swallowed, so the loop goes on. Once the change request returns a
			// page the method returns, whether or not a broadcast was sent.
			for(int ct = 0; ct < 3; ct ++) {
				try {
					//ランダムチェンジ
					//httpでURLを取得する
					String dlSecKey = GetDlSecKey();
					if(dlSecKey != null) {
						int themeNum = _themeList.size();
						// Math.random lies in [0, 1), so with 5 themes the index runs from 0 to 4;
						// with an empty list it is 0, the range check fails and the attempt is
						// retried.
						int random = (int) ((Math.random() * themeNum));
						if(random >= 0 && random < themeNum) {
							String url = Common.GetString(R.string.URL_ThemeChange) +
									_themeList.get(random)
									+ Common.GetContext().getString(R.string.URL_DlSecKeyParam)
									+ dlSecKey;

							String source = _httpMgr.doGet(url, false);
							if(source != null) {
								//取得したHTMLから画像IDとテーマ名を取り出す
								Pattern nowThemeIDPattern = Pattern.compile(Common.GetString(R.string.Pattern_NowThemeID),
										Pattern.MULTILINE);
								Matcher nowThemeIDMatcher = nowThemeIDPattern.matcher(source);
								Pattern nowThemeNamePattern = Pattern.compile(Common.GetString(R.string.Pattern_NowThemeName),
										Pattern.MULTILINE);
								Matcher nowThemeMatcher = nowThemeNamePattern.matcher(source);
								if(nowThemeIDMatcher.find() && nowThemeMatcher.find()) {
									String imageID = nowThemeIDMatcher.group(1);
									String themeName = nowThemeMatcher.group(1);
									Intent intent = new Intent("ThemeChange");
									intent.putExtra("image_id", imageID);
									intent.putExtra("theme_name", themeName);
									RandomChangeService.this.sendBroadcast(intent);
								}
								return;
							}
						}
					}
					// 再試行前に少し待つ
					Thread.sleep(100L);
				} catch(Exception ex) {
				}
			}
		}

		/**
		 * Returns null when the login page cannot be fetched, reports maintenance, is flagged by
		 * IsTermValid, reports a wrong password or lacks the key pattern; otherwise it returns the
		 * pattern's first group.
		 */
		private String GetDlSecKey() {
			String dlSecKey = null;

			//認証後のリダイレクトURLをテーマリストに設定。これを呼び出すことで該当ユーザの「DL_SEC_KEY」を取得できる
			String redirectToURL = Common.GetContext().getString(R.string.URL_ThemeMine, 1, 0, 0);

			// 取得したURLをもとにテーマリストページを取得する
			String authURL = Common.GetContext().getString(R.string.URL_AuthRedirect, URLEncoder.encode(_cardNo), URLEncoder.encode(_password), URLEncoder.encode(redirectToURL));

			String httpStr = _httpMgr.doGet(authURL, false);
			if(httpStr != null) {
				if(!Common.IsMaintenance(httpStr)) {
					if(!Common.IsTermValid(httpStr)) {
						if (!Common.IsPasswordMissed(httpStr)) {
							Pattern dlSecKeyPattern = Pattern.compile(Common.GetContext().getString(R.string.Pattern_DlSecKey),
									Pattern.MULTILINE);
							Matcher dlSecKeyMatcher = dlSecKeyPattern.matcher(httpStr);
							if (dlSecKeyMatcher.find()) {
								dlSecKey = dlSecKeyMatcher.group(1);
							}
						}
					}
				}
			}
			return dlSecKey;
		}
	}

	/**
	 * Fallbacks in milliseconds for intents that lack the extra: 3 minutes is 180,000 ms.
	 */
	private static final int DefaultInterval = 3 * 60 * 1000;
	private static final int DefaultDuration = 120 * 60 * 1000; /* 2時間 */

	private static RandomChangeService ActiveService;

	/**
	 * Takes interval and duration in minutes and sends them in milliseconds, so an interval of 5
	 * becomes 300,000. It returns the instance it was called on, not the running service.
	 */
	public RandomChangeService startResident(Context context, String cardNo, String password, ArrayList<String> themeList, int interval, int duration) {
		Intent intent = new Intent(context, this.getClass());
		intent.putExtra("type", "start");
		intent.putExtra("cardNo", cardNo);
		intent.putExtra("password", password);
		intent.putStringArrayListExtra("themeList", themeList);
		intent.putExtra("interval", interval * 60 * 1000);
		intent.putExtra("duration", duration * 60 * 1000);
		context.startService(intent);
		Common.putNotice();

		return this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent stops the service; a type other than start, exec or end does nothing.
		if(intent!=null) {
			String type = intent.getStringExtra("type");
			if(type != null) {
				if (type.compareTo("start") == 0 || type.compareTo("exec") == 0) {
					execTask(intent);
				} else if (type.compareTo("end") == 0) {
					stopResident(this);
				}
				if(type.compareTo("start") == 0) {
					// durationちょっと待ってから終了処理
					int duration = intent.getIntExtra("duration", DefaultDuration);
					Intent endIntent = new Intent(this, this.getClass());
					endIntent.putExtra("type", "end");
					long firstTime = System.currentTimeMillis();

					// Request code 1 keeps this end alarm's PendingIntent apart from the exec
					// alarm's code 0, so setting one never replaces the other.
					PendingIntent sender = PendingIntent.getService(this, 1, endIntent, 0);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, duration + firstTime, sender);
				}
			}
		} else {
			stopResident(this);
		}
		// Asks the system to redeliver the last intent if the process is killed, so a pending run
		// resumes with its card data.
		return START_REDELIVER_INTENT;
	}

	/**
	 * The interval here is already in milliseconds. FLAG_UPDATE_CURRENT reuses one PendingIntent,
	 * and AlarmManager.set replaces an alarm for an equal PendingIntent, so at most one exec alarm
	 * is pending. RTC_WAKEUP fires even while the device sleeps.
	 */
	private void scheduleNextTime(int interval, String cardNo, String password, ArrayList<String> themeList) {
		{
			long firstTime = System.currentTimeMillis();

			// 次のイベント発生をsetする
			Intent intent = new Intent(this, this.getClass());
			intent.putExtra("interval", interval);
			intent.putExtra("type", "exec");
			intent.putExtra("cardNo", cardNo);
			intent.putExtra("password", password);
			intent.putStringArrayListExtra("themeList", themeList);

			PendingIntent sender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			am.set(AlarmManager.RTC_WAKEUP, interval + firstTime, sender);
		}
	}

	/**
	 * タスクを停止する
	 * @param context
	 */
	public void stopResident(Context context) {
		// タイマーの停止

		// AlarmManagerに渡されたPendingIntentとComponentNameが同じものはすべて破棄される
		Intent intent = new Intent(context, this.getClass());
		// Matches the exec alarm through request code 0 and the component; filterEquals ignores
		// extras, so the alarm is cancelled even though this intent has none. The end alarm with
		// code 1 is cancelled the same way.
		PendingIntent sender =  PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		alarmManager.cancel(PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		Common.removeNotice();

		this.stopSelf();
	}

	/**
	 * 実行したいタスクを記述する
	 */
	protected void execTask(Intent intent) {
		// Common初期化
		Common.SetContext(RandomChangeService.this);

		//一回目の処理
		String cardNo = intent.getStringExtra("cardNo");
		String password = intent.getStringExtra("password");
		ArrayList<String> themeList = intent.getStringArrayListExtra("themeList");
		int interval = intent.getIntExtra("interval", DefaultInterval);

		// Each call starts a new thread and overwrites these fields, so an earlier attempt still
		// running finishes on its own; the next alarm is set at once, whatever the attempt's
		// outcome.
		_randomChangeRunnable = new RandomChangeRunnable(cardNo, password, themeList);
		_randomChangeThread = new Thread(_randomChangeRunnable);
		_randomChangeThread.start();

		//次の処理をsetする
		scheduleNextTime(interval, cardNo, password, themeList);
	}

	@Override
	public void onDestroy() {
		//サービス停止するとonDestroyが呼ばれる
		Common.removeNotice();

		// Activityが生きていればMainActivityにサービスが消える通知を実施
		if(Dartslive_theme_changerActivity.getInstance() != null) {
			// Tells the activity the service is gone, but only while an activity instance exists.
			Dartslive_theme_changerActivity.getInstance().finishRandomChangeService();
		}
	}

};
