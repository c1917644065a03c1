// Stand-in for the ad SDK's com.jalreza.common.Http (not in this checkout): plain HttpURLConnection
// GET/POST that return the body, or null on any failure.
package com.jalreza.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Http {

	// Placeholder addresses: the SDK's real endpoints are not known here.
	public static String ADSTIR_INTER() {
		return "http://ad-stir.example/interstitial";
	}

	public static String ADSTIR_REPORT() {
		return "http://ad-stir.example/report";
	}

	public static String getUA(Context context) {
		return System.getProperty("http.agent");
	}

	/** timeout is in seconds. */
	public static String getHttp(String url, int timeout, String ua) {
		return request(url, timeout, ua, null);
	}

	public static String getHttpPost(String url, int timeout, String ua, String body) {
		return request(url, timeout, ua, body);
	}

	public static String encodeURIComponent(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String request(String url, int timeout, String ua, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			if (ua != null) {
				conn.setRequestProperty("User-Agent", ua);
			}
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
