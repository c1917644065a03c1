package net.pridanex.dartslive_theme_changer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers shared by the activities and dialogs.
 */
public class Utilities {

	/**
	 * Numeric entities are decimal only, 1 to 6 digits.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(gt|lt|amp|quot|nbsp|#\\d{1,6});");

	/**
	 * The app's internal files directory, ending with "/" because callers append file names
	 * directly. The same for any Context of the app, and the directory openFileOutput and
	 * deleteFile use.
	 */
	public static String GetDataDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * Full-width ASCII (U+FF01-FF5E) to ASCII and the ideographic space to a space. Used for the
	 * stored search columns and for the queries, so both must go through this same function.
	 * null gives "".
	 */
	public static String toHalf(String s) {
		if (s == null)
			return "";
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] >= '\uFF01' && c[i] <= '\uFF5E')
				c[i] -= 0xFEE0;
			else if (c[i] == '\u3000')
				c[i] = ' ';
		}
		return new String(c);
	}

	/**
	 * Card name scraped from HTML: decodes the entities (&gt; &lt; &amp; &quot; &nbsp; &#NNN;)
	 * in one pass, so "&amp;lt;" becomes "&lt;", and trims.
	 */
	public static String getNameNormalize(String name) {
		Matcher m = ENTITY.matcher(name);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			// Numbers above 1114111 (0x10FFFF) make Character.toChars throw.
			if (e.charAt(0) == '#')
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else if (e.equals("gt"))
				r = ">";
			else if (e.equals("lt"))
				r = "<";
			else if (e.equals("amp"))
				r = "&";
			else if (e.equals("quot"))
				r = "\"";
			else
				r = " ";
			// Quoted because a decoded '$' (&#36;) or '\' (&#92;) would otherwise be read as
			// replacement syntax.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString().trim();
	}

	/**
	 * versionCode of the installed package, or 0 if it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
