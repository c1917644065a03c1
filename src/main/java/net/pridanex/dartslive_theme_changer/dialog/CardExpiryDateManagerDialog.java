/*
 * Manages groups of cards kept in a local database: a single-choice list shows rows of
 * change_card_group, and a multiple-choice list shows the card_data rows whose change_card_group
 * column holds the chosen group's id. Tapping a group loads its cards and sets which buttons are
 * enabled. The buttons open a nested add-group dialog, a confirm-then-delete for the group, a
 * nested add-card dialog, or a confirm-then-ungroup for the checked cards. The nested dialogs
 * share _selectedGroupID and both adapters with the outer dialog, and update those adapters right
 * after writing to the database. Adding a card that has no stored raw credentials first runs a
 * login check over HTTP on a worker thread, and a Handler brings the result back to the thread
 * that built the dialog.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.CardInfo;
import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.DBHelper;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.Utilities;
import net.pridanex.dartslive_theme_changer.httpManager;

public class CardExpiryDateManagerDialog extends AlertDialog implements
		DialogInterface.OnCancelListener,
		AdapterView.OnItemClickListener,
		DialogInterface.OnClickListener,
		View.OnClickListener {

	/**
	 * Read when the object is created, so it can be null if the helper has not been initialised
	 * yet; the constructor covers that case.
	 */
	private DBHelper _dbHelper = DBHelper.getInstance(); 

	/**
	 * Stored as each ListView's tag so that the single onItemClick can tell which list fired.
	 */
	private enum ListType
	{
		GroupList,
		CardList
	}

	/**
	 * Outcomes of the background login check; HandlerPostRunnable.run maps each one to a UI
	 * action.
	 */
	private enum CheckLoginHandlerPostCode
	{
		CheckSucceed,
		DifferCardInfo,
		ServerMaintenance,
		CardID_Pass_Incorrect,
		CardID_Incorrect,
		CardUnregistered,
		DataGetFailed,
	}

	/**
	 * Id and name pair held by both adapters; toString gives the row text that ArrayAdapter shows.
	 * equals is not overridden, so ArrayAdapter.remove only finds the very instance that was
	 * added.
	 */
	private class InnerInfo
	{
		private int _id;
		private String _name;
		public int getID() { return _id; }
		public String getName() { return _name; }
		
		public InnerInfo(int id, String name) {
			_id = id;
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
	}
	
	private View _dialogView;

	private ListView _listView_GroupList;
	private ArrayAdapter<InnerInfo> _adapterGroupList;

	private ListView _listView_CardList;
	private ArrayAdapter<InnerInfo> _adapterCardList;

	/**
	 * 0 means no group has been chosen yet; 0 is also the value written to change_card_group when
	 * a card is taken out of a group.
	 */
	private int _selectedGroupID;
	
	/**
	 * Builds both lists. The group list is filled at once, while the card list stays empty until a
	 * group is tapped.
	 */
	public CardExpiryDateManagerDialog(Context context) {
		super(context);

		if(_dbHelper == null) {
			DBHelper.Initialize(getContext());
			_dbHelper = DBHelper.getInstance();
		}

		_dialogView = LayoutInflater.from(context).inflate(R.layout.card_expiry_date_manager, null);
		
		_listView_GroupList = (ListView)_dialogView.findViewById(R.id.listView_GroupList);
		_listView_GroupList.setTag(ListType.GroupList);
		// A text view id of 0 tells ArrayAdapter that the whole row layout is the TextView.
		_adapterGroupList = new ArrayAdapter<InnerInfo>(context,android.R.layout.simple_list_item_single_choice, 0);
		getGroupList();
		_listView_GroupList.setAdapter(_adapterGroupList);
		_listView_GroupList.setOnItemClickListener(this);
		// Single choice keeps at most one group checked, and removeGroup reads that check back.
		_listView_GroupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		_listView_CardList = (ListView)_dialogView.findViewById(R.id.listView_CardList);
		_listView_CardList.setTag(ListType.CardList);
		_adapterCardList = new ArrayAdapter<InnerInfo>(context,android.R.layout.simple_list_item_multiple_choice, 0);
		_listView_CardList.setAdapter(_adapterCardList);
		_listView_CardList.setOnItemClickListener(this);
		// Multiple choice lets removeCard act on every checked card at once.
		_listView_CardList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		setTitle(Common.GetString(R.string.card_expiry_date_shift_mgr_title));
		setCancelable(true);
		setOnCancelListener(this);
		setView(_dialogView);

		// All four buttons share onClick(View), which dispatches by view id.
		Button button = (Button)_dialogView.findViewById(R.id.button_group_add);
		button.setOnClickListener(this);
		button = (Button)_dialogView.findViewById(R.id.button_group_remove);
		button.setOnClickListener(this);

		button = (Button)_dialogView.findViewById(R.id.button_card_add);
		button.setOnClickListener(this);
		button = (Button)_dialogView.findViewById(R.id.button_card_remove);
		button.setOnClickListener(this);

		_selectedGroupID = 0;
	}

	/**
	 * Clears the adapter first, so calling this again reloads the list instead of adding
	 * duplicates.
	 */
	private void getGroupList() {
		_adapterGroupList.clear();
		_dbHelper.open();
		// The selection "1" matches every row, so all groups are listed.
		Cursor cursor_card_group = _dbHelper.query("change_card_group", new String[] { "_id", "name" }, "1", null, null, null, null);
		// moveToFirst returns false on an empty cursor, so no rows means the loop body never runs.
		for(boolean isExists = cursor_card_group.moveToFirst(); isExists; isExists = cursor_card_group.moveToNext()) {
			InnerInfo info = new InnerInfo(cursor_card_group.getInt(0), cursor_card_group.getString(1));
			_adapterGroupList.add(info);
		}
		cursor_card_group.close();
		_dbHelper.close();
	}

	/**
	 * Replaces the card list with the cards of one group; for example, groupID 3 binds "3" to the
	 * ? in the selection.
	 */
	private void getCardList(int groupID) {
		_adapterCardList.clear();
		_dbHelper.open();
		Cursor cursor_card = _dbHelper.query("card_data",
				new String[] { "_id", "card_name" },
				"change_card_group = ?",
				new String[] { String.valueOf(groupID) },
				null, null, null);
		for(boolean isExists = cursor_card.moveToFirst(); isExists; isExists = cursor_card.moveToNext()) {
			InnerInfo info = new InnerInfo(cursor_card.getInt(0), cursor_card.getString(1));
			_adapterCardList.add(info);
		}
		cursor_card.close();
		_dbHelper.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {

	}

	/**
	 * Dispatches on the list's tag. removeGroup also calls this with INVALID_POSITION and a null
	 * view to reset the UI, which works because that branch never uses the view.
	 */
	@Override
	public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
		ListType type = (ListType)parent.getTag();
		if(type == ListType.GroupList) {
			if(position != ListView.INVALID_POSITION) {
				Button button = (Button)_dialogView.findViewById(R.id.button_group_remove);
				button.setEnabled(true);
				button = (Button)_dialogView.findViewById(R.id.button_card_add);
				button.setEnabled(true);
				button = (Button)_dialogView.findViewById(R.id.button_card_remove);
				// Card remove is disabled because clearChoices below drops every card check.
				button.setEnabled(false);

				InnerInfo info = _adapterGroupList.getItem(position); 
				// Clears the checks before reloading; otherwise a checked position from the old
				// group would stay checked on whatever row now sits at that index.
				_listView_CardList.clearChoices();
				getCardList(info.getID());
				_selectedGroupID = info.getID();
			}
			else {
				Button button = (Button)_dialogView.findViewById(R.id.button_group_remove);
				button.setEnabled(false);
				button = (Button)_dialogView.findViewById(R.id.button_card_add);
				button.setEnabled(false);
				button = (Button)_dialogView.findViewById(R.id.button_card_remove);
				button.setEnabled(false);
				button = (Button)_dialogView.findViewById(R.id.button_card_remove);
				button.setEnabled(false);

				// No group is chosen, so no cards are shown.
				_adapterCardList.clear();
			}
		}
		else if(type == ListType.CardList)
		{
			// Disabled first and enabled again only if some entry is still true. After a row is
			// checked and then unchecked, the array still holds an entry for it with value false:
			// size is 1 but valueAt(0) is false, so the button stays off.
			Button button = (Button)_dialogView.findViewById(R.id.button_card_remove);
			button.setEnabled(false);

			SparseBooleanArray checked = _listView_CardList.getCheckedItemPositions();
			if(checked.size() > 0)
			{
				for(int i = 0; i < checked.size(); i++) {
					if(checked.valueAt(i)) {
						button.setEnabled(true);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_group_add: addGroup(); break;
		case R.id.button_group_remove: removeGroup(); break;
		case R.id.button_card_add: addCard(); break;
		case R.id.button_card_remove: removeCard(); break;
		}
	}
	
	/**
	 * The nested dialog does the insert itself and appends the new group to _adapterGroupList.
	 */
	private void addGroup() {
		CardExpiryDateGroupAddDialog dialog = new CardExpiryDateGroupAddDialog(getContext());
		dialog.show();
	}

	/**
	 * Finds the first checked group position and asks for confirmation before deleting it.
	 */
	private void removeGroup() {
		SparseBooleanArray checked = _listView_GroupList.getCheckedItemPositions();
		if(checked.size() > 0)
		{
			// -1 stays when every entry in the array is false, and then nothing happens.
			int selectedIndex = -1;
			for(int i = 0; i < checked.size(); i++) {
				if(checked.valueAt(i)) {
					selectedIndex = checked.keyAt(i);
					break;
				}
			}
			if(selectedIndex == -1) {
				return;
			}
			// Declared final so that the confirm listener can capture it.
			final InnerInfo info = _adapterGroupList.getItem(selectedIndex);

			String message = String.format("%s\n%s", info.getName(), Common.GetString(R.string.card_expiry_date_shift_mgr_group_remove_message));
			
			AlertDialog dialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.common_confirm)
					.setMessage(message)
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the group row, then sets change_card_group to 0 on each card
							// that pointed at it, one update per card _id.
							_dbHelper.open();

							_dbHelper.delete("change_card_group", "_id = ?", new String[] { String.valueOf(info.getID()) });
							
							ContentValues values = new ContentValues();
							// One ContentValues object is reused for every update in the loop
							// below.
							values.put("change_card_group", 0);
							
							Cursor cursor_card = _dbHelper.query("card_data",
									new String[] { "_id" },
									"change_card_group = ?",
									new String[] { String.valueOf(info.getID()) },
									null, null, null);
							for(boolean isExists = cursor_card.moveToFirst(); isExists; isExists = cursor_card.moveToNext()) {
								int id = cursor_card.getInt(0);
								_dbHelper.update("card_data",values, "_id = ?", new String[] { String.valueOf(id) });
							}
							cursor_card.close();
							_dbHelper.close();

							// Removes the same InnerInfo instance that the adapter holds.
							_adapterGroupList.remove(info);
							_adapterGroupList.notifyDataSetChanged();
							// 選択中のグループを消したので未選択の状態に戻す
							_listView_GroupList.clearChoices();
							// Fakes a tap with no position: this disables the group and card
							// buttons and empties the card list.
							onItemClick(_listView_GroupList, null, ListView.INVALID_POSITION, 0);
						}
					})
					.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setCancelable(true)
					.create();
			dialog.show();
		}
	}

	/**
	 * The dialog's constructor loads the candidate cards. When there are none, a message is shown
	 * instead of the dialog.
	 */
	private void addCard() {
		CardExpiryDateGroupAddCardDialog dialog = new CardExpiryDateGroupAddCardDialog(getContext());
		if(dialog.IsAvailable()) {
			dialog.show();
		}
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(getContext())
    				.setTitle(R.string.common_confirm)
    				.setMessage(Common.GetString(R.string.message_not_card_add))
    				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				})
					.setCancelable(true)
					.create();
			alertDialog.show();
		}
	}

	/**
	 * Builds one "[name]" line per checked card, then adds the singular or plural text; for
	 * example, checked cards A and B give "[A]\n[B]\n" followed by the multi message.
	 */
	private void removeCard() {
		
		SparseBooleanArray checked = _listView_CardList.getCheckedItemPositions();
		if(checked.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			
			// Filled before the confirm dialog appears, so OK acts on the cards that were checked
			// when the button was pressed.
			final ArrayList<InnerInfo> selectedInfoList = new ArrayList<InnerInfo>();  
			for(int i = 0; i < checked.size(); i++) {
				if(checked.valueAt(i)) {
					int selectedIndex = checked.keyAt(i);
					InnerInfo info = _adapterCardList.getItem(selectedIndex);
					selectedInfoList.add(info);
					sb.append(String.format("[%s]\n", info.getName()));
				}
			}
			if(selectedInfoList.size() > 1) {
				sb.append(Common.GetString(R.string.card_expiry_date_shift_mgr_card_remove_multi_message));
			}
			else {
				sb.append(Common.GetString(R.string.card_expiry_date_shift_mgr_card_remove_single_message));
			}

			AlertDialog dialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.common_confirm)
					.setMessage(sb.toString())
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_dbHelper.open();
							
							// Each card is ungrouped in the database and then removed from the
							// list by instance.
							for(InnerInfo info : selectedInfoList) {
								ContentValues values = new ContentValues();
								values.put("change_card_group", 0);
								_dbHelper.update("card_data",values, "_id = ?", new String[] { String.valueOf(info.getID()) });
								_adapterCardList.remove(info);
							}
							_dbHelper.close();
							_adapterCardList.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setCancelable(true)
					.create();
			dialog.show();
		}
	}
	
	
	// カードグループ追加ダイアログ
	private class CardExpiryDateGroupAddDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher {

		private View _dialogView;

		/**
		 * Text input for a new group name; the Add and Cancel buttons both route to onClick below.
		 */
		public CardExpiryDateGroupAddDialog(Context context) {
			super(context);

			_dialogView = LayoutInflater.from(context).inflate(R.layout.card_expiry_date_group_add_dialog, null);

			EditText editText = (EditText)_dialogView.findViewById(R.id.editText_groupName);
			// The watcher enables Add only while the name is non-empty.
			editText.addTextChangedListener(this);

			setTitle(Common.GetString(R.string.card_expiry_date_shift_mgr_group_add_title));
			setCancelable(true);
			setOnCancelListener(this);
			setButton(BUTTON_POSITIVE, Common.GetString(R.string.common_add), this);
			setButton(BUTTON_NEGATIVE, Common.GetString(R.string.common_cancel), this);

			setView(_dialogView);
		}

		/**
		 * The dialog's buttons exist only once it is attached, so Add is disabled here until text
		 * is typed.
		 */
		@Override
		public void onAttachedToWindow() {
			
			Button button = getButton(BUTTON_POSITIVE);
			button.setEnabled(false);
		}

		@Override
		public void onCancel(DialogInterface dialog) {

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The keyboard is hidden for either button before the dialog closes.
			InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputMethodManager.hideSoftInputFromWindow(_dialogView.getWindowToken(),0);
			
			if(which == BUTTON_POSITIVE) {
				EditText editText = (EditText)_dialogView.findViewById(R.id.editText_groupName);
				String name = editText.getText().toString();
				if(name.length() > 0) {
					_dbHelper.open();
					ContentValues values = new ContentValues();
					values.put("name", name);
					// insert returns -1 on failure, and then the list is left unchanged.
					long rowID = _dbHelper.insert("change_card_group", null, values);
					if(rowID != -1) {
						// Reads back the new row's _id by its rowid, so the list entry carries the
						// same id that later deletes will use.
						Cursor cursor_group = _dbHelper.query("change_card_group",
								new String[] { "_id" },
								"rowid = ?",
								new String[] { String.valueOf(rowID) },
								null, null, null);
						if(cursor_group.moveToFirst()) {
							int id = cursor_group.getInt(0);
							InnerInfo info = new InnerInfo(id, name);
							_adapterGroupList.add(info);
							_adapterGroupList.notifyDataSetChanged();
						}
						cursor_group.close();
					}
					_dbHelper.close();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Add is enabled exactly when the name has at least one character.
			Button button = getButton(BUTTON_POSITIVE);
			if(s.length() > 0) {
				button.setEnabled(true);
			}
			else {
				button.setEnabled(false);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	// グループへのカード追加ダイアログ
	private class CardExpiryDateGroupAddCardDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener {
		
		/**
		 * Runs on a worker thread. It reads the card's stored hashes, posts the raw card number
		 * and password to the login URL, takes the name from the response body and the hashes from
		 * the redirect URL, and posts exactly one HandlerPostRunnable with the outcome.
		 */
		private class CheckLoginRunnable implements Runnable {
			private int _cardID = -1;
			private String _rawCardNo;
			private String _rawPassword;
			
			public CheckLoginRunnable(int cardID, String rawCardNo, String rawPassword)
			{
				_cardID = cardID;
				_rawCardNo = rawCardNo;
				_rawPassword = rawPassword;
			}
			
			/**
			 * Runs on the looper of _handler, which was created with the dialog, so the UI work
			 * here is kept off the worker thread.
			 */
			private class HandlerPostRunnable implements Runnable {
				private CheckLoginHandlerPostCode _state;
				private String _cardName;
				private String _cardNoHash;
				private String _passwordHash;

				/**
				 * Used for failure codes; name and hashes stay null because only CheckSucceed
				 * reads them.
				 */
				HandlerPostRunnable(CheckLoginHandlerPostCode code)
				{
					_state = code;
				}

				HandlerPostRunnable(CheckLoginHandlerPostCode state, String cardName, String cardNoHash, String passwordHash)
				{
					_state = state;
					_cardName = cardName;
					_cardNoHash = cardNoHash;
					_passwordHash = passwordHash;
				}
				
				@Override
				public void run() {
					// The progress dialog is dismissed first, whatever the outcome.
					_progressDialog.dismiss();
					switch(_state) {
					case CheckSucceed: CheckSucceed(); break;
					case DifferCardInfo: DifferCardInfo(); break;
					case ServerMaintenance: Common.ShowMaintenanceToast(); break;
					case CardID_Pass_Incorrect: Common.ShowToast(Common.GetString(R.string.message_card_id_pass_incorrect), Toast.LENGTH_LONG); break;
					case CardID_Incorrect: Common.ShowToast(Common.GetString(R.string.message_card_id_incorrect), Toast.LENGTH_LONG); break;
					case CardUnregistered: Common.ShowToast(Common.GetString(R.string.message_card_unregistered), Toast.LENGTH_LONG); break;
					case DataGetFailed: Common.ShowToast(Common.GetString(R.string.message_data_get_failed), Toast.LENGTH_LONG); break;
					}
				}

				/**
				 * Writes the fresh name, hashes, raw credentials and the current group into the
				 * card's row, adds the card to the outer list, and closes the add-card dialog.
				 */
				private void CheckSucceed()
				{
					DBHelper dbHelper = DBHelper.getInstance(); 
					if(dbHelper == null) {
						DBHelper.Initialize(getContext());
						dbHelper = DBHelper.getInstance();
					}

					dbHelper.open();
					ContentValues values = new ContentValues();
					values.put("card_name", _cardName);
					values.put("card_no", _cardNoHash);
					values.put("password", _passwordHash);
					values.put("raw_card_no", _rawCardNo);
					values.put("raw_password", _rawPassword);
					// _selectedGroupID is read from the outer dialog when the result arrives, not
					// when the check started.
					values.put("change_card_group", _selectedGroupID);
					dbHelper.update("card_data",values, "_id = ?", new String[] { String.valueOf(_cardID)});
					dbHelper.close();

					InnerInfo info = new InnerInfo(_cardID, _cardName);
					_adapterCardList.add(info);
					
					// Resolves to the enclosing add-card dialog's dismiss.
					dismiss();
				}
				
				/**
				 * The hash from the redirect does not match the stored one. OK saves anyway
				 * through CheckSucceed, which overwrites the stored hashes with the new ones;
				 * Cancel leaves the row unchanged.
				 */
				private void DifferCardInfo()
				{
					AlertDialog dialog = new AlertDialog.Builder(getContext())
							.setTitle(R.string.common_confirm)
							.setMessage(Common.GetString(R.string.message_reinput_card_info_different))
							.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									CheckSucceed();
								}
							})
							.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setCancelable(true)
							.create();

					dialog.show();
				}
			}
			
			@Override
			public void run() {
		    	httpManager httpMgr = new httpManager();

				DBHelper dbHelper = DBHelper.getInstance();
				if(dbHelper == null) {
					DBHelper.Initialize(getContext());
					dbHelper = DBHelper.getInstance();
				}

				dbHelper.open();
				try {
			    	// The stored hashes are used only for the comparison below, and they stay
			    	// empty when no row has this id.
			    	Cursor c = dbHelper.query("card_data", new String[] { "card_no", "password" }, "_id = ?", new String[] { String.valueOf(_cardID) }, null, null, null, null);
			    	String cardNo_hash = "";
			    	String password_hash = "";
			    	if(c.moveToFirst()) {
			    		cardNo_hash = c.getString(0);
			    		password_hash = c.getString(1);
			    	}
			    	c.close();

					// IDとPASSをPOSTしてアクセスする
			    	String result = httpMgr.doPost(Common.GetString(R.string.URL_Login), String.format("i=%s&p=%s", _rawCardNo, _rawPassword));
					// A null result falls to the final else and is reported as DataGetFailed.
					if(result != null) {
						if(Common.IsMaintenance(result)) {
							// サーバメンテ中
							_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.ServerMaintenance));
						}
						else {
							String tmpCardNoHash = null;
							String tmpPasswordHash = null;
							String name = "";
							
							// カードの氏名を取得
					    	Pattern pattern = Pattern.compile(Common.GetString(R.string.Pattern_CardName), Pattern.MULTILINE);
					    	Matcher matcher = pattern.matcher(result);
					    	if(matcher.find()) {
					    		name = Utilities.getNameNormalize(matcher.group(1));
					    	}

					    	// リダイレクト先からカードNo、password_hash取得
							String redirectURL = httpMgr.getRedirectURL();
							if(redirectURL != null) {
						    	// カードの番号を取得
						    	Pattern p = Pattern.compile(Common.GetString(R.string.Pattern_CardNo));
						    	Matcher m = p.matcher(redirectURL);
						    	if(m.find()) tmpCardNoHash = m.group(1);
						    	
						    	// カードのパスワードのハッシュ値を取得
					    	    p = Pattern.compile(Common.GetString(R.string.Pattern_Card_Pass));
					    	    m = p.matcher(redirectURL);
					    	    if(m.find()) tmpPasswordHash = m.group(1);
							}
							
							//ポスト後のページからid_hash、password_hashを取得出来た場合は認証成功
							if(tmpCardNoHash != null && tmpPasswordHash != null) {
								// compareTo returns 0 only for equal strings.
								if(tmpCardNoHash.compareTo(cardNo_hash) == 0)
								{
									// カード情報が一致
									_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.CheckSucceed, name, tmpCardNoHash, tmpPasswordHash));
								}
								else
								{
									// カード情報が異なる
									_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.DifferCardInfo, name, tmpCardNoHash, tmpPasswordHash));
								}
							}
							else {
				    		    // CardID、Password間の違いの場合
						    	Pattern p1 = Pattern.compile("<!-- \\(ID,PASS\u9593\u9055\u3044\\) -->", Pattern.MULTILINE);
						    	Matcher m1 = p1.matcher(result);
						    	if(m1.find()) {
									_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.CardID_Pass_Incorrect));
						    	}
						    	else {
						    		// CardIDが正しくない場合
									p1 = Pattern.compile("<!-- \\(\u30ab\u30fc\u30c9ID\u304c\u6b63\u3057\u304f\u306a\u3044\\) -->", Pattern.MULTILINE);
							    	m1 = p1.matcher(result);
							    	if(m1.find()) {
										_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.CardID_Incorrect));
							    	}
							    	else {
								    	// カードが未登録の場合
										p1 = Pattern.compile("\u3053\u306e\u30ab\u30fc\u30c9\u306f\u672a\u767b\u9332\u30ab\u30fc\u30c9\u3067\u3059\uff61", Pattern.MULTILINE);
								    	m1 = p1.matcher(result);
								    	if(m1.find()) {
											_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.CardUnregistered));
								    	}
								    	else {
											_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.DataGetFailed));
								    	}
							    	}
						    	}
							}
						}
					}
					else {
						// なにかしらのトラブル
						_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.DataGetFailed));
					}
				}
				catch (Exception e)
				{
					_handler.post(new HandlerPostRunnable(CheckLoginHandlerPostCode.DataGetFailed));
				}
				finally
				{
					// Closes the helper whichever way the try block ends.
					dbHelper.close();
				}
			}
		}

		/**
		 * Created on each positive click; HandlerPostRunnable dismisses it.
		 */
		private ProgressDialog _progressDialog;
		private CheckLoginRunnable _checkLoginRunnable = null;
		private Thread _checkLoginThread = null;		
		/**
		 * The card picked in the spinner; while it is null, Add stays disabled and clicks do
		 * nothing.
		 */
		private CardInfo _selectedInfo = null;
		/**
		 * Created during construction, so it is bound to that thread's looper and the worker's
		 * posts run there.
		 */
		private Handler _handler = new Handler();
		
		private View _dialogView;
		private ArrayAdapter<CardInfo> _cardInfoAdapter;
		
		/**
		 * True when the chosen card lacks a raw card number or password, which requires a login
		 * check before the card joins the group.
		 */
		private boolean _needCheckLogin;
		/**
		 * Set once in the constructor from the number of candidate cards.
		 */
		private boolean _isAvailable;

		public boolean IsAvailable() {
			return _isAvailable;
		}

		/**
		 * The candidates are cards that are not in the current group or have no group at all; for
		 * example, with group 3 chosen, cards in group 0, in group 5 or with null qualify, and
		 * cards in group 3 do not.
		 */
		public CardExpiryDateGroupAddCardDialog(Context context) {
			super(context);

			_dialogView = LayoutInflater.from(context).inflate(R.layout.card_expiry_date_group_add_card_dialog, null);

			EditText editText = (EditText)_dialogView.findViewById(R.id.editText_CardID);
			editText.addTextChangedListener(this);

			editText = (EditText)_dialogView.findViewById(R.id.editText_Password);
			editText.addTextChangedListener(this);

			setTitle(Common.GetString(R.string.card_expiry_date_shift_mgr_card_add_title));
			setCancelable(true);
			setOnCancelListener(this);
			setButton(BUTTON_POSITIVE, Common.GetString(R.string.common_add), this);
			setButton(BUTTON_NEGATIVE, Common.GetString(R.string.common_cancel), this);

			setView(_dialogView);

			Spinner spinner_SelectCard = (Spinner)_dialogView.findViewById(R.id.spinner_select_card); 
			spinner_SelectCard.setSelection(1);
			_cardInfoAdapter = new ArrayAdapter<CardInfo>(context, android.R.layout.simple_spinner_item);
			_cardInfoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			_dbHelper.open();
			Cursor cursor_card = _dbHelper.query("card_data",
					new String[] { "_id", "card_name", "card_no", "password", "raw_card_no", "raw_password" },
					"change_card_group != ? or change_card_group is null",
					new String[] { String.valueOf(_selectedGroupID) },
					null, null, null, null);
			for(boolean exists = cursor_card.moveToFirst(); exists; exists = cursor_card.moveToNext()) {
				CardInfo info = new CardInfo();
				info.setID(cursor_card.getInt(0));
				info.setCardName(cursor_card.getString(1));
				info.setCardNo(cursor_card.getString(2));
				info.setPassword(cursor_card.getString(3));
				info.setRawCardNo(cursor_card.getString(4));
				info.setRawPassword(cursor_card.getString(5));
				_cardInfoAdapter.add(info);
			}
			cursor_card.close();
			_dbHelper.close();
			
			spinner_SelectCard.setAdapter(_cardInfoAdapter);
			spinner_SelectCard.setOnItemSelectedListener(this);
			
			// Assumed true until the spinner reports a selection.
			_needCheckLogin = true;
			// Zero candidates makes addCard show a message instead of this dialog.
			_isAvailable = _cardInfoAdapter.getCount() > 0;
		}

		@Override
		public void onAttachedToWindow() {
			
			Button button = getButton(BUTTON_POSITIVE);
			button.setEnabled(false);
		}

		@Override
		public void onCancel(DialogInterface dialog) {

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputMethodManager.hideSoftInputFromWindow(_dialogView.getWindowToken(), 0);

			// Nothing happens unless a card is selected and Add was pressed.
			if(_selectedInfo != null) {
				if(which == BUTTON_POSITIVE) {
					// Asynchronous path: the outcome is handled later by HandlerPostRunnable, not
					// here.
					if(_needCheckLogin) {
						EditText editText = (EditText)_dialogView.findViewById(R.id.editText_CardID);
						String raw_cardNo = editText.getText().toString(); 
						editText = (EditText)_dialogView.findViewById(R.id.editText_Password);
						String raw_password = editText.getText().toString();
						
						_progressDialog = new ProgressDialog(getContext());
						_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						_progressDialog.setMessage(Common.GetString(R.string.message_please_wait));
						// Not cancelable, so the user cannot dismiss it while the worker is still
						// running.
						_progressDialog.setCancelable(false);
						_progressDialog.show();

						_checkLoginRunnable = new CheckLoginRunnable(_selectedInfo.getID(), raw_cardNo, raw_password);
						_checkLoginThread = new Thread(_checkLoginRunnable);
						_checkLoginThread.start();
					}
					else {
						_dbHelper.open();
						ContentValues values = new ContentValues();
						values.put("change_card_group", _selectedGroupID);
						_dbHelper.update("card_data",values, "_id = ?", new String[] { String.valueOf(_selectedInfo.getID())});
						_dbHelper.close();

						InnerInfo info = new InnerInfo(_selectedInfo.getID(), _selectedInfo.getCardName());
						_adapterCardList.add(info);
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			refreshAddButton();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Decides whether the credential fields are shown for the chosen card, then refreshes the
		 * Add button.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			LinearLayout linearLayout = (LinearLayout)_dialogView.findViewById(R.id.linearLayout_reinput_card_info);
			if(position >= 0) {
				CardInfo info = _cardInfoAdapter.getItem(position);
				_selectedInfo = info;
				// A missing or empty raw card number or raw password needs a login; for example, a
				// stored card number with a null raw password gives true and shows the fields.
				if(info.getRawCardNo() == null || info.getRawCardNo().length() <= 0 || info.getRawPassword() == null || info.getRawPassword().length() <= 0) {
					_needCheckLogin = true;
					linearLayout.setVisibility(View.VISIBLE);
				}
				else {
					_needCheckLogin = false;
					linearLayout.setVisibility(View.GONE);
				}
			}
			else {
				_selectedInfo = null;
				linearLayout.setVisibility(View.GONE);
			}
			refreshAddButton();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			LinearLayout linearLayout = (LinearLayout)_dialogView.findViewById(R.id.linearLayout_reinput_card_info);
			linearLayout.setVisibility(View.GONE);
			_selectedInfo = null;
		}
		
		/**
		 * Add is enabled when a card is chosen and either no login is needed, or the card ID is
		 * exactly 16 characters and the password exactly 4; for example, 16 and 4 enable it, while
		 * 15 and 4 do not.
		 */
		private void refreshAddButton() {
			boolean enable = false;
			if(_selectedInfo != null) {
				if(_needCheckLogin) {
					EditText editText = (EditText)_dialogView.findViewById(R.id.editText_CardID);
					if(editText.getText().length() == 16) {
						editText = (EditText)_dialogView.findViewById(R.id.editText_Password);
						if(editText.getText().length() == 4) {
							enable = true;
						}
					}
				}
				else {
					enable = true;
				}
			}

			Button button = getButton(BUTTON_POSITIVE);
			button.setEnabled(enable);
		}
	}
}
