/*
 * Lazily builds a single Google Analytics tracker from the global tracker XML, turns on
 * advertising ID collection and attaches the app's name and version; getTracker is synchronized,
 * so concurrent first calls still create only one tracker.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * アプリ全体の統計処理用アプリケーション
 */
public class MyApplication extends Application {
	Tracker _tracker;

	/**
	 * ロガーを取得
	 */
	synchronized Tracker getTracker() {
		if(_tracker == null) {
			// コンフィグレーションxmlを指定
			_tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

			// Advertising ID 追跡を有効にする
			_tracker.enableAdvertisingIdCollection(true);

			// グーグルアナリティクス上で解析しやすいようにトラッカーにアプリのバージョン情報をセットする
			_tracker.setAppVersion(getResources().getString(R.string.version_name));
			_tracker.setAppName(getResources().getString(R.string.app_name));
		}
		return _tracker;
	}
}
