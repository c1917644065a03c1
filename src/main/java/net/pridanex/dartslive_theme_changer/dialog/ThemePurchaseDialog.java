/*
 * Shows a purchase confirmation dialog with a theme's icon, type and price, and colours the price
 * red when it exceeds the current points. On the positive button, onClick sends the purchase GET
 * itself, on the thread that dispatches the click, and then reads the response text. A successful
 * purchase calls onThemePurchased with the theme and the new balance parsed from the page. Every
 * other outcome calls the same method with a null theme and an error string, so listeners tell
 * success from failure by that null.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EventListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.Utilities;
import net.pridanex.dartslive_theme_changer.httpManager;

public class ThemePurchaseDialog extends AlertDialog
			implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		public interface ThemePurchaseListener extends EventListener {
			public void onThemePurchased(ThemeInfo themeInfo, String nowPoint);
		}
		
		private Context _context;
		private ThemePurchaseListener _themePurchaseListener;
		private httpManager _httpMgr;

		private ThemeInfo _info;
		
	    /**
	     * nowPoint must be a decimal integer string because it is parsed for the price check.
	     */
	    public ThemePurchaseDialog(Context context, ThemeInfo themeInfo, String nowPoint, httpManager httpMgr, int themeNo, ThemePurchaseListener themePurchaseListener) {
	    	super(context);

	    	try {
		    	_context = context;
		    	_info = themeInfo;
		    	_httpMgr = httpMgr;
		    	_themePurchaseListener = themePurchaseListener;
		    	
		    	if(_info.getThemeID() == null) {
		    		throw new Exception("themeID is null");
		    	}
		    	
		    	// Create the view and set up views
		        LayoutInflater factory = LayoutInflater.from(context);
		        View textEntryView = factory.inflate(R.layout.theme_purchase_dialog, null);

		        // Set up theme icon
		        String fileName = Utilities.GetDataDirectory(context) + _info.getBitmapFileName();
		        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		        ((ImageView)textEntryView.findViewById(R.id.imageView_ThemeIcon)).setImageBitmap(bitmap);
		        
		        // Set up theme texts
		        ((TextView)textEntryView.findViewById(R.id.textView_ThemeTitle)).setText(_info.getTitle());
		        ((TextView)textEntryView.findViewById(R.id.textView_Type)).setText(_info.getTypeString());
		        ((TextView)textEntryView.findViewById(R.id.textView_Price)).setText(String.format("%dP", _info.getPrice()));
		        // Check price
		        if(_info.getPrice() > Integer.parseInt(nowPoint)) {
		        	((TextView)textEntryView.findViewById(R.id.textView_Price)).setTextColor(0xFFFF5050);
		        }

		        setTitle("テーマの購入");
		        setMessage("このテーマを購入しますか？\n現在のポイント:" + nowPoint + "P");
		        setButton("購入する", this);
		        setButton2("キャンセル", this);
		        setCancelable(true);
		        // onCancel is empty, so cancelling produces no listener call.
		        setOnCancelListener(this);
		        setView(textEntryView);
	    	} catch (Exception e) {
	    	}
	    }

		@Override
		public void onCancel(DialogInterface dialog) {
			
		}

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch (which) {
	        case BUTTON_POSITIVE:
	        	if(_info.getThemeID() != null) 
	        	{
 	        		// Call page to purchase theme
	        		String url = _context.getResources().getString(R.string.URL_ThemePurchased) + _info.getThemeID();
	        		// Unlike the power-up dialog, this request runs synchronously inside onClick.
	        		String response = _httpMgr.doGet(url, false);
	        		// strErr stays empty when the response is null or matches none of the known
	        		// failure texts.
	        		String strErr = "";
	        		if (response != null) {
	        			// Check error
	        			
	        			// テーマを購入しました!
	        			// 現在のポイント:2344600P

	        			Pattern pattern = Pattern.compile("テーマを購入しました!", Pattern.MULTILINE);
	        			Matcher m = pattern.matcher(response);
	        			// 購入成功
	        			if(m.find()) {
	        				// 現在のポイント取得
	        				pattern = Pattern.compile("現在のポイント:([0-9]+)P", Pattern.MULTILINE);
	        				m = pattern.matcher(response);
	        				String nowPoint = "";
	        				// If no balance text is found, nowPoint stays empty but the success
	        				// callback still fires.
	        				if(m.find()) {
	        					nowPoint = m.group(1);
	        				} 

		        	        if (_themePurchaseListener != null) _themePurchaseListener.onThemePurchased(_info, nowPoint);
	        				// This break leaves the switch and skips the failure callback below.
	        				break;
	        			}
	        			
	        	        // The three failure checks run in order, and each match overwrites strErr,
	        	        // so the last matching message wins when several appear.
	        	        pattern = Pattern.compile("ポイントが足りません!", Pattern.MULTILINE);
	        	        m = pattern.matcher(response);
	        	        // ポイントが足りません!
		        	    if(m.find()) {
	        				strErr = "ポイントが足りません。";
	        	        }
		        	    
	        	        pattern = Pattern.compile("そのテーマは既に持っています!", Pattern.MULTILINE);
	        	        m = pattern.matcher(response);
	        	        // そのテーマは既に持っています!
		        	    if(m.find()) {
	        				strErr = "このテーマは既に持っています。";
	        	        }
		        	    
	        	        pattern = Pattern.compile("このテーマは売り切れました。", Pattern.MULTILINE);
	        	        m = pattern.matcher(response);
	        	        // このテーマは売り切れました。
		        	    if(m.find()) {
	        				strErr = "このテーマは売り切れました。";
	        	        }
	        		}
		        	    
	        		// 購入失敗
		        	if (_themePurchaseListener != null) _themePurchaseListener.onThemePurchased(null, strErr);
	        	}
	        	break;
	        case BUTTON_NEGATIVE:
	        	break;
	        }
			
		}

	}
