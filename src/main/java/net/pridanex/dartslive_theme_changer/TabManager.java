/*
 * Manages a row of tab buttons, each carrying a TabInfo that holds a title, a filter list and an
 * AND/OR search type, and keeps those tabs in step with the tab_info and tab_filter tables for the
 * current card. The constructor builds the fixed main and favorites tabs. RestoreTab drops every
 * other tab and rebuilds the set from the database through AddTab. Clicks switch the active tab
 * through ChangeTab, long clicks open TabEditDialog, and onTabEdit writes the dialog's result back
 * to the database. The _activeTab field and the delete button's enabled state move together, and a
 * registered TabChangedListener hears whenever the active tab's filters should be reapplied.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog.SearchType;
import net.pridanex.dartslive_theme_changer.dialog.TabEditDialog;
import net.pridanex.dartslive_theme_changer.filter.FilterBase;
import net.pridanex.dartslive_theme_changer.filter.FilterCard;
import net.pridanex.dartslive_theme_changer.filter.FilterCopyAvailable;
import net.pridanex.dartslive_theme_changer.filter.FilterFavorite;
import net.pridanex.dartslive_theme_changer.filter.FilterFrom;
import net.pridanex.dartslive_theme_changer.filter.FilterKind;
import net.pridanex.dartslive_theme_changer.filter.FilterTitle;
import net.pridanex.dartslive_theme_changer.filter.FilterType;

/**
 * One instance is the click, touch, long-click and edit-result listener for every tab button, for
 * the add and remove buttons and for the edit dialog, so each handler tells its source apart by
 * view ID or by the TabInfo stored as the view's tag.
 */
public class TabManager implements View.OnClickListener, View.OnTouchListener, TabEditDialog.TabEditedListener, View.OnLongClickListener{
    /**
     * When false, onClick, onLongClick and onTouch return at once, so the bar neither switches,
     * edits nor changes pressed backgrounds; only SetEnable changes it.
     */
    private boolean _tabEnable = true;
	/**
     * メインタブ情報
     */
    public class TabInfo{
    	/**
    	 * constructor
    	 * @param isMain　メインタブの場合はtrue
         * @param isFavo  お気に入りタブの場合はtrue
    	 */
    	TabInfo(boolean isMain, boolean isFavo){
    		_mainTab = isMain;
            _favoriteTab = isFavo;
    	}
        /**
         * constructor
         */
        TabInfo(){
            _mainTab = false;
            _favoriteTab = false;
        }
        /**
         * The ID is the tab_info row _id; it stays 0 for the fixed tabs, and for a new tab until
         * onTabEdit reads back the inserted row.
         */
        public void SetID(int id){ _id = id; }
        public int GetID(){ return _id;}
    	/**
         * メインタブを返す
     	 * @return メインタブのみ true。それ以外はfalse
     	 */
    	public boolean IsMainTab(){ return _mainTab; }

        /**
         * お気に入りタブを返す
         * @return お気に入りの場合true。それ以外はfalse
         */
        public boolean IsFavoriteTab(){return _favoriteTab; }

        /**
         * True only for user-added tabs; main and favorites are the tabs RemoveTab and CloseAllTab
         * leave in place.
         */
        public boolean IsAllowRemove(){ return _mainTab == false && _favoriteTab == false; }

    	/**
    	 * タブのタイトルを取得する
    	 * @return　タイトル
    	 */
    	public String GetTitle(){ return _title; }
    	/**
    	 * テイブのタイトルをセットする
    	 * @param title　タイトル
    	 */
    	public void SetTitle(String title){ _title = title; }
    	/**
    	 * フィルタリストを取得する。変更可能。
    	 */
    	public ArrayList<FilterBase> GetFilterList(){return _filterList;}
    	/**
    	 * 検索タイプを取得する。
    	 */
    	public SearchType GetSearchType(){return _searchType;}
    	public void SetSearchType(SearchType type){_searchType = type;}

