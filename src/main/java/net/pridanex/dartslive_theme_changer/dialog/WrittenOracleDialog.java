/*
 * Fetches and shows a card's written-oracle result in a modal dialog, doing the network work on a
 * background thread. Pressing the draw button calls draw, which starts a WrittenOracleRunnable.
 * That runnable reads the card number and password from the local card_data table and requests the
 * top page, the theme menu page and the result page in turn. It then extracts three throws, a
 * round score and a comment using patterns taken from string resources. Each outcome returns to
 * the UI thread as a HandlerPostRunnable posted to _handler, which updates views or dismisses the
 * dialog. The flags exposed by isInfoClear, isReInputCardID and isDrawn let the dismiss listener
 * learn what happened.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.DBHelper;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.httpManager;

public class WrittenOracleDialog extends AlertDialog
		implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener  {

	/**
	 * Outcome codes the worker posts to the UI thread: Start and End bracket each run, ResultSet
	 * carries parsed data, and the rest end the run with a status or error.
	 */
	private enum WrittenOracleHandlerPostCode {
		Start,
		End,
		ResultSet,
		AlreadyChallenged,
		ServerMaintenance,
		TermInvalid,
		PasswordMissed,
		DataGetFailed,
	};

	/**
	 * Row id in card_data, passed to each new worker.
	 */
	private int _cardID;

	/**
	 * Set only on a PasswordMissed outcome, so the dismiss listener can ask for the card id again.
	 */
	private boolean _reInputCardID = false;
	public boolean isReInputCardID() { return _reInputCardID; }
	/**
	 * Set on the maintenance, invalid-term and password-missed outcomes.
	 */
	private boolean _infoClear = false;
	public boolean isInfoClear() { return _infoClear; }

	/**
	 * Becomes true when the draw button is pressed, whether or not the fetch then succeeds.
	 */
	private boolean _drawn;
	public boolean isDrawn() { return _drawn; }

	private WrittenOracleRunnable _writtenOracleRunnable = null;
	private Thread _writtenOracleThread = null;
	/**
	 * Bound to the looper of the thread that builds the dialog; the posted runnables touch views,
	 * so the dialog must be built on the UI thread.
	 */
	private Handler _handler = new Handler();
	private View _dialogView;

	/**
	 * The layout is inflated here, so the draw button's listener is wired before the dialog is
	 * shown.
	 */
	public WrittenOracleDialog(Context context, int cardID, DialogInterface.OnDismissListener dismissListener) {
		super(context);

		this._cardID = cardID;
		_dialogView = LayoutInflater.from(context).inflate(R.layout.written_oracle_dialog, null);
		Button drawButton = (Button)_dialogView.findViewById(R.id.button_draw_written_oracle);
		drawButton.setOnClickListener(this);

		this.setTitle(Common.GetString(R.string.written_oracle_name));
		this.setCancelable(true);
		// The close button's listener does nothing itself; AlertDialog dismisses the dialog after
		// the click.
		this.setButton(DialogInterface.BUTTON_NEGATIVE, Common.GetString(R.string.common_close), this);

		this.setView(_dialogView);
		this.setOnDismissListener(dismissListener);
	}

	/**
	 * The draw button is disabled first so a second press cannot start a parallel run; each call
	 * builds a new runnable and thread.
	 */
	public void draw() {
		Button drawButton = (Button)_dialogView.findViewById(R.id.button_draw_written_oracle);
		drawButton.setEnabled(false);

		_writtenOracleRunnable = new WrittenOracleRunnable( this._cardID );
		_writtenOracleThread = new Thread(_writtenOracleRunnable);
		_writtenOracleThread.start();
	}

	private class WrittenOracleRunnable implements Runnable {

		private int _cardID = -1;

		public WrittenOracleRunnable(int cardID) {
			_cardID = cardID;
		}

		@Override
		public void run() {

			httpManager httpMgr = new httpManager();

			// Initialises the shared DBHelper with the dialog's context when no instance exists
			// yet.
			DBHelper dbHelper = DBHelper.getInstance();
			if(dbHelper == null) {
				DBHelper.Initialize(getContext());
				dbHelper = DBHelper.getInstance();
			}
			dbHelper.open();
			// Start is posted once the database is open and locks close and cancel; the finally
			// block always posts End, including after an early return.
			_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.Start));

			try {
				Cursor c = dbHelper.query("card_data",
						new String[] { "_id", "card_no", "password" },
						"_id = ?",
						new String[]{ String.valueOf(this._cardID) },
						null, null, null, null
				);
				// If no row has this id, both values stay empty and are sent as empty parameters.
				String cardNo = "";
				String password = "";
				if (c.moveToFirst()) {
					cardNo = c.getString(1);
					password = c.getString(2);
				}
				c.close();

				// Get Top page
				String topPageURL = String.format("http://card.dartslive.com/t/top.jsp?i=%s&n=%s", URLEncoder.encode(cardNo), URLEncoder.encode(password));
				String result = httpMgr.doGet(topPageURL, true);

				if( result == null ) {
					// Get failed
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
					return;
				}

				// These checks run in this order and stop at the first match, so a page matching
				// several reports only the first.
				if( Common.IsMaintenance(result) ) {
					// Now maintaining
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.ServerMaintenance));
					return;
				}

				if( Common.IsTermValid(result) ) {
					// This card is invalid.
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.TermInvalid));
					return;
				}

				if( Common.IsPasswordMissed(result) ) {
					// Missed password.
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.PasswordMissed));
					return;
				}

				// Get theme menu page
				String themeMenuURL = String.format("%s%s%s&%s%s",
						Common.GetString(R.string.URL_ThemeMenu),
						Common.GetString(R.string.URL_ThemeMenuCardID),
						URLEncoder.encode(cardNo),
						Common.GetString(R.string.URL_ThemeMenuPass),
						URLEncoder.encode(password)
				);
				result = httpMgr.doGet(themeMenuURL, false);
				if( result == null ) {
					// Get failed
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
					return;
				} else if( Common.IsErrorPage(result) ) {
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
					return;
				}

				// Requested only after the theme menu page succeeds; all patterns below run on
				// this page.
				result = httpMgr.doGet(Common.GetString(R.string.URL_WrittenOracleResult), false);
				if( result == null ) {
					// Get failed
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
					return;
				} else if( Common.IsErrorPage(result) ) {
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
					return;
				}

				// Check already challenged.
				Pattern pattern_ChallengeAlready = Pattern.compile(
						Common.GetString(R.string.Pattern_ThemeMenu_WrittenOracle_Already),
						Pattern.MULTILINE
				);
				Matcher matcher_ChallengeAlready = pattern_ChallengeAlready.matcher(result);
				if(matcher_ChallengeAlready.find()) {
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.AlreadyChallenged));
					return;
				}

				// Parse score block
				Pattern pattern_WrittenOracle_ScoreBlock = Pattern.compile(
						Common.GetString(R.string.Pattern_ThemeMenu_WrittenOracle_ScoreBlock),
						Pattern.DOTALL
				);
				Matcher matcher_WrittenOracle_ScoreBlock = pattern_WrittenOracle_ScoreBlock.matcher(result);

				ArrayList<String> resultList = new ArrayList<String>();

				if( matcher_WrittenOracle_ScoreBlock.find() ) {
					String scoreBlock = matcher_WrittenOracle_ScoreBlock.group(1);
					Pattern pattern_WrittenOracle_Score = Pattern.compile(
							Common.GetString(R.string.Pattern_ThemeMenu_WrittenOracle_Score),
							Pattern.MULTILINE
					);
					Matcher matcher_WrittenOracle_Score = pattern_WrittenOracle_Score.matcher(scoreBlock);
					// ct counts only matches that are non-empty after trimming, and the loop stops
					// at three; e.g. matches "", "T20<br />", "S5", "D1" and "S3" keep "T20", "S5"
					// and "D1".
					int ct = 0;
					while (matcher_WrittenOracle_Score.find()) {
						String s = matcher_WrittenOracle_Score.group().trim();
						if (s.length() > 0) {
							ct++;
							resultList.add(s.replaceAll("<br */>", ""));
						}
						if (ct >= 3) {
							break;
						}
					}

					// Parse round score block
					Pattern pattern_WrittenOracle_RoundScore = Pattern.compile(
							Common.GetString(R.string.Pattern_ThemeMenu_WrittenOracle_RoundScore),
							Pattern.MULTILINE
					);
					// Searched only inside the score block; a group of 60 becomes "ROUND SCORE:
					// 60".
					Matcher matcher_WrittenOracle_RoundScore = pattern_WrittenOracle_RoundScore.matcher(scoreBlock);
					if (matcher_WrittenOracle_RoundScore.find()) {
						resultList.add(String.format("ROUND SCORE: %s", matcher_WrittenOracle_RoundScore.group(1)));
					}

					// Parse comment block
					Pattern pattern_WrittenOracle_Comment = Pattern.compile(
							Common.GetString(R.string.Pattern_ThemeMenu_WrittenOracle_Comment),
							Pattern.DOTALL
					);
					// Matched against the whole page rather than the score block. The first match
					// is passed over and the second is kept with tags removed by the non-greedy
					// pattern, e.g. "<b>Nice</b>" becomes "Nice".
					Matcher matcher_WrittenOracle_Comment = pattern_WrittenOracle_Comment.matcher(result);
					for (int ct2 = 1; ct2 <= 2; ct2++) {
						if (matcher_WrittenOracle_Comment.find()) {
							switch (ct2) {
								case 1:
									break;
								case 2:
									resultList.add(matcher_WrittenOracle_Comment.group(1).trim().replaceAll("<.*?>", ""));
									break;
							}
						}
					}

					// Send result
					if (resultList.size() == 5) {
						_handler.post(new HandlerPostRunnable(resultList));
					} else {
						_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
					}
				} else {
					_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
				}

			} catch (Exception e) {
				_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.DataGetFailed));
			} finally {
				// Closing here keeps open and close paired on every path out of the try block.
				dbHelper.close();

				// The Handler runs posts in order, so End always runs after this run's outcome
				// post.
				_handler.post(new HandlerPostRunnable(WrittenOracleHandlerPostCode.End));
			}
		}
	};

	/**
	 * Carries one outcome from the worker to the UI thread; the list constructor is used only for
	 * ResultSet.
	 */
	private class HandlerPostRunnable implements Runnable {

		private WrittenOracleHandlerPostCode _state;
		private ArrayList<String> _resultList;

		HandlerPostRunnable(WrittenOracleHandlerPostCode state) {
			_state = state;
		}

		public HandlerPostRunnable(ArrayList<String> resultList) {
			_state = WrittenOracleHandlerPostCode.ResultSet;
			_resultList = resultList;
		}

		@Override
		public void run() {
			switch (_state) {
				case Start:
					Button button = WrittenOracleDialog.this.getButton(DialogInterface.BUTTON_NEGATIVE);
					button.setEnabled(false);
					setCancelable(false);
					break;
				// Hides the input layout, shows the result layout, and re-enables close and cancel
				// that Start had locked.
				case End:
					LinearLayout linearLayout = (LinearLayout)_dialogView.findViewById(R.id.linearLayout_written_oracle);
					linearLayout.setVisibility(View.GONE);
					linearLayout = (LinearLayout)_dialogView.findViewById(R.id.linearLayout_written_oracle_result);
					linearLayout.setVisibility(View.VISIBLE);

					button = WrittenOracleDialog.this.getButton(DialogInterface.BUTTON_NEGATIVE);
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
					// Each flag is set before dismiss so the dismiss listener already sees it.
					_infoClear = true;
					Common.ShowMaintenanceToast();
					dismiss();
					break;
				case TermInvalid:
					_infoClear = true;
					Common.ShowTermInvalidToast();
					dismiss();
					break;
				case PasswordMissed:
					_infoClear = true;
					_reInputCardID = true;
					dismiss();
					break;
				// Shows a long toast and dismisses without setting either flag.
				case DataGetFailed:
					Toast toast = Toast.makeText(
							getContext(),
							Common.GetString(R.string.message_data_get_failed),
							Toast.LENGTH_LONG
					);
					toast.show();
					dismiss();
					break;
				default:
					break;
			}
		}

		/**
		 * Maps list indexes 0 to 4 onto the three throw views, the round score and the comment;
		 * relies on the size-five check in the worker.
		 */
		private void resultSet() {
			TextView textView = (TextView)findViewById(R.id.textView_written_oracle_throw_one);
			textView.setText(_resultList.get(0));
			textView = (TextView)findViewById(R.id.textView_written_oracle_throw_two);
			textView.setText(_resultList.get(1));
			textView = (TextView)findViewById(R.id.textView_written_oracle_throw_three);
			textView.setText(_resultList.get(2));
			textView = (TextView)findViewById(R.id.textView_written_oracle_round_score);
			textView.setText(_resultList.get(3));
			textView = (TextView)findViewById(R.id.textView_written_oracle_comment);
			textView.setText(_resultList.get(4));
		}


		/**
		 * Shows the already-challenged message in bold and hides all five result views, leaving
		 * only the message.
		 */
		private void alreadyChallenged() {
			TextView textView = (TextView) _dialogView.findViewById(R.id.textView_written_oracle_result_message);
			textView.setText(Common.GetString(R.string.written_oracle_already));
			textView.setTextColor(0xFFFF8000);
			textView.setTextSize(16.0f);
			textView.setTypeface(Typeface.DEFAULT_BOLD);

			textView = (TextView)findViewById(R.id.textView_written_oracle_throw_one);
			textView.setVisibility(View.GONE);
			textView = (TextView)findViewById(R.id.textView_written_oracle_throw_two);
			textView.setVisibility(View.GONE);
			textView = (TextView)findViewById(R.id.textView_written_oracle_throw_three);
			textView.setVisibility(View.GONE);
			textView = (TextView)findViewById(R.id.textView_written_oracle_round_score);
			textView.setVisibility(View.GONE);
			textView = (TextView)findViewById(R.id.textView_written_oracle_comment);
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	/**
	 * Dispatches view clicks by id; only the draw button is wired to this listener.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_draw_written_oracle:
				// Set before draw, so it stays true even if the run fails.
				_drawn = true;
				draw();
				break;
		}
	}
}
