/*
 * Main screen of the app: it shows the current card's themes in a grid and drives changing them,
 * refreshing them and managing cards. onCreate loads the stored card and builds the grid from the
 * local theme table. refresh reads the site's theme pages on a background RefreshRunnable,
 * replaces that card's rows and posts onRefreshEnd back through _handler, which reloads the list.
 * renewalList filters the full _themeList through the active tab and the screen filters, then
 * sorts it and marks the current theme. The dialogs and menus report back through the listener
 * methods, which update the fields and call renewalList or refresh again.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.pridanex.dartslive_theme_changer.controls.InfoBar;
import net.pridanex.dartslive_theme_changer.dialog.CardExpiryDateManagerDialog;
import net.pridanex.dartslive_theme_changer.dialog.CardSelectDialog;
import net.pridanex.dartslive_theme_changer.dialog.ChangeLogDialog;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog.SearchType;
import net.pridanex.dartslive_theme_changer.dialog.MessageDialog;
import net.pridanex.dartslive_theme_changer.dialog.PremiumThemeChanceDialog;
import net.pridanex.dartslive_theme_changer.dialog.RandomAutoChangeDialog;
import net.pridanex.dartslive_theme_changer.dialog.SortSetDialog;
import net.pridanex.dartslive_theme_changer.dialog.ThemeContextMenuDialog;
import net.pridanex.dartslive_theme_changer.dialog.ThemeContextMenuDialog.ThemeMenuID;
import net.pridanex.dartslive_theme_changer.dialog.ThemeSetDialog;
import net.pridanex.dartslive_theme_changer.dialog.WrittenOracleDialog;
import net.pridanex.dartslive_theme_changer.filter.FilterBase;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * メイン画面（カードのテーマ一覧）
 */
