/*
 * Dialog that lists the stored cards from the card_data table in priority order and lets the user
 * tick cards, reorder them by dragging, and ask for new or removed cards. The adapter is filled
 * once in the constructor. Ticks live in each CardInfo and are mirrored into the row check boxes,
 * and the Remove button is enabled while at least one card is ticked. A reorder writes each card's
 * list index back as its priority. Adding and deleting cards are left to the two listeners, and
 * the dialog only drops removed cards from its own list. Rows are later found on screen by using
 * their list position as view id.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.Analytics;
import net.pridanex.dartslive_theme_changer.CardInfo;
import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.DBHelper;
import net.pridanex.dartslive_theme_changer.Interfaces;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.controls.DragSortListView;

public class CardManagerDialog	extends	AlertDialog 
								implements	DialogInterface.OnCancelListener,
											AdapterView.OnItemClickListener,
											Interfaces.ItemClickListener,
											Interfaces.ItemSortListener,
											View.OnClickListener,
											AbsListView.OnScrollListener {

    /**
     * Half-transparent white, used for the source row of a drag when another row is hovered.
     */
    private final static int SELECTED_BG_COLOR =	Color.argb(0x80, 0xff, 0xff, 0xff);
    /**
     * Half-transparent orange, used for the row the drag is hovering over.
     */
    private final static int HOVER_BG_COLOR =	Color.argb(0x80, 0xff, 0x66, 0x00);


	private View _dialogView;
	private DragSortListView _listView;
	private ArrayAdapter<CardInfo> _adapter;
	
	/**
	 * When true, onCreate disables the new-registration button.
	 */
	private boolean _prohibitRenewal = false;
	/**
	 * Set when a touch scroll starts and cleared on idle or after the next item click, which is
	 * then ignored.
	 */
	private boolean _listviewScrolled = false;
	
	private Activity _parentActivity;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//初回呼び出し時にremove buttonを無効にする
		Button button = (Button)_dialogView.findViewById(R.id.button_Remove);
		button.setEnabled(false);
		
		//表示制限
		if(_prohibitRenewal){
			button = (Button)_dialogView.findViewById(R.id.button_NewRegist);
			button.setEnabled(false);
		}
	}

	public CardManagerDialog(Context context , boolean prohibitRenewal) {
		super(context);
		
		// The context must be an Activity, or this cast throws; it is passed to Analytics on
		// reorder.
		this._parentActivity = (Activity)context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflated without a parent and handed to setView below.
		_dialogView = inflater.inflate(R.layout.card_list_dialog, null);
		
		// ListViewにArrayAdapterを設定する
		_adapter = new CardInfoAdapter(context, 0);
		
		//DBからカード一覧の読み込み
		getCardList(_adapter);
		
		_listView = (DragSortListView) _dialogView.findViewById(R.id.listView_CardList);
		_listView.setAdapter(_adapter);
		
		_listView.setItemClickListener(this);
		_listView.setItemSortListener(this);
		// Multiple choice mode; the ticks themselves are kept in CardInfo and drawn by the
		// adapter.
		_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Scroll state is tracked so that a tap made while touch scrolling is not taken as a
		// click.
		_listView.setOnScrollListener(this);
		
		setTitle(Common.GetString(R.string.card_manager_title));
		setMessage(context.getString(R.string.card_manager_message));
		
		setCancelable(true);
		setOnCancelListener(this);
		
		this.setView(_dialogView);
		
		_dialogView.findViewById(R.id.button_NewRegist).setOnClickListener(this);
		_dialogView.findViewById(R.id.button_Remove).setOnClickListener(this);
		
		// Stored here but read only in onCreate, which runs later.
		_prohibitRenewal = prohibitRenewal;			//表示制限
	}

	/**
	 * 新規登録イベントリスナ
	 * @param listener リスナ
	 */
	public void setCardManagerNewCardListener(final CardManagerNewCardListener listener) {
		// Stays null until set; onClick then skips the call.
		_cardManagerNewCardListener = listener;
	}

	/**
	 * カード削除イベントリスナ
	 * @param listener リスナ
	 */
	public void setCardManagerRemoveCardListener(final CardManagerRemoveCardListener listener) {
		_cardManagerRemoveCardListener = listener;
	}
	
	



	/**
	 * カード情報の取得。
	 * DBからカード一覧を読み出す
	 * 
	 * @param adapter
	 */
	private void getCardList(ArrayAdapter<CardInfo> adapter){
		// DBをロック
		DBHelper helper;
		// Creates the shared helper on first use if no other code has done so.
		helper = DBHelper.getInstance();
		if( helper == null ){
			DBHelper.Initialize(getContext());
			helper = DBHelper.getInstance();
		}
		helper.open();
		
		// カードデータを引っ張ってくる。
		Cursor c =
			helper.query("card_data", 
				new String[]{
					"_id",
					"card_name",
					"card_no",
					"password",
				},
				null, null, null, null, "priority asc");
		// カード情報をアダプタに追加
		for(boolean isExists = c.moveToFirst(); isExists; isExists = c.moveToNext()){
			// Columns are read by index in the order of the projection above, and every card
			// starts unticked.
			CardInfo cardInfo = new CardInfo();
			cardInfo.setID(c.getInt(0));						//ID
			cardInfo.setCardName(c.getString(1));		//カード名
			cardInfo.setCardNo(c.getString(2));				//カード番号
			cardInfo.setPassword(c.getString(3));				//パスワード
			cardInfo.setChecked(false);						//チェック状態
			adapter.add(cardInfo);
		}
		
		// With an empty table the loop body never runs and the list stays empty.
		c.close();
		helper.close();
	}
	



	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {

	}
	
    private void CardInfoHover(int newHoverPosition, int oldHoverPosition)
    {
    	// Rows carry their position as view id, set in getView, so rows scrolled out of view are
    	// not found and are skipped.
    	View view = _listView.findViewById(newHoverPosition);
    	if (view != null)
    		view.setBackgroundColor(HOVER_BG_COLOR);
    	view = _listView.findViewById(oldHoverPosition);
    	if (view != null)
    	{
    		// Restores the striped background by parity, e.g. position 3 gets the odd drawable and
    		// position 2 the even one.
    		if ((oldHoverPosition & 0x0001) == 0)
    			view.setBackgroundResource(R.drawable.card_listview_linecolor_even);
    		else
    			view.setBackgroundResource(R.drawable.card_listview_linecolor_odd);
    	}
    }

	/**
	 * srcPosition and destPosition are not used: priorities come from the adapter's current order,
	 * so the moved card must already be at its new index when this runs.
	 */
	@Override
	public void onItemReplace(int srcPosition, int destPosition) {
		Analytics.SendEvent(_parentActivity, "CardManager", "ReplaceCard", "", null);

		// DBをロック
		DBHelper helper;
		helper = DBHelper.getInstance();
		if( helper == null ){
			DBHelper.Initialize(getContext());
			helper = DBHelper.getInstance();
		}
		helper.open();

		// Writes index i as the priority of each card by _id, e.g. cards shown as C, A, B get C=0,
		// A=1, B=2, matching the priority asc order of the next load.
		int num =_adapter.getCount();
		ContentValues values = new ContentValues();
		
		for (int i = 0; i < num; ++i) {
			CardInfo ci = _adapter.getItem(i);
			
			//パラメータ作成
			values.clear();
			// One ContentValues object is reused, so it is cleared on each pass.
			values.put("priority", i);
			//update実行
			helper.update("card_data", values, "_id = ?",
					new String[]{ String.valueOf(ci.getID()) });
		}

		// DBをアンロックする
		helper.close();
	}
	
	@Override
	public void onItemRemove(Object item) {

	}


	/**
	 * Toggles the tapped card's tick and refreshes the Remove button and, if visible, the row's
	 * check box.
	 */
	@Override
	public void onItemClick(int position) {
		// カードならクリックされた項目に応じてチェックの状態を更新する
		if(_listviewScrolled == false){			//スクロール中はクリック無効
			// Remove is disabled first and re-enabled only if the loop below finds a ticked card.
			Button button = (Button)_dialogView.findViewById(R.id.button_Remove);
			button.setEnabled(false);
	
			CardInfo item = _adapter.getItem(position);
			item.setChecked(!item.isChecked());
	
			//選択状態を解析する
			for (int i = 0; i < _adapter.getCount(); i++) {
				CardInfo cci = _adapter.getItem(i);
				if (cci.isChecked()) {
					// 選択が1件でもあればOK
					button.setEnabled(true);
					break;
				}
			}
	
			//クリックしたアイテムが表示されている場合のみチェックボックスの状態を反映する
			View child = _listView.findViewById(position);
			// Rows off screen take the tick from CardInfo when getView draws them again.
			if (child != null) {
				ViewHolder holder = (ViewHolder)child.getTag();
				holder.checkBox.setChecked(item.isChecked());
			}
		}
		
		// Cleared after every click, so while a scroll is still running only the first click is
		// ignored.
		_listviewScrolled = false;
	}

	/**
	 * Handles row check boxes, whose state is copied into their card, and the two dialog buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view instanceof CheckBox) {
			CheckBox checkBox = (CheckBox)view;
			// The tag is the row position set in getView, so the check box updates the card that
			// row is currently showing.
			int position = (Integer)checkBox.getTag();
			CardInfo item = _adapter.getItem(position);
			item.setChecked(checkBox.isChecked());

			//選択状態を解析する
			Button button = (Button)_dialogView.findViewById(R.id.button_Remove);
			// Same rule as in onItemClick: Remove stays enabled only while some card is ticked.
			button.setEnabled(false);
			for (int i = 0; i < _adapter.getCount(); i++) {
				CardInfo cci = _adapter.getItem(i);
				if (cci.isChecked()) {
					// 選択が1件でもあればOK
					button.setEnabled(true);
					break;
				}
			}
		} else if (view instanceof Button) {
			Button button = (Button)view;
			switch (button.getId()) {
			case R.id.button_NewRegist:
				if (_cardManagerNewCardListener != null)
					_cardManagerNewCardListener.onNewCard();
				break;
			case R.id.button_Remove:
				{
					// Builds one [name] line per ticked card, then the singular or plural
					// confirmation text, e.g. two ticked cards give two lines plus the plural
					// text.
					StringBuilder message = new StringBuilder();
					// Final so the OK handler below works on this same list.
					final ArrayList<CardInfo> items = new ArrayList<CardInfo>();
					for (int i = 0; i < _adapter.getCount(); i++) {
						CardInfo item = _adapter.getItem(i);
						if (item.isChecked()) {
							items.add(item);
							
							// カード削除ダイアログのメッセージ
							message.append(String.format("[%s]\n", item.getCardName()));
						}
					}
					// With no ticked card no confirmation is shown.
					if (items.size() > 0)
					{
						if (items.size() > 1)
							message.append(Common.GetString(R.string.card_manager_remove_multi_message));
						else
							message.append(Common.GetString(R.string.card_manager_remove_single_message));

						AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
						dialog.setButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The listener is told first, then the cards are dropped from this
								// list only; no database delete happens in this class.
								if (_cardManagerRemoveCardListener != null)
									_cardManagerRemoveCardListener.onRemoveCard(items);
								for (CardInfo item : items) {
									_adapter.remove(item);
								}
								_adapter.notifyDataSetChanged();
							}
						});
						// Cancel leaves the ticks and the list as they are.
						dialog.setButton2(Common.GetString(R.string.common_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dialog.setCancelable(true);
						dialog.setMessage(message.toString());
						dialog.setTitle(Common.GetString(R.string.card_manager_remove_title));
						
						dialog.show();
					}
				}
				break;
			}
		}
	}
	
	
	/**
	 * @param view is the composite view - aka this DragSortListView
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 * @param totalItemCount
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * 
	 * @param view is this DragSortListView
	 * @param scrollState new state
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState){
		// Only touch scrolling sets the flag; a fling leaves it unchanged, and it is cleared once
		// scrolling comes to rest.
		case SCROLL_STATE_IDLE:
			_listviewScrolled = false;
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			_listviewScrolled = true;
			break;
		default :
			break;
		}
	}	

	
	// ***************************************************************************************
	// 内部クラス・イベントリスナ
	// ***************************************************************************************

	private class ViewHolder {
		/**
		 * Child views of one row, cached in the row's tag so recycled rows skip the lookups.
		 */
		TextView textView_CardName;
		CheckBox checkBox;
	}
	
	/*** インナークラス カード一覧用アダプタ ***/
	private class CardInfoAdapter extends ArrayAdapter<CardInfo> implements Interfaces.SortableAdapter {
		private LayoutInflater _inflater;
		
	    /**
	     * Row positions for selection and drag colouring, -1 meaning none; _srcPosition and
	     * _hoverPosition come in through the sortable adapter callbacks and drive the colours in
	     * getView.
	     */
	    private int _selectedPosition = -1;
	    private int _srcPosition = -1;
	    private int _hoverPosition = -1;
	    private int _lastHoverPosition = -1;
	    private int _lastSelectedPosition = -1;
		
		public CardInfoAdapter(Context context, int textViewResourceId) {
			// Passes 0 as text view id; getView is overridden, so the base class's row binding is
			// not used.
			super(context, R.layout.card_list_row, textViewResourceId);
			
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void SetSelectedPosition(int position)
		{
			// On change the old selected row gets its stripe back and the new one the selection
			// drawable; rows not on screen are skipped.
			if (_selectedPosition != position)
			{
				_lastSelectedPosition = _selectedPosition;
				_selectedPosition = position;
				View view = _listView.findViewById(_lastSelectedPosition);
				if (view != null)
				{
		    		if ((_lastSelectedPosition & 0x0001) == 0)
		    			view.setBackgroundResource(R.drawable.card_listview_linecolor_even);
		    		else
		    			view.setBackgroundResource(R.drawable.card_listview_linecolor_odd);
				}
				view = _listView.findViewById(_selectedPosition);
				if (view != null)
					view.setBackgroundResource(R.drawable.card_listview_linecolor_selection);
			}
		}
	
		@Override
		public void setSrcPosition(int srcPosition) {
			if (_srcPosition != srcPosition)
				_srcPosition = srcPosition;
		}
	
		@Override
		public void setHoverPosition(int hoverPosition) {
			// Only a change repaints the new and previous hover rows through CardInfoHover.
			if (_hoverPosition != hoverPosition)
			{
				_lastHoverPosition = _hoverPosition;
				_hoverPosition = hoverPosition;
				CardInfoHover(_hoverPosition, _lastHoverPosition);
			}
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				// New rows are inflated without a parent; recycled rows reuse the holder kept in
				// their tag.
				view = _inflater.inflate(R.layout.card_list_row, null);
				holder = new ViewHolder();

				holder.textView_CardName = (TextView)view.findViewById(R.id.textView_card_name);
				holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox_row_check);
				// Every row's check box reports to the dialog's onClick.
				holder.checkBox.setOnClickListener(CardManagerDialog.this);
				
				holder.textView_CardName.setTextColor(Color.BLACK);
				
				view.setTag(holder);
			} else{
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			// When source and hover match, the source row gets the hover colour; otherwise the
			// source gets the selected colour and the hover row the hover colour. Other rows fall
			// to the selection drawable or the parity stripe; with both at -1 no row matches, so
			// e.g. row 4 gets the even stripe.
			if (_srcPosition == _hoverPosition)
			{
				if (position == _srcPosition)
					view.setBackgroundColor(HOVER_BG_COLOR);
				else if (position == _selectedPosition)
					view.setBackgroundResource(R.drawable.card_listview_linecolor_selection);
		    	else if ((position & 0x0001) == 0)
		    		view.setBackgroundResource(R.drawable.card_listview_linecolor_even);
		    	else
		    		view.setBackgroundResource(R.drawable.card_listview_linecolor_odd);
			}
			else
			{
				if (position == _srcPosition)
					view.setBackgroundColor(SELECTED_BG_COLOR);
		    	else if (position == _hoverPosition)
					view.setBackgroundColor(HOVER_BG_COLOR);
		    	else if (position == _selectedPosition)
					view.setBackgroundResource(R.drawable.card_listview_linecolor_selection);
		    	else if ((position & 0x0001) == 0)
		    		view.setBackgroundResource(R.drawable.card_listview_linecolor_even);
		    	else
		    		view.setBackgroundResource(R.drawable.card_listview_linecolor_odd);
			}
			
			CardInfo cci = getItem(position);
			// Text and tick are set on every call because a recycled row may have shown another
			// card.
			holder.textView_CardName.setText(cci.getCardName());
			holder.checkBox.setChecked(cci.isChecked());
			// Read back by onClick to find which card the check box belongs to.
			holder.checkBox.setTag(position);

			// The position as view id is how CardInfoHover, SetSelectedPosition and onItemClick
			// find a row on screen.
			view.setId(position);
			return view;
		}
		
	}	
	
	/**
	 * カードマネージャ用イベントリスナ
	 * 新規作成を要求された。
	 */
	public interface CardManagerNewCardListener extends EventListener { 
		/**
		 * 新規作成を要求されました
		 */
		public void onNewCard();
	}

	/**
	 * カードマネージャ用イベントリスナ
	 * 削除を要求された。
	 */
	public interface CardManagerRemoveCardListener extends EventListener {
		/**
		 * 削除を要求されました。
		 * @param cards	削除対象カード
		 */
		public void onRemoveCard(ArrayList<CardInfo> cards);
	}
	
	
	/**
	 * Both listeners stay null until their setters run, and each use checks for null first.
	 */
	private CardManagerNewCardListener _cardManagerNewCardListener;
	private CardManagerRemoveCardListener _cardManagerRemoveCardListener;

}