    	private boolean _mainTab;	//メインタブの場合true
        private boolean _favoriteTab; //お気に入りタブの場合true
    	private String _title;
        /**
         * Callers fill this list directly through GetFilterList; RestoreTab and onTabEdit use each
         * element's getKind() to pick the subclass when reading or writing a tab_filter row.
         */
        private ArrayList<FilterBase> _filterList = new ArrayList<FilterBase>();
    	/**
    	 * Defaults to OR, which is also what RestoreTab gives a stored filter_option of 0.
    	 */
    	private SearchType _searchType = SearchType.OR;
        private int _id;
    }
	/**
	 * onActiveTabChanged fires on a tab switch, on removal of the active tab and on an edit of the
	 * active tab, but not from CloseAllTab or RestoreTab.
	 */
	public interface TabChangedListener extends EventListener{
		void onActiveTabChanged(TabInfo info);
        /**
         * タブの設定情報が変化した（フィルタの追加・削除）
         * @param count  フィルタの件数
         */
        void onTabInfoChanged(int count);
	}
	
	private Dartslive_theme_changerActivity _activity = null;
	/**
	 * _tabBar is used to reach the add and remove buttons; _tabs is the inner layout whose
	 * children are the tab buttons, each tagged with its TabInfo.
	 */
	private LinearLayout _tabBar = null;
	private LinearLayout _tabs = null;
	
	/**
	 * tab初期化
	 * @param activity
	 * @param tabBar　TabBarノード　button_tab_addとbutton_tab_removeが含まれていること
	 */
	public TabManager(Dartslive_theme_changerActivity activity, LinearLayout tabBar){
		_activity = activity; 
		_tabBar = tabBar;
		_tabs = (LinearLayout)tabBar.findViewById(R.id.linearLayout_Tabs);
		
		// Density converts the 1dp right margin to pixels, e.g. a density of 2.0 gives a
		// rightMargin of 2.
		final float scale = _activity.getResources().getDisplayMetrics().density;
		
		// Neither fixed tab gets a long-click listener, so only tabs added through AddTab can open
		// the edit dialog.
		Button button = new Button(_activity);
		TabInfo info = new TabInfo(true, false);	//メインタブは最初から作成
		button.setText(Common.GetString(R.string.tab_name_main));
		button.setBackgroundResource(R.drawable.tab_active);
		button.setOnClickListener(this);
		button.setOnTouchListener(this);
		button.setTag(info);
		button.setPadding(0, 0, 0, 0);
		button.setInputType( InputType.TYPE_CLASS_TEXT );
		// Width FILL_PARENT with weight 1 on every tab makes the buttons share the row evenly.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = (int)(1 * scale);
		param.weight = 1;
		_tabs.addView(button, param);
		// Main starts active, which is why the remove button is disabled at the end of the
		// constructor.
		_activeTab = info;
		
		//お気に入りタブの追加
		button = new Button(_activity);
		info = new TabInfo(false, true);
		// The favorites tab carries a single FilterFavorite, so selecting it hands that filter to
		// the listener like any other tab.
		info.GetFilterList().add(new FilterFavorite());
		button.setText(Common.GetString(R.string.tab_name_favorites));
		button.setBackgroundResource(R.drawable.tab_inactive);
		button.setOnClickListener(this);
		button.setOnTouchListener(this);
		button.setTag(info);
		button.setPadding(0, 0, 0, 0);
		button.setInputType( InputType.TYPE_CLASS_TEXT );
		param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = (int)(1 * scale);
		param.weight = 1;
		// Favorites is added last, and AddTab inserts before the last child, so favorites stays at
		// the right end.
		_tabs.addView(button, param);
		
		View addButton = tabBar.findViewById(R.id.button_tab_add);
		View removeButton = tabBar.findViewById(R.id.button_tab_remove);
		addButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		removeButton.setEnabled(false);
	}
	private TabChangedListener _tabChangedListener = null;
	public void SetTabChangedListener(TabChangedListener listener){
		_tabChangedListener = listener;
	}
	
