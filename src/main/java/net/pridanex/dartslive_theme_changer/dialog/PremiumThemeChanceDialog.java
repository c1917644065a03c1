/*
 * Runs a premium theme challenge for one stored card on a worker thread when the dialog's
 * challenge button is pressed, then shows the outcome in the dialog. The worker reads the card
 * number and password from the local card_data table. It then fetches the card top page, the theme
 * menu and the challenge result page in that order, and parses the last page with regex patterns
 * kept in string resources. Each step's outcome goes back as a HandlerPostRunnable through
 * _handler, so every view change runs on the thread that built the dialog. The flags behind the
 * getters record how the run ended so the dismiss listener can act on them.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.DBHelper;
import net.pridanex.dartslive_theme_changer.Dartslive_theme_changerActivity;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.Utilities;
import net.pridanex.dartslive_theme_changer.httpManager;

public class PremiumThemeChanceDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener {

	private Dartslive_theme_changerActivity _activity;

	private View _dialogView;

	/**
	 * Set only on the PasswordMissed outcome, together with _infoClear, just before the dialog
	 * dismisses itself.
	 */
	private boolean _reInputCardID = false;
	/**
	 * Set on the ServerMaintenance, TermInvalid and PasswordMissed outcomes; DataGetFailed
	 * dismisses without setting it.
	 */
	private boolean _infoClear = false;

	/**
	 * Row _id in card_data; it is also the base name of the saved theme icon, so card 7 gets
	 * "7.jpg".
	 */
	private int _cardID;

	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread; the worker
	 * thread never touches views directly.
	 */
	private Handler _handler;

	/**
	 * Start and End bracket every run; each of the other codes selects one branch of
	 * HandlerPostRunnable.run.
	 */
	private enum PremiumThemeChanceHandlerPostCode {
		Start, End, ResultSet, AlreadyChallenged, ServerMaintenance, TermInvalid, PasswordMissed, DataGetFailed
	}

	public boolean isReInputCardID() {
		return _reInputCardID;
	}

	public boolean isInfoClear() {
		return _infoClear;
	}

	/**
	 * Becomes true as soon as the button is pressed, before any network work, so it stays true
	 * even when the request fails.
	 */
	private boolean _challenged;

	public boolean isChallenged() {
		return _challenged;
	}

	public PremiumThemeChanceDialog(Context context, int cardID, DialogInterface.OnDismissListener dismissListener) {
		super(context);

		// The context must be this activity or the cast throws; the activity is only used to
		// locate the data directory.
		_activity = (Dartslive_theme_changerActivity)context;

		_handler = new Handler();

		LayoutInflater inflater = LayoutInflater.from(context);
		_dialogView = inflater.inflate(R.layout.premium_theme_chance_dialog, null);

		_cardID = cardID;

		Button challengeButton = (Button)_dialogView.findViewById(R.id.button_premium_theme_chance_challenge);
		challengeButton.setOnClickListener(this);

		setTitle(Common.GetString(R.string.premium_theme_chance_name));

		setCancelable(true);

		// The close button's click handler is empty; the dialog still closes because AlertDialog
		// buttons dismiss it by default.
		setButton(DialogInterface.BUTTON_NEGATIVE, Common.GetString(R.string.common_close), this);

		setView(_dialogView);

		setOnDismissListener(dismissListener);
	}

	/**
	 * Disabling the button first keeps a second press from starting another worker thread.
	 */
	private void Challenge() {
		Button challengeButton = (Button)_dialogView.findViewById(R.id.button_premium_theme_chance_challenge);
		challengeButton.setEnabled(false);

		_premiumThemeChanceRunnable = new PremiumThemeChanceRunnable(_cardID);
		_premiumThemeChanceThread = new Thread(_premiumThemeChanceRunnable);
		_premiumThemeChanceThread.start();
	}

	/**
	 * Replaced by each call to Challenge; nothing in this class joins or interrupts the thread.
	 */
	private PremiumThemeChanceRunnable _premiumThemeChanceRunnable = null;
	private Thread _premiumThemeChanceThread = null;

	private class PremiumThemeChanceRunnable implements Runnable {

		private class HandlerPostRunnable implements Runnable {
			private PremiumThemeChanceHandlerPostCode _state;

			private String _message;
			private boolean _newThemeGet;
			private boolean _themeValid;
			private String _themeType;
			private String _themeName;
			private String _footerMessage;

			HandlerPostRunnable(PremiumThemeChanceHandlerPostCode state) {
				_state = state;
			}

			/**
			 * This constructor always means ResultSet; the single-code constructor leaves every
			 * payload field unset.
			 */
			HandlerPostRunnable(String message, boolean newThemeGet, boolean themeValid, String themeType, String themeName, String footerMessage) {
				_state = PremiumThemeChanceHandlerPostCode.ResultSet;

				_message = message;
				_newThemeGet = newThemeGet;
				_themeValid = themeValid;
				_themeType = themeType;
				_themeName = themeName;
				_footerMessage = footerMessage;
			}

			public void run() {
				switch(_state) {
				case Start:
					// While the worker runs, both the Close button and back-key cancel are blocked
					// so the dialog stays open until End arrives.
					Button button = getButton(DialogInterface.BUTTON_NEGATIVE);
					button.setEnabled(false);
					setCancelable(false);
					break;
				// End swaps the chance layout for the challenge layout and re-enables closing; it
				// is also posted after outcomes that already dismissed the dialog.
				case End:
					LinearLayout linearLayout = (LinearLayout)_dialogView.findViewById(R.id.linearLayout_premium_theme_chance);
					linearLayout.setVisibility(View.GONE);

					linearLayout = (LinearLayout)_dialogView.findViewById(R.id.linearLayout_premium_theme_challenge);
					linearLayout.setVisibility(View.VISIBLE);

					button = getButton(DialogInterface.BUTTON_NEGATIVE);
					button.setEnabled(true);
					setCancelable(true);
					break;
				case ResultSet:

					resultSet();
					break;
				case AlreadyChallenged:
					alreadyChallenged();
					break;
				case ServerMaintenance:
					_infoClear = true;

					Common.ShowMaintenanceToast();
					dismiss();
					break;
				case TermInvalid:
					_infoClear = true;

					Common.ShowTermInvalidToast();
					dismiss();
					break;

				// No toast here; the caller learns about the missed password from the two flags.
				case PasswordMissed:
					_infoClear = true;
					_reInputCardID = true;

					dismiss();
					break;

				case DataGetFailed:
					Toast toast = Toast.makeText(getContext(), Common.GetString(R.string.message_data_get_failed), Toast.LENGTH_LONG);
					toast.show();

					dismiss();
					break;
				}
			}

			private void resultSet() {
				TextView textView = (TextView)_dialogView.findViewById(R.id.textView_ResultMessage);
				textView.setText(_message);

				textView = (TextView)_dialogView.findViewById(R.id.textView_FooterMessage);
				textView.setText(_footerMessage);

				// _themeValid is true only when the icon download succeeded, so tmp.jpg should
				// hold the new image here.
				if (_themeValid) {
					ImageView imageView = (ImageView)_dialogView.findViewById(R.id.imageView_ThemeIcon);
					try {
						String themeFile = Utilities.GetDataDirectory(_activity) + "tmp.jpg";

						// decodeFile returns null for a missing or undecodable file, which simply
						// leaves the icon empty.
						Bitmap bitmap = BitmapFactory.decodeFile(themeFile);

						imageView.setImageBitmap(bitmap);
					} catch(Exception ex) {
						ex.printStackTrace();

						imageView.setImageBitmap(null);
					}

					textView = (TextView)_dialogView.findViewById(R.id.textView_ThemeType);
					textView.setText(_themeType);

					textView = (TextView)_dialogView.findViewById(R.id.textView_ThemeName);
					textView.setText(_themeName);

					// A newly won theme keeps its icon: tmp.jpg is renamed to "<cardID>.jpg" in
					// the data directory, and any earlier icon for the card is deleted first.
					// Failures are ignored because the icon is already on screen.
					if (_newThemeGet) {
						try {
							File file = new File(Utilities.GetDataDirectory(_activity) + "tmp.jpg");
							if (file.exists()) {
								getContext().deleteFile(String.format("%d.jpg",_cardID));

								String filePath = String.format("%s%d.jpg",Utilities.GetDataDirectory(_activity),_cardID);
								File newFile = new File(filePath);

								file.renameTo(newFile);
							}
						} catch(Exception ex) {
							;
						}
					}
				} else {
					// Without a downloaded icon the theme icon, type and name views are hidden,
					// and only the two messages remain.
					ImageView imageView = (ImageView)_dialogView.findViewById(R.id.imageView_ThemeIcon);
					imageView.setVisibility(View.GONE);

					textView = (TextView)_dialogView.findViewById(R.id.textView_ThemeType);
					textView.setVisibility(View.GONE);

					textView = (TextView)_dialogView.findViewById(R.id.textView_ThemeName);
					textView.setVisibility(View.GONE);
				}
			}

			private void alreadyChallenged() {
				TextView textView = (TextView)_dialogView.findViewById(R.id.textView_ResultMessage);
				textView.setText(Common.GetString(R.string.premium_theme_chance_already_challenged));
				// Opaque orange in ARGB, marking the already-challenged notice.
				textView.setTextColor(0xFFFF8000);

				ImageView imageView = (ImageView)_dialogView.findViewById(R.id.imageView_ThemeIcon);
				imageView.setVisibility(View.GONE);

				textView = (TextView)_dialogView.findViewById(R.id.textView_ThemeType);
				textView.setVisibility(View.GONE);

				textView = (TextView)_dialogView.findViewById(R.id.textView_ThemeName);
				textView.setVisibility(View.GONE);
			}
		}

		/**
		 * Shadows the dialog's _cardID; the worker uses the value passed at construction.
		 */
		private int _cardID = -1;

		public PremiumThemeChanceRunnable(int cardID) {
			_cardID = cardID;
		}

		public void run() {

			httpManager httpMgr = new httpManager();

			// The helper is a lazily created singleton; it is opened here and closed in the
			// finally block whatever the outcome.
			DBHelper dbHelper = DBHelper.getInstance();
			if (dbHelper == null) {
				DBHelper.Initialize(getContext());
				dbHelper = DBHelper.getInstance();
			}

			dbHelper.open();

			// Posted before the database query and any request, so closing is blocked for the
			// whole run.
			_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.Start));

			try {
				Cursor c = dbHelper.query("card_data", new String[]{"_id", "card_no", "password"}, "_id = ?", new String[] {String.valueOf(_cardID)}, null, null, null, null);

				String cardNo = "";
				String password = "";

				// With no matching row, cardNo and password stay empty strings and are still sent
				// in the requests below.
				if (c.moveToFirst()) {
					// カード番号・パスワードは処理決定
					cardNo = c.getString(1);
					password = c.getString(2);
				}
				c.close();

				// カードトップページを読み込む
				String topPageURL = String.format("http://card.dartslive.com/t/top.jsp?i=%s&n=%s", URLEncoder.encode(cardNo), URLEncoder.encode(password));
				String result = httpMgr.doGet(topPageURL, true);

				// The checks run in this order and the first match ends the run; because the
				// return happens inside try, finally still posts End.
				if (result == null) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.DataGetFailed));
					return;
				}
				if (Common.IsMaintenance(result)) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.ServerMaintenance));
					return;
				}
				if (Common.IsTermValid(result)) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.TermInvalid));
					return;
				}
				if (Common.IsPasswordMissed(result)) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.PasswordMissed));
					return;
				}

				// テーマメニューを読み込む
				String themeMenuURL = String.format("%s%s%s&%s%s",
						Common.GetString(R.string.URL_ThemeMenu),
						Common.GetString(R.string.URL_ThemeMenuCardID), URLEncoder.encode(cardNo),
						Common.GetString(R.string.URL_ThemeMenuPass), URLEncoder.encode(password));
				result = httpMgr.doGet(themeMenuURL, false);
				if (result == null) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.DataGetFailed));
					return;
				}
				if (Common.IsErrorPage(result)) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.DataGetFailed));
					return;
				}

				result = httpMgr.doGet(Common.GetString(R.string.URL_PremiumThemeChallengeResult), false);
				if (result == null) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.DataGetFailed));
					return;
				}
				// Clears any tmp.jpg left by an earlier run before a new icon might be downloaded.
				getContext().deleteFile("tmp.jpg");

				if (Common.IsErrorPage(result)) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.DataGetFailed));
					return;
				}

				// The already-challenged check comes before any other parsing, so that case never
				// yields a ResultSet.
				Pattern pattern_ChallengeAlready = Pattern.compile(Common.GetString(R.string.Pattern_PremiumThemeChallengeAlready), Pattern.MULTILINE);
				Matcher matcher_ChallengeAlready = pattern_ChallengeAlready.matcher(result);
				if (matcher_ChallengeAlready.find()) {
					_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.AlreadyChallenged));
					return;
				}

				// 挑戦結果メッセージ
				Pattern pattern_ChallengeResultMessage = Pattern.compile(Common.GetString(R.string.Pattern_PremiumThemeChallengeResultMessage), Pattern.MULTILINE);
				Matcher matcher_ChallengeResultMessage = pattern_ChallengeResultMessage.matcher(result);
				String resultMessage = null;
				if (matcher_ChallengeResultMessage.find()) {
					// " *" lets "<br/>" and "<br />" both become CRLF line breaks; if the pattern
					// does not match, resultMessage stays null.
					resultMessage = matcher_ChallengeResultMessage.group(1).replaceAll("<br */>", "\r\n");
				}

				boolean newThemeGet = false;
				Pattern pattern_NewTheme = Pattern.compile(Common.GetString(R.string.Pattern_PremiumThemeChallengeNewTheme), Pattern.MULTILINE);
				Matcher matcher_NewTheme = pattern_NewTheme.matcher(result);
				// Only the presence of a match matters; no group is read.
				if (matcher_NewTheme.find()) {
					newThemeGet = true;
				}

				boolean themeValid = false;

				// 挑戦結果テーマ
				Pattern pattern_ChallengeResultTheme = Pattern.compile(Common.GetString(R.string.Pattern_PremiumThemeChallengeThemeID), Pattern.MULTILINE);
				Matcher matcher_ChallengeResultTheme = pattern_ChallengeResultTheme.matcher(result);
				// The captured ID names the image file: for ID "123" the URL is the image base
				// plus "123.jpg", saved into the private file tmp.jpg.
				if (matcher_ChallengeResultTheme.find()) {
					String themeID = matcher_ChallengeResultTheme.group(1);

					String themeURL = String.format("%s%s.jpg", Common.GetString(R.string.URL_ThemeImage), themeID);

					String themeFile = "tmp.jpg";

					if (httpMgr.downloadFileInner(themeURL, themeFile, getContext())) {
						themeValid = true;
					}
				}

				String themeType = null;
				Pattern pattern_ThemeType = Pattern.compile(Common.GetString(R.string.Pattern_PremiumThemeChallengeThemeType), Pattern.MULTILINE);
				Matcher matcher_ThemeType = pattern_ThemeType.matcher(result);
				if (matcher_ThemeType.find()) {
					themeType = matcher_ThemeType.group(1);
				}

				String themeName = null;
				Pattern pattern_ThemeName = Pattern.compile(Common.GetString(R.string.Pattern_PremiumThemeChallengeThemeName), Pattern.MULTILINE);
				Matcher matcher_ThemeName = pattern_ThemeName.matcher(result);
				if (matcher_ThemeName.find()) {
					themeName = matcher_ThemeName.group(1);
				}

				// 2行目のメッセージ
				String footerMessage = null;
				// DOTALL lets the pattern span line breaks; the loop calls find twice and keeps
				// only the second match, so with matches A and B the footer is B, and with fewer
				// than two it stays null.
				Pattern pattern_FooterMessage = Pattern.compile(Common.GetString(R.string.Pattern_PremiumThemeChallengeFooterMessage), Pattern.DOTALL);
				Matcher matcher_FooterMessage = pattern_FooterMessage.matcher(result);
				for (int ct = 1; ct <= 2; ct++) {
					if (matcher_FooterMessage.find()) {
						if (ct == 2) {
							footerMessage = matcher_FooterMessage.group(1).replaceAll("<br */>", "\r\n").trim();
						}
					}
				}

				// The result is posted before End, and the handler runs posts in order, so it is
				// shown before End swaps the layouts.
				_handler.post(new HandlerPostRunnable(resultMessage, newThemeGet, themeValid, themeType, themeName, footerMessage));
			} catch (Exception e) {
				// failures just end the challenge
			} finally {
				dbHelper.close();

				// Always posted last, so the dialog becomes closable again after success, early
				// returns or exceptions.
				_handler.post(new HandlerPostRunnable(PremiumThemeChanceHandlerPostCode.End));
			}
		}
	}

	// DialogInterface.OnCancelListener
	public void onCancel(DialogInterface dialog) {
	}

	// DialogInterface.OnClickListener
	public void onClick(DialogInterface dialog, int which) {
	}

	// View.OnClickListener
	public void onClick(View v) {
		int viewID = v.getId();

		if (viewID == R.id.button_premium_theme_chance_challenge) {
			// Cancel is blocked at once, before the Start post reaches the handler, so nothing can
			// close the dialog in between.
			setCancelable(false);

			_challenged = true;

			Challenge();
		}
	}
}
