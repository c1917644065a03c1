/*
 * Runs in the background to fetch the point balance for one stored card. It reads the card number
 * and password from the card_data table by row id, builds the theme menu URL from string
 * resources, downloads the page through the given httpManager, and extracts the balance with a
 * resource regex. The result goes into a static field read through GetNowPoint, so every instance
 * shares it and it holds the latest run's result.
 */
package net.pridanex.dartslive_theme_changer;

import android.content.Context;
import android.database.Cursor;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeMenuGetThread implements Runnable {

	/**
	 * Reset to null at the start of each run and set only on a match, so null covers no card, no
	 * page, no match and any failure.
	 */
	private static String _nowPoint = null;

	private httpManager _httpMgr;
	
	/**
	 * -1 means no card: run then only resets the point and opens the database.
	 */
	private int _currentCard = -1;

	public ThemeMenuGetThread( httpManager httpMgr, int currentCard ) {
		_httpMgr = httpMgr;
		_currentCard = currentCard;
	}
	
	public static String GetNowPoint(){
		return _nowPoint;
	}

	@Override
	public void run() {
		// Any exception from the database, URL encoding, network or pattern is caught and ignored,
		// leaving the point null.
		try {
			_nowPoint = null;
			
			Context context = null;
			context = Dartslive_theme_changerActivity.getContext();
	
			// ＤＢアクセスのための用意
	        DBHelper dbHelper = DBHelper.getInstance();
	        dbHelper.open();
	
	        // カードＩＤから必要情報を取得
	        if ( _currentCard != -1 )
		        {
		        	// カードＩＤからカード番号を取得
		        	Cursor c = dbHelper.query(
			                "card_data",
			                new String[] { "_id", "card_no", "password" },
			                "_id = ?",
			                new String[] { String.valueOf( _currentCard ) },
			                null, null, null, null);
		        	String cardNo ="";
		        	String password = "";
		        	// When no row matches, card number and password stay empty strings and the
		        	// request is still sent.
		        	if (c.moveToFirst()) {
		        		// "_id","card_no","password"
		        		cardNo = c.getString(1);
		        		password = c.getString(2);
		        	}
		        	c.close();
		        	dbHelper.close();
		        	
		        	// テーマメニューのページを取得して
		        	// カード情報（ポイント数）を取得する。（カード毎）
		        	String url = String.format("%s%s%s&%s%s",
		        			context.getResources().getString(R.string.URL_ThemeMenu),
		        			context.getResources().getString(R.string.URL_ThemeMenuCardID),
		        			URLEncoder.encode(cardNo, "UTF-8"),
		        			context.getResources().getString(R.string.URL_ThemeMenuPass),
		        			URLEncoder.encode(password, "UTF-8"));
		        	String pageHtml = _httpMgr.doGet(url, false);
		        	// A null page leaves the point unset.
		        	if ( pageHtml != null ){
		        		// 必要データを取得する。
		        		Pattern pattern;
		
		        		pattern = Pattern.compile(context.getResources().getString(R.string.Pattern_NowPoint),Pattern.MULTILINE);
		    			Matcher matcher = pattern.matcher( pageHtml );
		    			if ( matcher.find() ){
		    				// Group 1 of the resource pattern is the point text, stored as the raw
		    				// string without parsing.
		    				String nowPoint = matcher.group(1);
		    				if ( nowPoint != null ) {
		    					_nowPoint = nowPoint;
		    				}
		    			}
		        	}
		        }
	    } catch ( Exception e){
	    }
	}
}
