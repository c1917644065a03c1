package com.jalreza.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 文字列ユーティリティクラス
 */
public class StringUtil {

    /**
     * Getanyパラメータの文字列をMapに変換します。
     * @param query 変換する文字列
     */
	public static Map<String, String> getQueryMap(String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			// Split limit 2 keeps later '=' in the value: "a=b=c" gives key "a", value "b=c".
			// "flag" maps to null. A repeated name keeps its last value.
			String[] name_value = param.split("=", 2);
			try {
				if (name_value != null) {
					if (name_value.length == 2) {
						// The String of parameter has Name and Value.
						map.put(name_value[0], name_value[1]);
					}
					else if (name_value.length == 1) {
						// The String of parameter has Name only.
						map.put(name_value[0], null);
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// MEMO: NEVER Reache!
			}
		}

		return map;
	}
}
