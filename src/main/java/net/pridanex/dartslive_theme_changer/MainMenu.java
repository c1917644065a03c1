/*
 * Builds the left-side sliding menu for the main activity. The constructor inflates the menu
 * layout, fills its list with ten fixed entries, adds an AppC ad view when Common.IsVisibleAD
 * allows it, and attaches a SlidingMenu to the activity. The inner adapter draws each row and sets
 * the row's view ID to the entry's resource ID. Its touch handler highlights a row on press and,
 * on release over the same row, hands that ID to the static click listener. Two entries change
 * their label by fixed list position, so the order in build must match the renewal methods.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.controls.ChildEventInterceptLinearLayout;

public class MainMenu implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private static final int MENU_BG_COLOR = Color.TRANSPARENT;

	/**
	 * Static, so one listener is shared by every MainMenu instance; while it is null, releasing a
	 * row does nothing.
	 */
	private static MainMenuItemClickListener _mainMenuItemClickListener = null;
	private Activity _parentActivity;
	private View _menuView = null;
	private MenuAdapter _adapter = null;
	private SlidingMenu _slidingMenu = null;

	private AdNetwork _adNetwork = null;

	public static void setMainMenuItemClickListener(MainMenuItemClickListener listener) {
		_mainMenuItemClickListener = listener;
	}

	/**
	 * Takes the concrete activity type because it is also registered as the SlidingMenu open
	 * listener, so it must implement that callback.
	 */
	public MainMenu(Dartslive_theme_changerActivity parentActivity) {
		_parentActivity = parentActivity;

		_menuView = _parentActivity.getLayoutInflater().inflate(R.layout.main_menu, null);

		ListView menuListView = (ListView) _menuView.findViewById(R.id.listView_MenuList);
		build(menuListView);

		// AppCシングル広告設定
		// AppC広告設定有効
		if(Common.IsVisibleAD()) {
			_adNetwork = new AdNetwork(_parentActivity);
			FrameLayout frameLayout = (FrameLayout) _menuView.findViewById(R.id.layout_appc_simple);

			_adNetwork.Initialize_AppCSimpleView(frameLayout);
		}

		//SlidingMenuを生成する
		DisplayMetrics metrics = new DisplayMetrics();
		// The metrics supply scaledDensity, which turns the constants below into pixels; at a
		// scaledDensity of 2.0 the 200 touch margin becomes 400 px.
		_parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// SlidingMenu設定
		_slidingMenu = new SlidingMenu(_parentActivity);

		_slidingMenu.setMode(SlidingMenu.LEFT);
		_slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		_slidingMenu.setTouchmodeMarginThreshold((int)(200 * metrics.scaledDensity));

		_slidingMenu.setShadowWidth((int)(30 * metrics.scaledDensity));
		_slidingMenu.setShadowDrawable(R.drawable.shadow);
		// Width of the content left visible beside the open menu; at a scaledDensity of 1.5 it is
		// 97 px, because the int cast truncates 97.5.
		_slidingMenu.setBehindOffset((int)(65 * metrics.scaledDensity));
		_slidingMenu.setFadeDegree(0.0f);

		_slidingMenu.attachToActivity(_parentActivity, SlidingMenu.SLIDING_CONTENT);
		_slidingMenu.setMenu(_menuView);
		_slidingMenu.setOnOpenListener(parentActivity);
	}