public class Dartslive_theme_changerActivity extends Activity implements SlidingMenu.OnOpenListener,
		MainMenu.MainMenuItemClickListener, TabManager.TabChangedListener,
		ThemeSetDialog.ThemeChangeListener, ThemeContextMenuDialog.ThemeMenuSelectListener,
		SortSetDialog.SortSetListener, FilterListDialog.ChangeFilterListener,
		RandomAutoChangeDialog.RandomAutoChangeDialogListener, CardSelectDialog.CardSelectListener,
		DialogInterface.OnDismissListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Request codes that tell onActivityResult which started activity is returning.
	 */
	private static final int REQUEST_INPUT_CARD = 1;
	private static final int REQUEST_SETTING = 2;
	private static final int REQUEST_AVAILABLE_PURCHASE = 3;
	private static final String RATING_CHECK_PACKAGE = "net.pridanex.dartslive_rating_check";

	/**
	 * Last created activity, set in onCreate and cleared in onDestroy only while it still points
	 * to this object, so getInstance can return null.
	 */
	private static Dartslive_theme_changerActivity _instance = null;
	// ランダム自動変更サービスが動いているか（Activityが作り直されても残す）
	private static boolean _randomChangeRunning = false;

	/**
	 * Default shared preferences; they hold "current_card", "VersionCode", "IsBootRenewal" and
	 * "SelectLanguage" among others.
	 */
	private SharedPreferences _sharedPref;
	private httpManager _httpMgr;
	private Handler _handler;
	private MainMenu _mainMenu;
	private TabManager _tabManager;
	private InfoBar _infoBar;
	private AdNetwork _adNetwork;
	private GridView _gridView;
	private ThemeArrayAdapter _adapter;
	private LinearLayout _tabBar;

	// 現在のカード
	private int _currentCard = -1;
	private String _cardNo;
	private String _password;
	private String _cardName;

	// カードの全テーマ（フィルタ前）
	private ArrayList<ThemeInfo> _themeList = new ArrayList<ThemeInfo>();
	// 現在のテーマの画像ID
	private long[] _nowThemeImageKey = null;

	// メイン画面のフィルタとソート
	private ArrayList<FilterBase> _filterList = new ArrayList<FilterBase>();
	private SearchType _searchType = SearchType.OR;
	private ThemeSortType _sortType = ThemeSortType.Acquire;
	private boolean _sortOrderAsc = false;
	private boolean _byType = false;

	private boolean _selectMode = false;
	// 更新中はカードの新規登録を禁止する
	private boolean _prohibitRenewal = false;

	// InfoBarから開くメッセージ
	private String _infoMessage = "";
	private String _versionUpMessage = "";

	/**
	 * Keeps the current-theme mark in step with "ThemeChange" broadcasts; registered in onCreate
	 * and unregistered in onDestroy.
	 */
	private final BroadcastReceiver _themeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String imageID = intent.getStringExtra("image_id");
			// toImageKey reads 32 characters, so a shorter id is ignored instead of throwing.
			if (imageID != null && imageID.length() >= 32) {
				_nowThemeImageKey = toImageKey(imageID);
				renewalNowTheme();
			}
		}
	};

	public static Dartslive_theme_changerActivity getInstance() {
		return _instance;
	}

	/**
	 * Falls back to Common's stored context when no activity instance is alive.
	 */
	public static Context getContext() {
		return _instance != null ? _instance.getApplicationContext() : Common.GetContext();
	}

	/**
	 * テーマサーバの認証情報（先頭5文字がユーザー、次の5文字がパスワード）
	 */
	public String getAuthInfo() {
		return getString(R.string.theme_server_auth_info);
	}

	public SharedPreferences getSharedPref() {
		return _sharedPref;
	}

	public int getCurrentCard() {
		return _currentCard;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Static setup comes before any database or preference use below, and applyLanguage runs
		// before setContentView so the layout is inflated in the chosen locale.
		_instance = this;
		Common.SetContext(getApplicationContext());
		DBHelper.Initialize(getApplicationContext());
		Analytics.Initialize(this);
		_sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		applyLanguage();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		_handler = new Handler();
		_httpMgr = new httpManager();

		_gridView = (GridView) findViewById(R.id.gridView_ThemeList);
		_adapter = new ThemeArrayAdapter(this, 0);
		_gridView.setAdapter(_adapter);
		_gridView.setOnItemClickListener(this);
		_gridView.setOnItemLongClickListener(this);

		int[] buttons = { R.id.button_menu, R.id.button_select_mode, R.id.button_premium_theme_chance,
				R.id.button_written_oracle, R.id.button_card_group, R.id.filter_set, R.id.button_sort };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}

		_tabBar = (LinearLayout) findViewById(R.id.linearLayout_TabBar);
		_tabManager = new TabManager(this, _tabBar);
		_tabManager.SetTabChangedListener(this);

		_infoBar = (InfoBar) findViewById(R.id.infoBar);

		_mainMenu = new MainMenu(this);
		MainMenu.setMainMenuItemClickListener(this);
		_mainMenu.RenewalRandomAutoChangeMenu(_randomChangeRunning);

		if (Common.IsVisibleAD()) {
			_adNetwork = new AdNetwork(this);
			_adNetwork.InitializeBanner((FrameLayout) findViewById(R.id.linearLayout_ad));
		}

		// Registering here and unregistering in onDestroy pairs the receiver with this activity's
		// lifetime.
		registerReceiver(_themeChangeReceiver, new IntentFilter("ThemeChange"));

		showChangeLog();

		// loadCard falls back to the first card if this id no longer exists, and returns false
		// only when no card is stored at all.
		_currentCard = _sharedPref.getInt("current_card", -1);
		if (loadCard()) {
			_tabManager.RestoreTab();
			loadThemeList();
			// A network refresh at start-up happens unless the "IsBootRenewal" preference is
			// turned off; with no preference stored it runs.
			if (_sharedPref.getBoolean("IsBootRenewal", true)) {
				refresh();
			}
		} else {
			// With no card stored, the card input screen is opened; if it returns without a card,
			// onActivityResult finishes this activity.
			startInputCardInfo(0, -1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One grid column per 105 dp of screen width, at least one; for example 1080 px at density
		// 3 gives 1080 / 315 = 3.4, so 3 columns.
		float density = getResources().getDisplayMetrics().density;
		int width = getResources().getDisplayMetrics().widthPixels;
		_gridView.setNumColumns(Math.max(1, (int) (width / (105.0f * density))));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return the newest intent instead of the one that first
		// started the activity.
		setIntent(intent);
	}

	@Override
	public void onDestroy() {
		// Clearing the static menu listener keeps MainMenu from calling into a destroyed activity.
		unregisterReceiver(_themeChangeReceiver);
		MainMenu.setMainMenuItemClickListener(null);
		if (_adNetwork != null) {
			_adNetwork.destroy_AdNetwork();
		}
		// A newer instance may already have replaced _instance; only our own reference is cleared.
		if (_instance == this) {
			_instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			_mainMenu.toggle();
			return true;
		}
		// Back closes an open menu first and leaves the activity only when the menu is closed.
		if (keyCode == KeyEvent.KEYCODE_BACK && _mainMenu.isOpen()) {
			_mainMenu.close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 設定で選ばれた言語を適用する（"ja"以外は英語）
	 */
	private void applyLanguage() {
		String language = _sharedPref.getString("SelectLanguage", "ja");
		Locale locale = language.equals("ja") ? Locale.JAPANESE : Locale.ENGLISH;
		Locale.setDefault(locale);
		// The locale goes to both the activity's and the application's resources, so strings read
		// through getContext() match the screen.
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * バージョンアップ後、初回だけ変更点を表示する
	 */
	private void showChangeLog() {
		int versionCode = Utilities.getVersionCode(this);
		// With no stored code the default is the current code, so a fresh install shows no change
		// log; stored 5 and installed 7 shows the log from version 5.
		int oldVersionCode = _sharedPref.getInt("VersionCode", versionCode);
		if (oldVersionCode < versionCode) {
			ChangeLogDialog dialog = new ChangeLogDialog(this, oldVersionCode);
			dialog.setOwnerActivity(this);
			if (dialog.IsShow()) {
				dialog.show();
			}
		}
		// Saved every start, so the log appears only once per upgrade.
		_sharedPref.edit().putInt("VersionCode", versionCode).commit();
	}

	/**
	 * 現在のカード情報を読み込む。カードが無ければfalse
	 */
	private boolean loadCard() {
		DBHelper db = DBHelper.getInstance();
		db.open();
		// Looks for the remembered card first, then any card by priority and then _id.
		Cursor c = db.query("card_data", new String[] { "_id", "card_no", "password", "card_name" },
				"_id = ?", new String[] { String.valueOf(_currentCard) }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			c = db.query("card_data", new String[] { "_id", "card_no", "password", "card_name" },
					null, null, null, null, "priority asc, _id asc");
		}
		boolean found = c.moveToFirst();
		if (found) {
			_currentCard = c.getInt(0);
			_cardNo = c.getString(1);
			_password = c.getString(2);
			_cardName = c.getString(3);
		} else {
			_currentCard = -1;
		}
		c.close();
		db.close();

		// The resolved id, or -1, is written back so the next start and the settings screen see
		// the same card.
		_sharedPref.edit().putInt("current_card", _currentCard).commit();
		// The current-theme mark belongs to the previous card and is cleared until a refresh or
		// broadcast sets it again.
		_nowThemeImageKey = null;
		((TextView) findViewById(R.id.textView_CardName)).setText(found ? String.format("[%s]", _cardName) : "");
		((TextView) findViewById(R.id.textView_Point)).setText("");
		return found;
	}

	/**
	 * type 0 is used when no card exists, 1 to add a card from card select, 2 to re-enter the
	 * password of card reinputCardID.
	 */
	private void startInputCardInfo(int type, int reinputCardID) {
		Intent intent = new Intent(this, InputCardInfoActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("reinputCardID", reinputCardID);
		startActivityForResult(intent, REQUEST_INPUT_CARD);
	}

	/**
	 * カードの変更後に、タブ・テーマ一覧を読み直す
	 */
	private void reloadCard() {
		if (loadCard()) {
			_tabManager.RestoreTab();
			loadThemeList();
		} else {
			startInputCardInfo(0, -1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_INPUT_CARD:
			// The input screen returns the id of the card it saved in "id"; that card becomes
			// current and is fetched at once because it has no stored themes.
			if (resultCode == RESULT_OK && data != null) {
				_currentCard = data.getIntExtra("id", _currentCard);
				reloadCard();
				refresh();
			} else if (_currentCard == -1) {
				// カードが無いままでは使えない
				finish();
			}
			break;
		case REQUEST_SETTING:
			if (resultCode == RESULT_OK) {
				// Settings may have switched or added a card, so the current id is read back from
				// the preferences.
				_currentCard = _sharedPref.getInt("current_card", _currentCard);
				reloadCard();
				// A card registered in the settings has no themes stored yet
				refresh();
			}
			break;
		case REQUEST_AVAILABLE_PURCHASE:
			// The purchase list may have changed the themes table, so the list is reloaded from
			// the database.
			loadThemeList();
			break;
		}
	}

	/**
	 * テーブルthemeから現在のカードのテーマを読み込む
	 */
	private void loadThemeList() {
		// Reads only the local database; nothing here touches the network.
		_themeList.clear();
		DBHelper db = DBHelper.getInstance();
		db.open();
		Cursor c = db.query("theme", new String[] { "name", "filename", "id", "date", "fromname", "type", "seq",
				"copy_available", "id_key1", "id_key2", "image_id_key1", "image_id_key2", "image_id_key3",
				"image_id_key4" }, "card_id = ?", new String[] { String.valueOf(_currentCard) }, null, null, "seq desc");
		// Rows come in descending seq order; renewalList re-sorts them for display anyway.
		for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
			_themeList.add(new ThemeInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), ThemeType.valueOf(c.getInt(5)), c.getInt(6), c.getInt(7) != 0,
					c.getLong(8), c.getLong(9), c.getLong(10), c.getLong(11), c.getLong(12), c.getLong(13),
					false, false));
		}
		c.close();

		// Labels are matched to themes by seq within the same card; a label whose seq matches no
		// theme is skipped.
		c = db.query("theme_label", new String[] { "label_id", "theme_seq" }, "card_id = ?",
				new String[] { String.valueOf(_currentCard) }, null, null, null);
		for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
			for (ThemeInfo info : _themeList) {
				if (info.getSEQ() == c.getInt(1)) {
					info.SetLabel(c.getInt(0));
				}
			}
		}
		c.close();
		db.close();

		renewalList();
	}

	/**
	 * Empty or null filters match all. OR returns true at the first hit and false if none hits;
	 * AND returns false at the first miss and true if all hit. For example, with A hitting and B
	 * missing, OR gives true and AND gives false.
	 */
	private static boolean isMatch(ArrayList<FilterBase> filters, SearchType type, ThemeInfo info) {
		if (filters == null || filters.size() == 0) {
			return true;
		}
		for (FilterBase filter : filters) {
			boolean hit = filter.Filter(info);
			if (type == SearchType.OR && hit) {
				return true;
			}
			if (type == SearchType.AND && !hit) {
				return false;
			}
		}
		return type == SearchType.AND;
	}

	/**
	 * タブとフィルタを適用して一覧を作り直す
	 */
	private void renewalList() {
		// A theme is shown only if it passes both the active tab's filters and the screen filters.
		TabManager.TabInfo tab = _tabManager.GetActiveTabInfo();
		// Change notifications are held back during the rebuild; renewalNowTheme issues a single
		// notifyDataSetChanged at the end.
		_adapter.setNotifyOnChange(false);
		_adapter.clear();
		for (ThemeInfo info : _themeList) {
			if ((tab == null || isMatch(tab.GetFilterList(), tab.GetSearchType(), info))
					&& isMatch(_filterList, _searchType, info)) {
				_adapter.add(info);
			}
		}
		// The sort is applied after filtering, so only the shown items are ordered.
		_adapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, _byType));
		_adapter.SetSelectMode(_selectMode);
		renewalNowTheme();

		((TextView) findViewById(R.id.textView_num)).setText(String.format("%d", _adapter.getCount()));
		TextView filterNum = (TextView) findViewById(R.id.textView_filterNum);
		filterNum.setText(String.format("%d / ", _filterList.size()));
		filterNum.setVisibility(_filterList.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Splits the first 32 hex characters into four 8-digit values; for example a group "000000ff"
	 * becomes 255. Input shorter than 32 characters, or with a non-hex character, throws.
	 */
	private static long[] toImageKey(String imageID) {
		long[] key = new long[4];
		for (int ct = 0; ct < 4; ct++) {
			key[ct] = Long.parseLong(imageID.substring(ct * 8, ct * 8 + 8), 16);
		}
		return key;
	}

	/**
	 * 現在のテーマに印を付ける
	 */
	private void renewalNowTheme() {
		// Only the filtered adapter items are searched, so a current theme that is hidden by a
		// filter gets no mark.
		ThemeInfo nowTheme = null;
		if (_nowThemeImageKey != null) {
			for (int ct = 0; ct < _adapter.getCount(); ct++) {
				if (_adapter.getItem(ct).IsCheckImageIdKey(_nowThemeImageKey)) {
					nowTheme = _adapter.getItem(ct);
					break;
				}
			}
		}
		_adapter.SetNowTheme(nowTheme);
		_adapter.notifyDataSetChanged();
	}

	/**
	 * カードのテーマ一覧をサイトから読み直す
	 */
	private void refresh() {
		// _prohibitRenewal stops a second refresh from starting while one is running; it is reset
		// only in onRefreshEnd.
		if (_prohibitRenewal || _currentCard == -1) {
			return;
		}
		_prohibitRenewal = true;
		_tabManager.SetEnable(false);
		findViewById(R.id.progressBar_Refresh).setVisibility(View.VISIBLE);
		// The card fields are passed by value, so switching cards mid-refresh does not change
		// which card this run reads.
		new Thread(new RefreshRunnable(_currentCard, _cardNo, _password)).start();
	}

	private enum RefreshResult {
		Success, Failed, Maintenance, TermInvalid, PasswordMissed
	}

	/**
	 * Runs off the UI thread; it touches views only through the _handler post at the end of run.
	 */
	private class RefreshRunnable implements Runnable {
		private final int _cardID;
		private final String _no;
		private final String _pass;

		RefreshRunnable(int cardID, String cardNo, String password) {
			_cardID = cardID;
			_no = cardNo;
			_pass = password;
		}

		/**
		 * Returns group 1 of the first match, or null when nothing matches.
		 */
		private String find(Pattern pattern, String text) {
			Matcher m = pattern.matcher(text);
			return m.find() ? m.group(1) : null;
		}

		@Override
		public void run() {
			RefreshResult result = RefreshResult.Failed;
			String nowThemeID = null;
			try {
				// The first page is fetched through the login redirect URL, with the card number
				// and password and the encoded page-1 theme URL.
				String url = getString(R.string.URL_AuthRedirect, _no, _pass,
						URLEncoder.encode(getString(R.string.URL_ThemeMine, 1, 0, 0)));
				String html = _httpMgr.doGet(url, false);
				// Checks run in this order and the first match decides the result; themes are
				// parsed only when none matches.
				if (html == null) {
					result = RefreshResult.Failed;
				} else if (Common.IsMaintenance(html)) {
					result = RefreshResult.Maintenance;
				} else if (Common.IsTermValid(html)) {
					result = RefreshResult.TermInvalid;
				} else if (Common.IsPasswordMissed(html)) {
					result = RefreshResult.PasswordMissed;
				} else {
					nowThemeID = find(Pattern.compile(getString(R.string.Pattern_NowThemeID), Pattern.MULTILINE), html);
					// readThemes replaces the stored themes only when every page was read;
					// otherwise the result stays Failed.
					if (readThemes(html)) {
						result = RefreshResult.Success;
					}
				}
				// The point fetch runs synchronously on this thread; onRefreshEnd reads its value
				// later with GetNowPoint.
				if (result == RefreshResult.Success) {
					// ポイント数の取得
					new ThemeMenuGetThread(_httpMgr, _cardID).run();
				}
			} catch (Exception e) {
				result = RefreshResult.Failed;
			}

			final RefreshResult finalResult = result;
			final String finalNowThemeID = nowThemeID;
			// onRefreshEnd must run on the UI thread; _handler was created there in onCreate.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					onRefreshEnd(_cardID, finalResult, finalNowThemeID);
				}
			});
		}

		/**
		 * 全ページのテーマを読んでテーブルthemeを入れ替え、無い画像を取得する
		 */
		private boolean readThemes(String html) {
			// Each match of block is one theme's HTML; the other patterns are applied inside that
			// block only.
			Pattern block = Pattern.compile(getString(R.string.Pattern_ThemeMine_theme_list), Pattern.DOTALL);
			Pattern seq = Pattern.compile(getString(R.string.Pattern_ThemeMine_seq), Pattern.MULTILINE);
			Pattern id = Pattern.compile(getString(R.string.Pattern_ThemeMine_id), Pattern.MULTILINE);
			Pattern imageID = Pattern.compile(getString(R.string.Pattern_ThemeMine_image_id), Pattern.MULTILINE);
			Pattern name = Pattern.compile(getString(R.string.Pattern_ThemeMine_name), Pattern.MULTILINE);
			Pattern date = Pattern.compile(getString(R.string.Pattern_ThemeMine_date), Pattern.MULTILINE);
			Pattern from = Pattern.compile(getString(R.string.Pattern_ThemeMine_from), Pattern.MULTILINE);
			Pattern type = Pattern.compile(getString(R.string.Pattern_ThemeMine_type), Pattern.MULTILINE);
			Pattern copy = Pattern.compile(getString(R.string.Pattern_ThemeMine_copy_available), Pattern.MULTILINE);

			// All pages are collected in memory first, so a failed page leaves the database
			// untouched.
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
			ArrayList<String> imageIDs = new ArrayList<String>();
			// Stops at the first page that yields no complete theme; each full page leads to a
			// fetch of the next page number.
			for (int page = 1; html != null; page++) {
				Matcher m = block.matcher(html);
				int count = 0;
				while (m.find()) {
					String text = m.group();
					String themeID = find(id, text);
					String image = find(imageID, text);
					String title = find(name, text);
					// Blocks missing an id, image id or name are skipped and do not count toward
					// the page count.
					if (themeID == null || image == null || title == null) {
						continue;
					}
					count++;
					String fromName = find(from, text) == null ? "" : find(from, text);
					String themeDate = find(date, text) == null ? "" : find(date, text);
					// String.valueOf turns a missing type into "null"; when stringValueOf gives
					// null, ThemeType.All is stored.
					ThemeType themeType = ThemeType.stringValueOf(String.valueOf(find(type, text)));
					ContentValues values = new ContentValues();
					values.put("card_id", _cardID);
					values.put("name", title);
					values.put("date", themeDate);
					values.put("type", themeType == null ? ThemeType.All.getIntValue() : themeType.getIntValue());
					values.put("fromname", fromName);
					// The file name is the first 16 characters of the image id; the download loop
					// below and reloadImage use the same file.
					values.put("filename", image.substring(0, 16) + ".jpg");
					values.put("id", themeID);
					// A missing or non-numeric seq throws, and run reports Failed.
					values.put("seq", Integer.parseInt(find(seq, text)));
					// The flag is 1 when the copy pattern occurs anywhere in the block.
					values.put("copy_available", copy.matcher(text).find() ? 1 : 0);
					// The theme id is stored as two 8-hex-digit numbers taken from its first 16
					// characters.
					values.put("id_key1", Long.parseLong(themeID.substring(0, 8), 16));
					values.put("id_key2", Long.parseLong(themeID.substring(8, 16), 16));
					long[] key = toImageKey(image);
					values.put("image_id_key1", key[0]);
					values.put("image_id_key2", key[1]);
					values.put("image_id_key3", key[2]);
					values.put("image_id_key4", key[3]);
					// The half-width, lower-case columns are what searches compare against, so
					// they must go through Utilities.toHalf as the queries do.
					values.put("name_half", Utilities.toHalf(title).toLowerCase());
					values.put("fromname_half", Utilities.toHalf(fromName).toLowerCase());
					rows.add(values);
					imageIDs.add(image);
				}
				// A page with no complete theme ends the loop, which also ends a run when the
				// first page has none.
				if (count == 0) {
					break;
				}
				html = _httpMgr.doGet(getString(R.string.URL_ThemeMine, page + 1, 0, 0), false);
				// A failed later page aborts the whole read, with no database change.
				if (html == null) {
					return false;
				}
			}

			DBHelper db = DBHelper.getInstance();
			db.open();
			// The card's rows are deleted and re-inserted, so themes no longer on the site
			// disappear; labels in theme_label are kept.
			db.delete("theme", "card_id = ?", new String[] { String.valueOf(_cardID) });
			for (ContentValues values : rows) {
				db.insert("theme", null, values);
			}
			db.close();

			String dir = Utilities.GetDataDirectory(getApplicationContext());
			for (String image : imageIDs) {
				String path = dir + image.substring(0, 16) + ".jpg";
				// Only images missing from the data directory are downloaded; existing files are
				// never replaced here.
				if (!new File(path).exists()) {
					_httpMgr.downloadFile(getString(R.string.URL_ThemeImage) + image + ".jpg", path);
				}
			}
			return true;
		}
	}

	/**
	 * The progress UI is reset before the checks so it unlocks even when the result is dropped.
	 */
	private void onRefreshEnd(int cardID, RefreshResult result, String nowThemeID) {
		_prohibitRenewal = false;
		_tabManager.SetEnable(true);
		findViewById(R.id.progressBar_Refresh).setVisibility(View.INVISIBLE);
		// Results for a card that is no longer current, or for a finishing activity, are ignored.
		if (isFinishing() || cardID != _currentCard) {
			return;
		}
		switch (result) {
		case Success:
			// The mark is only updated when the page gave an id of at least 32 characters;
			// otherwise the previous key stays.
			if (nowThemeID != null && nowThemeID.length() >= 32) {
				_nowThemeImageKey = toImageKey(nowThemeID);
			}
			loadThemeList();
			// A null point clears the point label instead of showing "nullP".
			String point = ThemeMenuGetThread.GetNowPoint();
			((TextView) findViewById(R.id.textView_Point)).setText(point != null ? point + "P" : "");
			break;
		case Maintenance:
			Common.ShowMaintenanceToast();
			break;
		case TermInvalid:
			Common.ShowTermInvalidToast();
			break;
		case PasswordMissed:
			// A wrong password opens the input screen in re-input mode for the card that was
			// refreshed.
			startInputCardInfo(2, cardID);
			break;
		default:
			Toast.makeText(this, getString(R.string.message_data_get_failed), Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_menu:
			_mainMenu.toggle();
			break;
		case R.id.button_select_mode:
			// Select mode changes item clicks from opening the theme dialog to toggling selection.
			_selectMode = !_selectMode;
			_adapter.SetSelectMode(_selectMode);
			_adapter.notifyDataSetChanged();
			v.setSelected(_selectMode);
			((Button) v).setText(_selectMode ? R.string.select_mode_on : R.string.select_mode_off);
			break;
		case R.id.button_premium_theme_chance:
			new PremiumThemeChanceDialog(this, _currentCard, this).show();
			break;
		case R.id.button_written_oracle:
			new WrittenOracleDialog(this, _currentCard, this).show();
			break;
		case R.id.button_card_group:
			new CardExpiryDateManagerDialog(this).show();
			break;
		case R.id.filter_set: {
			// The dialog gets the live _filterList; onChangeFilter only passes back the search
			// type and re-filters with that list.
			FilterListDialog dialog = new FilterListDialog(this, _filterList, _searchType, false, false);
			dialog.SetChangeFilterListener(this);
			dialog.show();
			break;
		}
		case R.id.button_sort: {
			SortSetDialog dialog = new SortSetDialog(this, _sortType, _sortOrderAsc, _byType, false, false);
			dialog.SetSortSetListener(this);
			dialog.show();
			break;
		}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ThemeInfo info = _adapter.getItem(position);
		// In select mode a click toggles the item's selection flag; it does not change the theme.
		if (_selectMode) {
			info.SetSelected(!info.IsSelected());
			_adapter.notifyDataSetChanged();
		} else {
			new ThemeSetDialog(this, false, info, _httpMgr, _cardNo, _password, this, this).show();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ThemeContextMenuDialog dialog;
		ArrayList<ThemeInfo> selected = getSelectedThemes();
		// The multi-theme menu is used only in select mode with at least one selected item;
		// otherwise the long-pressed item is used alone.
		if (_selectMode && selected.size() > 0) {
			dialog = new ThemeContextMenuDialog(this, selected, _httpMgr, _currentCard);
		} else {
			dialog = new ThemeContextMenuDialog(this, _adapter.getItem(position), _httpMgr, _currentCard);
		}
		dialog.setOnThemeMenuSelect(this);
		dialog.show();
		return true;
	}

	/**
	 * Only items currently shown are checked, so selections hidden by a filter are left out.
	 */
	private ArrayList<ThemeInfo> getSelectedThemes() {
		ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();
		for (int ct = 0; ct < _adapter.getCount(); ct++) {
			if (_adapter.getItem(ct).IsSelected()) {
				list.add(_adapter.getItem(ct));
			}
		}
		return list;
	}

	@Override
	public void onMenuItemClick(int id) {
		// The menu is closed first for every item, including ones that open another screen.
		_mainMenu.close();
		switch (id) {
		case R.id.menu_refresh:
			refresh();
			break;
		case R.id.menu_random_change:
			if (_adapter.getCount() > 0) {
				// The pick is from the filtered list on screen, not the full _themeList.
				ThemeInfo info = _adapter.getItem(new Random().nextInt(_adapter.getCount()));
				new ThemeSetDialog(this, true, info, _httpMgr, _cardNo, _password, this, this).show();
			}
			break;
		case R.id.menu_random_auto_change:
			// When the service runs, it is told to stop with type "end"; otherwise the setup
			// dialog opens and onSet starts it.
			if (_randomChangeRunning) {
				Intent intent = new Intent(this, RandomChangeService.class);
				intent.putExtra("type", "end");
				startService(intent);
			} else {
				new RandomAutoChangeDialog(this, this).show();
			}
			break;
		case R.id.menu_catalog:
			startActivity(new Intent(this, ThemeCatalogActivity.class));
			break;
		case R.id.menu_available_purchase: {
			Intent intent = new Intent(this, AvailablePurchaseListActivity.class);
			intent.putExtra("currentCard", _currentCard);
			startActivityForResult(intent, REQUEST_AVAILABLE_PURCHASE);
			break;
		}
		case R.id.menu_boot_rating_check: {
			// Opens the rating-check app if it is installed, or its market page if not.
			Intent intent = getPackageManager().getLaunchIntentForPackage(RATING_CHECK_PACKAGE);
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + RATING_CHECK_PACKAGE));
			}
			startActivity(intent);
			break;
		}
		case R.id.menu_card_select: {
			// The dialog receives _prohibitRenewal while a refresh is running.
			CardSelectDialog dialog = new CardSelectDialog(this, _prohibitRenewal);
			dialog.setCardSelectListener(this);
			dialog.show();
			break;
		}
		case R.id.menu_tab_show: {
			// Flips tab visibility and keeps the bar and the menu entry in step.
			boolean visible = !_tabManager.IsTabVisible();
			_tabManager.SetTabVisible(visible);
			_tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (!visible) {
				// Hiding the tabs calls ChangeTabMain before the menu entry is updated.
				_tabManager.ChangeTabMain();
			}
			_mainMenu.RenewalTabMenu(visible);
			break;
		}
		case R.id.menu_setting: {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("currentCard", _currentCard);
			intent.putExtra("prohibitRenewal", _prohibitRenewal);
			startActivityForResult(intent, REQUEST_SETTING);
			break;
		}
		case R.id.menu_exit:
			finish();
			break;
		}
	}

	@Override
	public void onOpen() {
		// メニューが開いたらInfoBarは閉じる
		_infoBar.close(false);
	}

	@Override
	public void onActiveTabChanged(TabManager.TabInfo info) {
		renewalList();
	}

	@Override
	public void onTabInfoChanged(int count) {
		renewalList();
	}

	@Override
	public void onThemeChanged(ThemeInfo info) {
		// A null info is how the dialog reports a failed change.
		if (info == null) {
			Toast.makeText(this, getString(R.string.message_theme_change_failed), Toast.LENGTH_LONG).show();
			return;
		}
		// A copy is kept, so later changes to the theme's array do not move the mark.
		_nowThemeImageKey = info.getImageIdKey().clone();
		renewalNowTheme();
	}

	@Override
	public void onThemeRandomChanged(ThemeInfo info) {
		onThemeChanged(info);
	}

	/**
	 * Label 0 is the favorite label; the database row and the in-memory label change together, so
	 * renewalList shows the change without a reload.
	 */
	private void setFavorite(ThemeInfo info, boolean favorite) {
		DBHelper db = DBHelper.getInstance();
		db.open();
		String[] args = { String.valueOf(_currentCard), String.valueOf(info.getSEQ()) };
		// Deleting first keeps a repeated favorite from adding a second row.
		db.delete("theme_label", "card_id = ? and label_id = 0 and theme_seq = ?", args);
		if (favorite) {
			ContentValues values = new ContentValues();
			values.put("card_id", _currentCard);
			values.put("label_id", 0);
			values.put("theme_seq", info.getSEQ());
			db.insert("theme_label", null, values);
			info.SetLabel(0);
		} else {
			info.RemoveLabel(0);
		}
		db.close();
	}

	/**
	 * Deletes the cached image and downloads it again on a new thread, then redraws the grid on
	 * the UI thread.
	 */
	private void reloadImage(final ThemeInfo info) {
		final String path = Utilities.GetDataDirectory(this) + info.getBitmapFileName();
		new File(path).delete();
		// Four %08x groups rebuild the 32-character image id, the reverse of toImageKey.
		final String url = getString(R.string.URL_ThemeImage) + String.format("%08x%08x%08x%08x",
				info.getImageIdKey()[0], info.getImageIdKey()[1], info.getImageIdKey()[2], info.getImageIdKey()[3]) + ".jpg";
		new Thread(new Runnable() {
			@Override
			public void run() {
				_httpMgr.downloadFile(url, path);
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	public void onThemeMenuSelect(ThemeMenuID menuID, ThemeInfo info) {
		switch (menuID) {
		case ChangeTheme:
			new ThemeSetDialog(this, false, info, _httpMgr, _cardNo, _password, this, this).show();
			break;
		case Favorite:
		case ReleaseFavorite:
			setFavorite(info, menuID == ThemeMenuID.Favorite);
			renewalList();
			break;
		case ReloadImage:
			reloadImage(info);
			break;
		case CopyName:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("theme", info.getTitle()));
			break;
		default:
			break;
		}
	}

	@Override
	public void onThemeMenuSelectMulti(ThemeMenuID menuID) {
		// Acts on the themes selected among those currently shown.
		ArrayList<ThemeInfo> selected = getSelectedThemes();
		switch (menuID) {
		case Favorite:
		case ReleaseFavorite:
			for (ThemeInfo info : selected) {
				setFavorite(info, menuID == ThemeMenuID.Favorite);
			}
			renewalList();
			break;
		case ReloadImage:
			for (ThemeInfo info : selected) {
				reloadImage(info);
			}
			break;
		case CopyName:
			StringBuilder names = new StringBuilder();
			for (ThemeInfo info : selected) {
				names.append(info.getTitle()).append("\n");
			}
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// trim drops the last newline, so the clipboard holds one name per line.
			clipboard.setPrimaryClip(ClipData.newPlainText("theme", names.toString().trim()));
			break;
		default:
			break;
		}
	}

	@Override
	public void onSortSet(ThemeSortType sortType, boolean sortOrderAsc, boolean byType) {
		_sortType = sortType;
		_sortOrderAsc = sortOrderAsc;
		_byType = byType;
		renewalList();
	}

	@Override
	public void onChangeFilter(SearchType searchType) {
		_searchType = searchType;
		renewalList();
	}

	@Override
	public void onSet(int interval, int duration) {
		// The service receives the ids of the themes shown now, after tab and screen filters.
		ArrayList<String> themeIDs = new ArrayList<String>();
		for (int ct = 0; ct < _adapter.getCount(); ct++) {
			themeIDs.add(_adapter.getItem(ct).getThemeID());
		}
		new RandomChangeService().startResident(this, _cardNo, _password, themeIDs, interval, duration);
		// The static flag keeps the running state when the activity is rebuilt.
		_randomChangeRunning = true;
		_mainMenu.RenewalRandomAutoChangeMenu(true);
	}

	/**
	 * RandomChangeServiceが終了した
	 */
	public void finishRandomChangeService() {
		_randomChangeRunning = false;
		_mainMenu.RenewalRandomAutoChangeMenu(false);
	}

	@Override
	public void onCardSelect(CardInfo info) {
		// Card id -1 stands for the add-card entry and opens the input screen in add mode.
		if (info.getID() == -1) {
			startInputCardInfo(1, -1);
			return;
		}
		_currentCard = info.getID();
		reloadCard();
		refresh();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		boolean reInput = false;
		boolean gotTheme = false;
		// Only these two dialog types change anything here; any other dismissed dialog is ignored.
		if (dialog instanceof PremiumThemeChanceDialog) {
			reInput = ((PremiumThemeChanceDialog) dialog).isReInputCardID();
			gotTheme = ((PremiumThemeChanceDialog) dialog).isChallenged() && !((PremiumThemeChanceDialog) dialog).isInfoClear();
		} else if (dialog instanceof WrittenOracleDialog) {
			reInput = ((WrittenOracleDialog) dialog).isReInputCardID();
		}
		// Re-entering the card takes priority over refreshing when both apply.
		if (reInput) {
			startInputCardInfo(2, _currentCard);
		} else if (gotTheme) {
			refresh();
		}
	}

	/**
	 * Shows _infoMessage in a MessageDialog with the app name as its title.
	 */
	public void showInfoMessage() {
		new MessageDialog(this, getString(R.string.app_name), _infoMessage, false, false, true, null).show();
	}

	public void showVersionUpMessage() {
		new MessageDialog(this, getString(R.string.app_name), _versionUpMessage, false, true, true,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button opens this app's market page.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + getPackageName())));
						}
					}
				}).show();
	}
}
