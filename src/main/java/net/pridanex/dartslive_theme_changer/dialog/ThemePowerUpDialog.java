/*
 * Shows a confirmation dialog with a theme's icon and details, and on confirmation runs a
 * two-request power-up flow on a worker thread. The first GET selects the theme by its ID, and a
 * resource pattern then checks that the returned page names this theme as current. Only after that
 * is a second GET sent to request the power-up. Its response text is matched against fixed
 * messages. Each recognised outcome is posted through a Handler to the listener, using
 * onThemePowerUped for success or onThemePowerUpError through postPowerUpError for failures.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EventListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.Utilities;
import net.pridanex.dartslive_theme_changer.httpManager;

public class ThemePowerUpDialog extends AlertDialog
			implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		/**
		 * Both callbacks are delivered through _handler, so they run on the thread that built the
		 * dialog, not on the worker thread.
		 */
		public interface ThemePowerUpListener extends EventListener {
			public void onThemePowerUped(ThemeInfo themeInfo);
			public void onThemePowerUpError(ThemeInfo themeInfo, String error);
		}
		
		private Context _context;
		private ThemePowerUpListener _themePowerUpListener;
		private httpManager _httpMgr;
		/**
		 * A Handler created this way binds to the looper of the thread running the constructor,
		 * which is where listener callbacks are later posted.
		 */
		private Handler _handler = new Handler();

		private ThemeInfo _info;
		
	    /**
	     * nowPoint is only inserted into the message text here and is not parsed.
	     */
	    public ThemePowerUpDialog(Context context, ThemeInfo themeInfo, String nowPoint, httpManager httpMgr, int themeNo, ThemePowerUpListener themePowerUpListener) {
	    	super(context);

	    	try {
		    	_context = context;
		    	_info = themeInfo;
		    	_httpMgr = httpMgr;
		    	_themePowerUpListener = themePowerUpListener;
		    	
		    	// A null theme ID jumps to the catch below, so the title, message, buttons and
		    	// view are never set.
		    	if(_info.getThemeID() == null) {
		    		throw new Exception("themeID is null");
		    	}
		    	
		    	// Create the view and set up views
		        LayoutInflater factory = LayoutInflater.from(context);
		        View textEntryView = factory.inflate(R.layout.theme_powerup_dialog, null);

		        // Set up theme icon
		        String fileName = Utilities.GetDataDirectory(context) + _info.getBitmapFileName();
		        // BitmapFactory.decodeFile returns null when the file is missing or undecodable,
		        // and setImageBitmap(null) then leaves the icon empty.
		        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		        ((ImageView)textEntryView.findViewById(R.id.imageView_ThemeIcon)).setImageBitmap(bitmap);
		        
		        // Set up theme texts
		        ((TextView)textEntryView.findViewById(R.id.textView_ThemeTitle)).setText(_info.getTitle());
		        ((TextView)textEntryView.findViewById(R.id.textView_ThemeTitle)).setText(_info.getTitle());
		        ((TextView)textEntryView.findViewById(R.id.textView_Date)).setText(_info.getDate());
		        ((TextView)textEntryView.findViewById(R.id.textView_From)).setText(_info.getFrom());
		        ((TextView)textEntryView.findViewById(R.id.textView_Type)).setText(_info.getTypeString());

		        setTitle(Common.GetString(R.string.theme_powerup));
		        // The three format arguments become three lines, with nowPoint and a literal "P"
		        // appended to the last one; for example, nowPoint "1200" ends the message with the
		        // now-point label followed by "1200P".
		        setMessage(String.format("%s\n%s\n%s%sP", Common.GetString(R.string.powerup_confirm_message), Common.GetString(R.string.powerup_confirm_point), Common.GetString(R.string.powerup_now_point), nowPoint));
		        // setButton wires the positive button and setButton2 the negative button, and both
		        // report to onClick with the matching BUTTON_ constant.
		        setButton(Common.GetString(R.string.powerup_button), this);
		        setButton2(Common.GetString(R.string.common_cancel), this);
		        setCancelable(true);
		        // onCancel is empty, so cancelling by back press or an outside touch ends without
		        // any listener callback.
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
	        	// The ID is checked again because a dialog whose constructor failed can still
	        	// reach this point with a null ID.
	        	if(_info.getThemeID() != null) 
	        	{
	        		new Thread(new Runnable() {
	        			public void run() {
		 	        		// Call page to select theme
			        		String url = _context.getResources().getString(R.string.URL_ThemeChange) + _info.getThemeID();
			        		// The network calls run on a worker thread, and the listener is called on the UI
			        		// thread. A null response ends the flow without notifying the listener.
			        		String response = _httpMgr.doGet(url, false);
			        		if (response != null) {
			        			// Check the current theme name
			        			Pattern pattern = Pattern.compile(_context.getResources().getString(R.string.Pattern_NowThemeName), Pattern.MULTILINE);
			        			Matcher m = pattern.matcher(response);
			        			// If the pattern finds nothing, or the name differs from the
			        			// title, the thread ends without calling the listener.
			        			if(m.find()) {
			        				String nowThemeName = m.group(1);
	        				
			        				// Selection counts as done only when the captured name equals
			        				// the title exactly, including case and spacing.
			        				if(nowThemeName.equals(_info.getTitle())) {
			        					// Change theme successfully
			        					url = _context.getResources().getString(R.string.URL_ThemePowerup);
			        					// The power-up URL carries no theme ID, so this request is
			        					// sent only after the page reports this theme as current.
			        					response = _httpMgr.doGet(url, false);
			        	        		if (response != null) {
			        	        			pattern = Pattern.compile("テーマをパワーアップしました!", Pattern.MULTILINE);
			        	        			m = pattern.matcher(response);
			        	        			if(m.find()) {
			        	        				// テーマをパワーアップしました!
			        	        				_handler.post(new Runnable() { public void run() { if (_themePowerUpListener != null) _themePowerUpListener.onThemePowerUped(_info); } });
			        	        			} else {
				        	        	        // The insufficient-points text is checked only after
				        	        	        // the success text has failed to match.
				        	        	        pattern = Pattern.compile("ポイントが足りません!", Pattern.MULTILINE);
				        	        	        m = pattern.matcher(response);
				        	        	        if(m.find()) {
				        	        	        	// パワーアップ失敗
				        	        				postPowerUpError(Common.GetString(R.string.enough_point));
				        	        	        } else {
				        	        	        	// The title is matched as plain text, whatever characters it holds.
				        	        	        	pattern = Pattern.compile(Pattern.quote(_info.getTitle()), Pattern.MULTILINE);
				        	        	        	m = pattern.matcher(response);
						        	        		if(m.find()) {
						        	        			// The ★ON marker is searched across the whole page,
						        	        			// not only near the matched title.
						        	        			pattern = Pattern.compile("★ON", Pattern.MULTILINE);
						        	        			m = pattern.matcher(response);
								        				if(m.find()) {
								        					// ★ONの場合→すでにパワーアップされてるor購入時にパワーアップした場合
							        	        	        	// パワーアップ失敗
							        	        				postPowerUpError(Common.GetString(R.string.powerup_already));
								        				} else {
								        					// パワーアップ失敗
						        	        				postPowerUpError(Common.GetString(R.string.could_not_powerup));
								        				}
						        					} else {
						        	        			// パワーアップ失敗
					        	        				postPowerUpError(Common.GetString(R.string.could_not_powerup));
						        					}
				        	        	        }
			        	        			}
			        	        		}
			        				}
			        			}
			        		}
	        			}
	        		}).start();
	        	}
	        	break;
	        case BUTTON_NEGATIVE:
	        	break;
	        }
			
		}

		// パワーアップ失敗をUIスレッドでリスナーに通知する
		private void postPowerUpError(final String message) {
			// The null check runs when the posted Runnable executes, so a listener that is null at
			// that moment is skipped.
			_handler.post(new Runnable() { public void run() { if (_themePowerUpListener != null) _themePowerUpListener.onThemePowerUpError(_info, message); } });
		}

	}
