/*
 * Builds ad adapters by class name through reflection. getClass resolves and checks the class,
 * then getAdapter calls its Map constructor; each step logs any failure and turns it into null.
 */
package com.jalreza.legacyintersitial.mediationadapter;

import com.jalreza.common.Log;

import java.util.Map;

/**
 * アダプタクラスを構築します.
 */
public class AdapterFactory {

	/**
	 * 指定したアダプタクラスのインスタンスを作成します.
	 *
	 * @param classname
	 *            アダプタクラス名.
	 * @param param
	 *            アダプタクラスのコンストラクタ引数.
	 * @return 正常に作成された場合はアダプタ. 失敗した場合はnull.
	 */
	public static AdapterBase getAdapter(String classname , Map<String, String> param) {
		Class<AdapterBase> c = getClass(classname);
		AdapterBase base = null;
		try {
			// Yields null when the class is not found, does not extend AdapterBase, lacks a public
			// Map constructor, is abstract, or its constructor throws.
			base = c == null ? null : c.getConstructor(Map.class).newInstance(param);
		} catch (Exception e) {
			Log.e(e);
		}
		return base;
	}

	/**
	 * アダプタクラスを取得します.
	 *
	 * @param classname
	 *            クラス名.
	 * @return 正常に取得できた場合は、アダプタクラス. 失敗した場合はnull.
	 */
	private static Class<AdapterBase> getClass(String classname) {

		Class<?> clazz = null;
		try {
			Class<AdapterBase> base = AdapterBase.class;
			clazz = Class.forName(classname);
			if (base.isAssignableFrom(clazz)) {
				// Called only as a probe: it throws NoSuchMethodException when no public
				// constructor takes a Map, and the catch below turns that into null.
				clazz.getConstructor(Map.class);

			} else {
				clazz = null;
			}
		} catch (Exception e) {
			Log.i(e);
			clazz = null;
		}
		return (Class<AdapterBase>) clazz;

	}
}
