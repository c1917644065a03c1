/*
 * Base class for ad adapters that are created by name. A subclass gets its parameter map in the
 * constructor. The public fetch stores the caller's listener and then runs the subclass's own
 * fetch. The subclass reports results through onRecived, onFailed and onClosed, which forward to
 * that stored listener.
 */
package com.jalreza.legacyintersitial.mediationadapter;

import android.app.Activity;

import java.util.Map;

/**
 * アダプタソースの継承元.
 */
public abstract class AdapterBase {
	private Map<String, String> param = null;
	private AdapterListener listener = null;

	public interface AdapterListener {

		/**
		 * 広告受信時に通知します.
		 */
		public void onReceived();

		/**
		 * 広告受信に失敗した時に通知します.
		 */
		public void onFailed();

		/**
		 * 広告を閉じた時に通知します.
		 */
		public void onClosed();
	}

	/**
	 * このクラスの新しいインスタンスを初期化します.
	 */
	public AdapterBase(Map<String, String> param) {
		setParameters(param);
	}

	/**
	 * このアダプタから固有のパラメータを取得します.
	 *
	 * @return パラメータ.
	 */
	protected Map<String, String> getParameters() {
		return param;

	}

	/**
	 * このアダプタに固有のパラメータを設定します.
	 *
	 * @param param
	 *            パラメータ.
	 */
	private void setParameters(Map<String, String> param) {
		this.param = param;
	}

	/**
	 * 広告の取得を開始します.
	 *
	 * @param dispActivity
	 *            広告を表示するActivity
	 * @param listener
	 *            コールバック
	 */
	public void fetch(Activity dispActivity, AdapterListener listener) {
		// The listener must be stored before the subclass fetch runs, because that fetch may
		// report a result at once through the notify methods below.
		this.listener = listener;
		fetch(dispActivity);
	}

	protected abstract void fetch(Activity dispActivity);

	/**
	 * 広告の受信時に通知します.
	 */
	protected void onRecived() {
		// Precondition: fetch(Activity, AdapterListener) has been called. Until then the listener
		// field is null, and this and the other two notify methods throw NullPointerException.
		listener.onReceived();
	}

	/**
	 * 広告の受信失敗時に通知します.
	 */
	protected void onFailed() {
		listener.onFailed();
	}

	/**
	 * 広告を閉じた時に通知します.
	 */
	protected void onClosed() {
		listener.onClosed();
	}
}