	/**
	 * タブの設定を有効にするかの指定
	 * @param enable
	 */
	public void SetEnable(boolean enable){
        _tabEnable = enable;
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        if(_tabEnable == false){
            return;
        }
		
		// Tab buttons are created in code without an ID, so they reach the default branch; only
		// the add and remove buttons match the cases.
		switch(v.getId()){
		case R.id.button_tab_add:	//タブの追加
			{
				// The new TabInfo is not added here; the dialog returns it to onTabEdit with isNew
				// true, which creates the button and the database rows.
				TabInfo info = new TabInfo();
				TabEditDialog dialog = new TabEditDialog(_activity, info, true);
				dialog.SetTabEditedListener(this);
				dialog.show();
				
			}
			break;
		case R.id.button_tab_remove:	//タブの削除
            //メイン・お気に入りタブの削除は不可
			if(_activeTab != null && _activeTab.IsMainTab() != true && _activeTab.IsFavoriteTab() != true){
				//現在のタブを削除
				AlertDialog alert = new AlertDialog.Builder(_activity).create();
				alert.setTitle(_activity.getResources().getString(R.string.remove_tab));
				alert.setMessage(String.format("[%s]\n%s", _activeTab.GetTitle(), _activity.getResources().getString(R.string.remove_tab_message)));
				alert.setButton(_activity.getResources().getString(R.string.common_yes), new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which) {
						// RemoveTab receives whatever _activeTab holds when Yes is pressed, and
						// RemoveTab itself refuses the main and favorites tabs.
						RemoveTab(_activeTab);
					}
				});
				// Cancel does nothing, and setCancelable lets the back key also dismiss the dialog
				// without removing anything.
				alert.setButton2(_activity.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.setCancelable(true);
				alert.show();
			}
			break;
		default:
			TabInfo info = (TabInfo)v.getTag();
			if(info != _activeTab){	//同じタブが再クリックされた場合（activeなのにまたactiveをかける）等は無視
				ChangeTab(info);
			}
			break;
		}
	}

    @Override
    public boolean onLongClick(View view) {
        if(_tabEnable == false){
            return false;
        }
        boolean ret = false;
        // Returning true consumes the long press so onClick does not also fire; editing an
        // inactive tab therefore leaves the active tab unchanged.
        TabInfo info = (TabInfo)view.getTag();
        if(info != null){
			// isNew false makes onTabEdit update the existing rows instead of inserting new ones.
			TabEditDialog dialog = new TabEditDialog(_activity, info, false);
			dialog.SetTabEditedListener(this);
			dialog.show();
            ret = true;
        }
        return ret;
    }

    /**
	 * タブのタッチイベント処理（押下時の背景色変化制御）
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
        if(_tabEnable == false){
            return false;
        }

		// Returning false leaves the event unconsumed, so the button still delivers onClick and
		// onLongClick; on release the normal drawable is restored first, and ChangeTab then
		// repaints if the tab changed.
		int action = motionevent.getAction();
		TabInfo info = (TabInfo)view.getTag();
		if (action == MotionEvent.ACTION_DOWN) {		// ボタン押下
			if(info == _activeTab){
				view.setBackgroundResource(R.drawable.tab_active_pressed);
			}
			else{
				view.setBackgroundResource(R.drawable.tab_inactive_pressed);
			}
		} else if (action == MotionEvent.ACTION_UP) {	// ボタンを離した
			if(info == _activeTab){
				view.setBackgroundResource(R.drawable.tab_active);
			}
			else{
				view.setBackgroundResource(R.drawable.tab_inactive);
			}
		}
		return false;
	}
	
	/**
	 * メインタブにタブ切り替え
     * 当メソッドはActiveなタブは１つのみということを前提に作成。複数の場合は不正なのでこの限りではない動作なのでSetActive()とかで複数タブにActive制御するのなら・・・注意
	 */
	public void ChangeTabMain(){
        ChangeTabMain(true);
	}
    private void ChangeTabMain(boolean doCallListener){
		// Scans every tab rather than assuming index 0, so _activeTab ends on the tab flagged as
		// main and stays null if none is.
		int size = _tabs.getChildCount();
		TabInfo info = null;
		_activeTab = null;
		for(int i = 0; i < size; i++){
			Button button = (Button)_tabs.getChildAt(i);
			info = (TabInfo)button.getTag();
			if(info.IsMainTab()){
				button.setBackgroundResource(R.drawable.tab_active);
				_activeTab = info;
			}
			else{
				button.setBackgroundResource(R.drawable.tab_inactive);
			}
		}
		// Main can never be removed, so the delete button is always disabled here.
		ImageButton del =  (ImageButton)_tabBar.findViewById(R.id.button_tab_remove);
		del.setImageResource(R.drawable.tab_delete_disable);
		del.setEnabled(false);

        // CloseAllTab passes false, so clearing tabs, including the clearing step of RestoreTab,
        // notifies no listener.
        if(doCallListener && _tabChangedListener != null)
            _tabChangedListener.onActiveTabChanged(_activeTab);

	}
	
	/**
	 * Repaints the tabs so only the button tagged with newTabInfo shows as active, records it as
	 * _activeTab, sets the delete button for that tab and notifies the listener; onClick skips the
	 * call when the clicked tab is already active.
	 */
	private void ChangeTab(TabInfo newTabInfo){
		int size = _tabs.getChildCount();
		for(int i = 0; i < size; i++){
			Button button = (Button)_tabs.getChildAt(i);
			TabInfo info = (TabInfo)button.getTag();
			if(info != newTabInfo){
				button.setBackgroundResource(R.drawable.tab_inactive);
			}
			else{
				button.setBackgroundResource(R.drawable.tab_active);
			}
		}
		_activeTab = newTabInfo;
		//削除（x)ボタンのあるなし
		ImageButton del =  (ImageButton)_tabBar.findViewById(R.id.button_tab_remove);
		if( newTabInfo.IsMainTab() || newTabInfo.IsFavoriteTab()){
			//メインタブまたはお気に入りタブの削除は出来ない
			del.setImageResource(R.drawable.tab_delete_disable);
			del.setEnabled(false);
		}else{
			//消せる可能性のあるタブがアクティブの場合
			del.setImageResource(android.R.drawable.ic_delete);
			del.setEnabled(true);


		}
		
		if(_tabChangedListener != null){
			_tabChangedListener.onActiveTabChanged(newTabInfo);
		}
	}
	
	/**
	 * Only stored and returned here; nothing in this class reads it to show or hide the bar.
	 */
	private boolean _tabVisible = false;
	public boolean IsTabVisible(){
		return _tabVisible;
	}
	public void SetTabVisible(boolean visible){
		_tabVisible = visible;
	}
	
	private TabInfo _activeTab = null;
    public TabInfo GetActiveTabInfo(){
        return _activeTab;
    }
	
	/**
	 * Builds a button the same way the constructor does but adds a long-click listener; when
	 * active is true, ChangeTab activates it, which also notifies the listener.
	 */
	public void AddTab(TabInfo info, boolean active){
		final float scale = _activity.getResources().getDisplayMetrics().density;
		Button button = new Button(_activity);
		button.setText(info.GetTitle());
		if(active)
			button.setBackgroundResource(R.drawable.tab_active);
		else
			button.setBackgroundResource(R.drawable.tab_inactive);
		button.setOnClickListener(this);
		button.setOnTouchListener(this);
        button.setOnLongClickListener(this);
		button.setTag(info);
		button.setPadding(0, 0, 0, 0);
		button.setInputType( InputType.TYPE_CLASS_TEXT );
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = (int)(1 * scale);
		param.weight = 1;
		// Inserting at childCount-1 places the new tab just before the last child, favorites:
		// [Main, Fav] becomes [Main, A, Fav], then [Main, A, B, Fav].
		_tabs.addView(button, _tabs.getChildCount()-1, param);
		if(active){
			ChangeTab(info);
		}
	}
	
	/**
	 * Removes the button whose tag is info, deletes that tab's rows for the current card and
	 * activates the tab to its left; if no button carries info, nothing changes.
	 */
	public void RemoveTab(TabInfo info){
		//メイン or お気に入りタブは消せない
		if(info.IsMainTab() || info.IsFavoriteTab())
			return;
		int size = _tabs.getChildCount();
		// Scanning from the end keeps indexes valid after removeViewAt, and the loop stops right
		// after the single match.
		for(int i = size - 1; i >= 0; i--){	//逆回り
			Button button = (Button)_tabs.getChildAt(i);
			TabInfo target = (TabInfo)button.getTag();
			if(target == info){
				//対象のタブを消して、DBからも削除
				_tabs.removeViewAt(i);
				//隣のタブをActiveに
				int nextIndex = i > 0 ? i - 1 : i; 	//左隣(i-1)が存在すれば左隣へ。存在しなければ新たに
				// Clearing the tag drops the removed button's link to its TabInfo.
				button.setTag(null);
				
				DBHelper helper = DBHelper.getInstance();
				helper.open();
				// Filter rows are deleted first, then the tab row, both matched on card and tab
				// ID.
				helper.delete("tab_filter", "card_id = ? and tab_info_id = ?", new String[]{String.valueOf(_activity.getCurrentCard()), String.valueOf(info.GetID())});
				helper.delete("tab_info", "card_id = ? and _id = ?", new String[]{String.valueOf(_activity.getCurrentCard()), String.valueOf(info.GetID())});
				helper.close();
				
				Button next = (Button)_tabs.getChildAt(nextIndex);
				//隣のタブをActiveにし（削除ボタンもそのタブに合わせる）、カードをリフレッシュするためのメッセージを発行
				ChangeTab((TabInfo)next.getTag());

				break;
			}
		}
		
		
		
	}
	
	/**
	 * Removes every user tab, keeps main and favorites, and makes main active without notifying
	 * the listener; the database is not touched.
	 */
	public void CloseAllTab(){
		int size = _tabs.getChildCount();
		for(int i = size - 1; i >= 0; i--){	//逆回り
			Button button = (Button)_tabs.getChildAt(i);
			TabInfo target = (TabInfo)button.getTag();
			if( target.IsMainTab() || target.IsFavoriteTab()){
				//メインタブとお気に入りタブは消さない
				continue;
			}
			_tabs.removeViewAt(i);
			button.setTag(null);
		}
		//最後にmaintabをActiveにして終了
		ChangeTabMain(false);
	}
	
	/**
	 * Rebuilds the user tabs for the current card: tab_info rows in ascending _id order become
	 * TabInfo objects, each filled from its tab_filter rows, and are appended in that order before
	 * favorites.
	 */
	public void RestoreTab(){
		
		//現在セットされているタブをすべて消して復旧へ向かう
		CloseAllTab();
		
		DBHelper helper = DBHelper.getInstance();
		helper.open();
		Cursor cursor_tab = helper.query("tab_info", new String[]{"_id", "name", "filter_option"}, "card_id = ?", new String[]{String.valueOf(_activity.getCurrentCard())}, null, null, "_id asc");
		if(cursor_tab.moveToFirst()){
			do{
				//1Tabinfoにつきフィルタ取得
				int id = cursor_tab.getInt(0);
				TabInfo info = new TabInfo();
				info.SetID(id);
				info.SetTitle(cursor_tab.getString(1));
				// filter_option 0 restores OR and any other value restores AND; onTabEdit writes
				// the SearchType ordinal into this column.
				info.SetSearchType( cursor_tab.getInt(2) == 0 ? FilterListDialog.SearchType.OR : FilterListDialog.SearchType.AND );
				Cursor cursor_filter = helper.query("tab_filter", new String[]{"filter_kind", "fromname", "title", "theme_type", "other_card_id", "label_id", "title_not_includes"}, "card_id = ? and tab_info_id = ?", new String[]{String.valueOf(_activity.getCurrentCard()), String.valueOf(id)}, null, null, null);
				ArrayList<FilterBase> list = info.GetFilterList();
				if(cursor_filter.moveToFirst()){
					do{
						// Column 0 is filter_kind, and each case reads only its own columns by
						// their position in the projection: 1 fromname, 2 title, 3 theme_type, 4
						// other_card_id, 6 title_not_includes.
						FilterKind kind = FilterKind.valueOf(cursor_filter.getInt(0));
						switch(kind){
						case ThemeTitle:
							// Any nonzero title_not_includes is read as true, matching the 1 or 0
							// that onTabEdit writes.
							list.add(new FilterTitle(cursor_filter.getString(2), cursor_filter.getInt(6) != 0));
							break;
						case FromName:
							list.add(new FilterFrom(cursor_filter.getString(1)));
							break;
						case ThemeType:
							list.add(new FilterType(ThemeType.valueOf(cursor_filter.getInt(3))));
							break;
						case CopyAvailable:
							list.add(new FilterCopyAvailable());
							break;
						case OtherCard:
							{
								//テーブル参照してカード名取得
								Cursor cursor_cardinfo = helper.query("card_data", new String[]{"card_name"}, "_id = ?", new String[]{cursor_filter.getString(4)}, null, null, null);
								if(cursor_cardinfo.moveToFirst()){
									list.add(new FilterCard(cursor_filter.getInt(4), cursor_cardinfo.getString(0)));
								}
								cursor_cardinfo.close();
							}
							break;
						case Favorite:
							list.add(new FilterFavorite());
							break;
						// Kinds without a case are skipped, so the tab is restored without them.
						default:
							break;
						}
						
					} while(cursor_filter.moveToNext());
				}
				cursor_filter.close();
				//タブ追加
				AddTab(info, false);
			} while(cursor_tab.moveToNext());
		}
		cursor_tab.close();
		helper.close();
	}


    /**
     * タブ情報編集結果の受信
     */
    @Override
    public void onTabEdit(TabInfo info, boolean isNew) {

        // An edited tab gets its tab_info row updated, all its tab_filter rows replaced and its
        // button relabelled; a new tab is shown and activated first, then stored, and only then
        // receives its ID.
        if(isNew == false){

            //DBの情報を変更
            DBHelper helper = DBHelper.getInstance();
            helper.open();
            ContentValues content = new ContentValues();
            content.put("name", info.GetTitle());
            content.put("filter_option", info.GetSearchType().ordinal());
            // The update matches on _id alone, while the removal and restore queries also match
            // card_id.
            helper.update("tab_info", content, "_id = ?", new String[]{String.valueOf(info.GetID())});

            //フィルタを毎回全部消して再度挿入
            helper.delete("tab_filter", "tab_info_id = ?", new String[]{String.valueOf(info.GetID())});

            ArrayList<FilterBase> list = info.GetFilterList();
            for(FilterBase filter: list){
                // One ContentValues object is reused, so it is cleared for each filter; kinds
                // without a case, such as Favorite and CopyAvailable, store only card, tab and
                // kind.
                content.clear();
                content.put("card_id", _activity.getCurrentCard());
                content.put("tab_info_id", info.GetID());
                content.put("filter_kind", filter.getKind().ordinal());
                switch(filter.getKind()){
                    case ThemeTitle:
                        content.put("title", ((FilterTitle)filter).GetTitle());
                        content.put("title_not_includes", ((FilterTitle)filter).IsNotIncludes() ? 1 : 0);
                        break;
                    case ThemeType:
                        content.put("theme_type", ((FilterType)filter).getThemeType().ordinal());
                        break;
                    case FromName:
                        content.put("fromname", ((FilterFrom)filter).GetFromName());
                        break;
                    case OtherCard:
                        content.put("other_card_id", ((FilterCard)filter).GetCardID());
                        break;
                }
                helper.insert("tab_filter", null, content);
            }
            helper.close();

            //現在のタブの名前を更新
            int count = _tabs.getChildCount();
            for (int i = count -1; i >= 0; i--) {
                Button button = (Button) _tabs.getChildAt(i);
                TabInfo target = (TabInfo) button.getTag();
                if (target == info) {
                    // Buttons are matched to info by identity, and only the label is refreshed
                    // here.
                    button.setText(info.GetTitle());

                    //もしアクティブなタブを変更した場合はカード再検索イベント
                    if(_activeTab == info){
                        if (_tabChangedListener != null)
                            _tabChangedListener.onActiveTabChanged(info);
                    }
                    break;
                }
            }
            return;
        }



        //タブ作成
        AddTab(info, true);

        //DBにフィルタをinsert
        DBHelper helper = DBHelper.getInstance();
        helper.open();

        //タブ本体
        ContentValues content = new ContentValues();
        content.put("card_id", _activity.getCurrentCard());
        content.put("name", info.GetTitle());
        content.put("filter_option", info.GetSearchType().ordinal());
        // insert returns the new rowid, and the query below turns it into the _id stored in info.
        long rowid = helper.insert("tab_info", null, content);

        //作成したタブのIDを設定
        Cursor cursor = helper.query("tab_info", new String[]{"_id"}, "rowid = ?", new String[]{String.valueOf(rowid)}, null, null, null);
        // If the _id cannot be read back, id stays -1, info keeps its default ID and no filter
        // rows are written.
        int id = -1;
        if(cursor.moveToFirst()){
            id = cursor.getInt(0);
        }
        cursor.close();
        if(id != -1){
            info.SetID(id);

            // Filter rows use the same layout as in the edit branch, so RestoreTab reads rows from
            // both branches the same way.
            ArrayList<FilterBase> list = info.GetFilterList();
            for(FilterBase filter: list){
                content.clear();
                content.put("card_id", _activity.getCurrentCard());
                content.put("tab_info_id", id);
                content.put("filter_kind", filter.getKind().ordinal());
                switch(filter.getKind()){
                    case ThemeTitle:
                        content.put("title", ((FilterTitle)filter).GetTitle());
                        content.put("title_not_includes", ((FilterTitle)filter).IsNotIncludes() ? 1 : 0);
                        break;
                    case ThemeType:
                        content.put("theme_type", ((FilterType)filter).getThemeType().ordinal());
                        break;
                    case FromName:
                        content.put("fromname", ((FilterFrom)filter).GetFromName());
                        break;
                    case OtherCard:
                        content.put("other_card_id", ((FilterCard)filter).GetCardID());
                        break;
                }
                helper.insert("tab_filter", null, content);
            }
        }
        helper.close();
    }
}
