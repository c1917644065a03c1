/*
 * Lets the user enter a card ID and password and logs in with them over HTTP. When the login
 * works, it saves the card to the local card_data table and returns it to the calling activity.
 * onCreate reads the "type" extra to choose which hint texts show, and type 2 also supplies the id
 * of an existing row to overwrite. The Send button starts a worker thread for the POST, which then
 * hands the response to the UI thread. There the card name is taken from the page and the card
 * number and password from the redirect URL. Missing either of those counts as failure, and a
 * toast is chosen from the response text.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputCardInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * _id of the card_data row to overwrite; -1 means a new card is being registered.
	 */
	private int _reinputCardID;
	/**
	 * Response body from the login POST, written by the worker thread and read on the UI thread
	 * afterwards; null is handled as a failed login.
	 */
	private String _result;
	private httpManager _httpMgr;
	private AdNetwork _adNetwork = null;
	
	/**
	 * Inputs exactly as typed, captured on click so the request and the saved raw_card_no and
	 * raw_password columns use the same text.
	 */
	private String _raw_CardID;
	private String _raw_Password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_httpMgr = new httpManager();

		Intent intent = getIntent();
		int type = intent.getExtras().getInt("type");
		
		setContentView(R.layout.input_card_id);
				
		EditText txtCardID = (EditText)findViewById(R.id.editText_CardID);
		// Both fields share one watcher, so editing either one re-checks whether Send should be
		// enabled.
		txtCardID.addTextChangedListener(cardIDInputWatchHandler);
	    EditText txtPassword = (EditText)findViewById(R.id.editText_Password);
	    txtPassword.addTextChangedListener(cardIDInputWatchHandler);
	    findViewById(R.id.button_Send).setOnClickListener(this);
	    
	    // Stays -1 for types 0 and 1; only type 2 reads reinputCardID.
	    _reinputCardID = -1;
	    if ( type == 0 ) {// CardNo.
	    	TextView cardNonText = (TextView)findViewById(R.id.textView_CardNon);
	    	cardNonText.setVisibility(View.VISIBLE);
			TextView newCardText = (TextView)findViewById(R.id.textView_NewCard);
			newCardText.setVisibility(View.GONE);
		}
		else if (type == 1 ) {  // New Card
			TextView newCardText = (TextView)findViewById(R.id.textView_NewCard);
			newCardText.setVisibility(View.VISIBLE);
			TextView cardNonText = (TextView)findViewById(R.id.textView_CardNon);
			cardNonText.setVisibility(View.GONE);
		}
		else if (type == 2 ) {  // Reinput for Card
			// Type 2 hides the card ID label and the new-card hints, and shows the wrong-password
			// and re-input messages instead.
			_reinputCardID = intent.getExtras().getInt("reinputCardID");
			
	    	TextView cardNonText = (TextView)findViewById(R.id.textView_CardNon);
	    	cardNonText.setVisibility(View.GONE);
			TextView newCardText = (TextView)findViewById(R.id.textView_NewCard);
			newCardText.setVisibility(View.GONE);
			TextView cardIDText = (TextView)findViewById(R.id.textView2);
			cardIDText.setVisibility(View.GONE);
			
			TextView passwordMissedText = (TextView)findViewById(R.id.textView_PasswordMissed);
			passwordMissedText.setVisibility(View.VISIBLE);
			TextView cardReinputText = (TextView)findViewById(R.id.textView_CardReinput);
			cardReinputText.setVisibility(View.VISIBLE);
		}	    

		// The banner is created only when ads are visible; onDestroy releases it.
		if ( Common.IsVisibleAD() ) {
			_adNetwork = new AdNetwork(this);
   		FrameLayout frame = (FrameLayout)findViewById(R.id.linearLayout_ad);
			_adNetwork.InitializeBanner(frame);
		}
	}

	 @Override
	public void onDestroy() {
			// _adNetwork stays null when no banner was created, so this check covers that case.
			if ( _adNetwork != null ) {
     	_adNetwork.destroy_AdNetwork();
     }
		super.onDestroy();
	}

	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.button_Send:	// 送信ボタン
				TextView cardIDText = (TextView)findViewById(R.id.editText_CardID);
				TextView passwordText = (TextView)findViewById(R.id.editText_Password);
             
    			// Read on the UI thread before the worker starts, because the worker must not
    			// touch views.
    			_raw_CardID = cardIDText.getText().toString();
    			_raw_Password = passwordText.getText().toString();
             
    			Thread thr = new Thread(new Runnable() {
                public void run() {
										// Both values are URL-encoded before being joined into the
										// form body. For example, card ID "12 34" and password
										// "a&b" give i=12+34&p=a%26b, so an & in the password
										// cannot split the form.
										_result = _httpMgr.doPost(getResources().getString(R.string.URL_Login), String.format("i=%s&p=%s", encodeFormValue(_raw_CardID), encodeFormValue(_raw_Password)));

                // 処理が終わったら画面のスレッドで結果を扱う
                runOnUiThread(new Runnable() {
                public void run() {
                String cardNo = null;
                String password = null;
                String cardName = "";

                // 保存用に
                if ( _result != null ) {
                	// Group 1 of the card-name pattern, normalized, becomes the saved card_name;
                	// with no match the name stays empty.
                	Pattern nameinfoPattern = Pattern.compile(getResources().getString(R.string.Pattern_CardName), Pattern.MULTILINE);		// Titleタグ
                	Matcher nameinfoMatcher = nameinfoPattern.matcher(_result);
                	if ( nameinfoMatcher.find() ) {
                		cardName = Utilities.getNameNormalize(nameinfoMatcher.group(1));
                	}
	                // The card number and password that get stored come from the redirect target,
	                // not from the typed text; both patterns must match for the login to count as
	                // successful.
	                String redirectURL = _httpMgr.getRedirectURL();
	                if (redirectURL != null) {
	                  	Pattern p = Pattern.compile(Common.GetString(R.string.Pattern_CardNo));
	                  	Matcher m = p.matcher(redirectURL);
	                	if ( m.find() ) 	cardNo = m.group(1);
	                	p = Pattern.compile(Common.GetString(R.string.Pattern_Card_Pass));
	                	m = p.matcher(redirectURL);
	                	if ( m.find() ) 	password = m.group(1);
	                }
                }
                if (cardNo != null && password != null ) {
                  // ソフトキーボードを隠す
                  InputMethodManager imManager = (InputMethodManager)getSystemService(
                      Context.INPUT_METHOD_SERVICE );
                  // The keyboard is hidden before the activity finishes.
                  imManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                      0);
                  
                  DBHelper db = DBHelper.getInstance();
                  int newCardID = 1;
                  // Every path after this open reaches db.close(), including the duplicate-card
                  // return, which keeps the helper's open count balanced.
                  db.open();
                  if ( _reinputCardID == -1 ) {		// 新しく登録する場合
                    // Looks for a row with the same card number from the redirect; if one exists,
                    // a toast is shown and the activity stays open without saving.
                    Cursor cs = db.query("card_data",new String[]{"_id","card_no","password"}
                    , "card_no = ?",new String[]{cardNo} , null, null, "priority asc");
                    if(cs.moveToFirst()){
                      // すでにあるぞ
                      Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_registered_card), Toast.LENGTH_LONG).show();
                      cs.close();
                      db.close();
                      return;
                    }
                    cs.close();
                    
                    ContentValues values = new ContentValues();
                    // New cards are inserted with priority 0.
                    values.put("priority", 0);
                    values.put("card_name", cardName);
                    values.put("card_no", cardNo);
                    values.put("password", password);
                    values.put("raw_card_no", _raw_CardID);
                    values.put("raw_password", _raw_Password);
                  
                    db.insert("card_data", null, values);
                  
                    // Reads the new row's _id back by card number; newCardID stays 1 if no row is
                    // found.
                    cs = db.query("card_data",new String[]{"_id","card_no","password"}
                    , "card_no = ?",new String[]{cardNo} , null, null, "priority asc");
                    if ( cs.moveToFirst() ) newCardID = cs.getInt(0);
                    cs.close();
                  }
                  else {		// アップデートの場合
                  	// Re-input overwrites the number and both password forms of the given row by
                  	// _id, leaving card_name and priority unchanged.
                  	newCardID = _reinputCardID;
                  	ContentValues values = new ContentValues();
                  	values.put("card_no", cardNo);
                  	values.put("password", password);
                  	values.put("raw_card_no", _raw_CardID);
                    values.put("raw_password", _raw_Password);
                    db.update("card_data", values, "_id = ?", new String[]{String.valueOf(_reinputCardID)});
                  }
                  db.close();

                  // The caller receives the row id, card number and password as extras with
                  // RESULT_OK.
                  Intent intent = new Intent();
                  intent.putExtra("id", newCardID);
                  intent.putExtra("card_no", cardNo);
                  intent.putExtra("password", password);
                  setResult(RESULT_OK, intent);
                  finish();
                }
                else {					// card_noが無ければ失敗。
                  // Only the password field is cleared on failure; the card ID stays for another
                  // try.
                  passwordText.setText("".toCharArray(), 0, 0);
		      		// The checks run in order and the first that applies picks the toast:
		      		// maintenance, then the terms check, then a null response, then three known
		      		// error sentences searched for in the page, falling back to the generic
		      		// login-failed message.
		      		if( _result != null && Common.IsMaintenance(_result) ) {
		      			Common.ShowMaintenanceToast();
		      		}
		      		else if( _result != null && Common.IsTermValid(_result)  ) {
	    				Toast.makeText(InputCardInfoActivity.this,
	    					getResources().getText(R.string.message_term_invalid), Toast.LENGTH_LONG).show();
	    			}
		      		else if ( _result == null ) {
		      			Toast.makeText(InputCardInfoActivity.this,															// ログイン失敗のメッセージ表示
		      				getResources().getText(R.string.message_login_failed), Toast.LENGTH_LONG).show();
		      		}
		      		else {
			            Pattern failedPattern = Pattern.compile("カードIDか暗証番号が間違っています｡", Pattern.MULTILINE);
			            if(failedPattern.matcher(_result).find()){
    				  		Toast.makeText(InputCardInfoActivity.this,															// ログイン失敗のメッセージ表示
    				  		    getResources().getString(R.string.message_card_id_pass_incorrect), Toast.LENGTH_LONG).show();
			            }
			            else {
			            	failedPattern = Pattern.compile("カードIDが間違っています｡", Pattern.MULTILINE);
				            if(failedPattern.matcher(_result).find()){
	    				  		Toast.makeText(InputCardInfoActivity.this,															// ログイン失敗のメッセージ表示
	    				  		    getResources().getString(R.string.message_card_id_incorrect), Toast.LENGTH_LONG).show();
				            }
				            else {
	  			            failedPattern = Pattern.compile("このカードは未登録カードです｡", Pattern.MULTILINE);
				            if(failedPattern.matcher(_result).find()){
	        				  		Toast.makeText(InputCardInfoActivity.this,															// ログイン失敗のメッセージ表示
	        				  		    getResources().getString(R.string.message_card_unregistered), Toast.LENGTH_LONG).show();
	  			            }
				            else {
	      				  		Toast.makeText(InputCardInfoActivity.this,															// ログイン失敗のメッセージ表示
	      					  		    getResources().getText(R.string.message_login_failed), Toast.LENGTH_LONG).show();
				            }
				            }
			            }
		      		}
                  }
                }
                });
                }
    			});

    			thr.start();							// スレッド開始
				break;
		}
		
	}

	/**
	 * Falls back to the unencoded value if UTF-8 is reported unsupported; Java requires every
	 * platform to support UTF-8.
	 */
	private static String encodeFormValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	// テキスト入力が行われたら呼ばれるハンドラの登録
    private TextWatcher cardIDInputWatchHandler = new TextWatcher() {
        // Send is enabled only while both fields hold at least one character; a view that cannot
        // be found is skipped rather than counted as empty.
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
      		TextView cardIDText = (TextView)findViewById(R.id.editText_CardID);
      		boolean enable = true;
      		if ( cardIDText != null ) {
      			if ( 0 == cardIDText.getText().length() ) enable = false;
      		}
      		TextView passwordText = (TextView)findViewById(R.id.editText_Password);
            if ( passwordText != null ) {
            	if ( 0 == passwordText.getText().length() ) enable = false;
            }
            
            View sendButton = findViewById(R.id.button_Send);
            sendButton.setEnabled(enable);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 何もしない
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            // 何もしない
        }
    };

}