/**
 * メニュー項目の定義
 * 
 */
	private class MenuInfo {
		private String _name;
		private int _id;

		public MenuInfo(String name, int id) {
			_name = name;
			_id = id;
		}

		public String getName() { return _name; }
		public int getID() { return _id; }
	}

	/**
	 * The body runs only while no adapter exists, so a second call changes nothing and attaches no
	 * other ListView. Entry order fixes positions: auto random change sits at index 2 and the tab
	 * entry at index 7, which the renewal methods depend on.
	 */
	public void build(ListView listView) {
		if(_adapter == null) {
			_adapter = new MenuAdapter(_parentActivity, 0);

			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_refresh), R.id.menu_refresh));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_random_change), R.id.menu_random_change));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_random_auto_change), R.id.menu_random_auto_change));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_catalog), R.id.menu_catalog));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_available_purchase), R.id.menu_available_purchase));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_boot_rating_check), R.id.menu_boot_rating_check));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_change_card), R.id.menu_card_select));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_show_tab), R.id.menu_tab_show));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_settings), R.id.menu_setting));
			_adapter.add(new MenuInfo(Common.GetString(R.string.menu_exit), R.id.menu_exit));

			listView.setAdapter(_adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemSelectedListener(this);
			listView.setScrollingCacheEnabled(false);
		}
	}

	/**
	 * Swaps the label at index 2 between start and cancel wording but keeps the same resource ID,
	 * so taps still report auto random change; build must already have run, since this reads the
	 * adapter directly.
	 */
	public void RenewalRandomAutoChangeMenu(boolean running) {
		MenuInfo info = _adapter.getItem(2);
		_adapter.remove(info);

		MenuInfo newInfo;
		if(running) {
			newInfo = new MenuInfo(Common.GetString(R.string.menu_random_auto_change_cancel), R.id.menu_random_auto_change );
		} else {
			newInfo = new MenuInfo(Common.GetString(R.string.menu_random_auto_change), R.id.menu_random_auto_change);
		}
		_adapter.insert(newInfo, 2);

		_adapter.notifyDataSetChanged();
	}
	/**
	 * Same swap at index 7: with tabVisible true the row reads as hide tab, otherwise as show tab,
	 * and either way it reports the tab show ID.
	 */
	public void RenewalTabMenu(boolean tabVisible) {
		MenuInfo info = _adapter.getItem(7);
		_adapter.remove(info);
		MenuInfo newInfo;
		if(tabVisible) {
			newInfo = new MenuInfo(Common.GetString(R.string.menu_hide_tab), R.id.menu_tab_show );
		} else {
			newInfo = new MenuInfo(Common.GetString(R.string.menu_show_tab), R.id.menu_tab_show);
		}
		_adapter.insert(newInfo, 7);

		_adapter.notifyDataSetChanged();
	}

	/**
	 * Holds the entries and is also the touch listener for every row it creates, so the
	 * pressed-row state in _touchID is shared by all rows.
	 */
	private class MenuAdapter extends ArrayAdapter<MenuInfo> implements View.OnTouchListener {
		private LayoutInflater _inflater;
		private Activity _parentActivity;
		/**
		 * -1 means no row is pressed; otherwise it holds the resource ID of the row that received
		 * the last ACTION_DOWN.
		 */
		private int _touchID = -1;

		public MenuAdapter(Context context, int textViewResourceId) {
			super(context, R.layout.menu_row, textViewResourceId);
			_parentActivity = (Activity) context;
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class ViewHolder {
			ImageButton imageButton_MenuIcon;
			TextView textView_MenuName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one and takes its child views from the
			// ViewHolder tag instead of searching again.
			View rowView = convertView;
			ViewHolder viewHolder;

			if(rowView == null) {
				try {
					// When inflation throws, rowView stays null and the cast below throws
					// NullPointerException.
					rowView = _inflater.inflate(R.layout.menu_row, null);
				} catch(Exception ex) {
					// リソースが重い場合に例外発生の場合があるらしい
					// 画像リソースの読み込みでメモリ消費が多いのが原因らしいが
					// getView()で処理するような描画は推奨されないらしい
					// java.util.concurrent.ExecutionException: RuntimeException thrown during class initialization
					// java.lang.OutOfMemoryError のネストした例外だった
				}

				((ChildEventInterceptLinearLayout) rowView).setInterceptTouchEventListener(new ChildEventInterceptLinearLayout.InterceptTouchEventListener() {
					@Override
					public boolean onTouchEvent(MotionEvent ev) {
						return true;
					}

					@Override
					public boolean onInterceptTouchEvent(MotionEvent ev) {
						// 自分自身でレイアウトの子のタッチイベントを処理するようにしてしまう
						// これでタッチイベント横取り状態の親から移譲されたその子へのタッチイベントも自分自身の親が
						// 受け取りキャッチして活かすことができるように戻す
						return true;
					}
				});

				viewHolder = new ViewHolder();
				viewHolder.imageButton_MenuIcon = (ImageButton)rowView.findViewById(R.id.imageButton_menuIcon);
				viewHolder.textView_MenuName = (TextView)rowView.findViewById(R.id.textView_menu_name);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)rowView.getTag();
			}

			// Reset on every call because a recycled row may still carry the pressed highlight set
			// in onTouch.
			rowView.setBackgroundColor(MENU_BG_COLOR);

			MenuInfo menuInfo = getItem(position);
			viewHolder.textView_MenuName.setText(menuInfo.getName());
			// Picks the icon by entry ID; the tab show/hide entry has no case of its own, so it
			// gets the transparent icon from the default branch.
			switch(menuInfo.getID()) {
				case R.id.menu_refresh:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.refresh);
					break;
				case R.id.menu_random_change:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.menu_random);
					break;
				case R.id.menu_random_auto_change:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.menu_auto_random);
					break;
				case R.id.menu_catalog:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.menu_library);
					break;
				case R.id.menu_available_purchase:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.purchase_basket);
					break;
				case R.id.menu_boot_rating_check:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.menu_rating_check);
					break;
				case R.id.menu_card_select:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.card_select);
					break;
				case R.id.menu_setting:
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.menu_setting);
					break;
				case R.id.menu_exit:
					// 標準の閉じるアイコンを使う
					viewHolder.imageButton_MenuIcon.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
					break;
				default:
					// その他メニュー
					viewHolder.imageButton_MenuIcon.setBackgroundResource(R.drawable.menu_transparent);
					break;
			}
			// The row's view ID becomes the entry's resource ID, which onTouch compares and passes
			// to the listener.
			rowView.setId(menuInfo.getID());
			rowView.setOnTouchListener(this);
			return rowView;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Returning true consumes every event, so the row's own onTouchEvent does not run.
			// Tracing a tap: ACTION_DOWN on the refresh row stores its ID and highlights the row;
			// ACTION_UP on that row clears the highlight, finds the matching ID and reports
			// refresh. ACTION_CANCEL clears both without a report.
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					_touchID = -1;
					view.setBackgroundColor(MENU_BG_COLOR);
					break;
				case MotionEvent.ACTION_DOWN:
					_touchID = view.getId();
					view.setBackgroundResource(R.drawable.menu_selection_color);
					break;
				case MotionEvent.ACTION_UP:
					view.setBackgroundColor(MENU_BG_COLOR);
					if (_touchID == view.getId() && _mainMenuItemClickListener != null) {
						_mainMenuItemClickListener.onMenuItemClick(view.getId());
					}
					_touchID = -1;
					break;
			}
			return true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// Highlights the selected row in orange at alpha 0x80, about half opacity.
		view.setBackgroundColor(Color.argb(0x80, 0xff, 0x66, 0x00));
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	public interface MainMenuItemClickListener extends EventListener {
		public void onMenuItemClick(int id);
	}

	public void open() {
		_slidingMenu.showMenu(true);
	}

	public void close() {
		_slidingMenu.showContent(true);
	}

	public void toggle() {
		_slidingMenu.toggle(true);
	}

	public boolean isOpen() {
		return _slidingMenu.isMenuShowing();
	}
}
