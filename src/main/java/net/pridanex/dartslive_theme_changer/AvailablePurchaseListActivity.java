/*
 * Lists the themes that can still be bought for one card, read from the available_purchase table
 * and shown in a grid. onCreate starts an Initializer thread that prunes the table, loads its rows
 * into _themeList keyed by rowid, and then starts two workers: AvailablePurchaseRenewal scrapes
 * web pages for more buyable themes and inserts them, and ThemeImageDownload downloads the image
 * files queued in _imageFileDownloadQueue. Background threads change the UI only by posting
 * Runnables to _handler, so list and adapter edits happen on the main thread. _themeList holds
 * every row, while the adapter holds the filtered and sorted subset that the grid shows. Opening a
 * theme's purchase page starts a browser, and onActivityResult then checks whether that theme
 * became the card's current theme and removes it if it did.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog.SearchType;
import net.pridanex.dartslive_theme_changer.dialog.SortSetDialog;
import net.pridanex.dartslive_theme_changer.dialog.ThemeContextMenuDialog.ThemeMenuID;
import net.pridanex.dartslive_theme_changer.dialog.ThemeLibraryPreviewDialog;
import net.pridanex.dartslive_theme_changer.filter.FilterBase;

/**
 * Acts as the listener for the toolbar buttons and for the sort, filter and preview dialogs it
 * opens, so each dialog reports back through a method of this class.
 */
public class AvailablePurchaseListActivity extends Activity
	implements View.OnClickListener,
				SortSetDialog.SortSetListener,
				FilterListDialog.ChangeFilterListener,
				ThemeLibraryPreviewDialog.MoveThemePurchaseListener
{
	/**
	 * One helper is shared by the UI thread and every worker thread, and each user brackets its
	 * own queries with open() and close().
	 */
	private DBHelper _dbHelper;
	/**
	 * Card id read from the launching intent, and every query and insert filters or tags rows with
	 * card_id equal to it.
	 */
	private int _currentCard;
	/**
	 * Used by the renewal thread and by the thread that onActivityResult starts, for page requests
	 * to the card site.
	 */
	private httpManager _httpMgr;
	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted to it
	 * runs on the main thread.
	 */
	private Handler _handler = new Handler();

	private Thread _initializerThread;
	private Initializer _initializer;
	private AvailablePurchaseRenewal _availablePurchaseRenewal;
	private Thread _themeDownloadThread;
	private ThemeImageDownload _themeImageDownload;
	private Thread _themeImageDownloadThread;

	/**
	 * Current sort settings, defaulting to price ascending and not grouped by type, handed to
	 * every ThemeComparator and to SortSetDialog.
	 */
	private boolean _sortOrderAsc;
	private ThemeSortType _sortType;
	private boolean _byType;

	/**
	 * Stays null until the first filter change and is passed back into FilterListDialog and
	 * ChangeFilter.
	 */
	private FilterListDialog.SearchType _searchType;

	/**
	 * Maps an available_purchase rowid to its ThemeInfo and holds all rows whatever the filter;
	 * the skip-list map lets worker threads read it while the main thread adds and removes
	 * entries, and it iterates in ascending rowid order.
	 */
	private volatile ConcurrentSkipListMap<Integer, ThemeInfo> _themeList; // ThreadImageDownloader参照のため
	/**
	 * Volatile because onClick swaps in a new adapter instance that worker-posted Runnables then
	 * need to see.
	 */
	private volatile ThemeArrayAdapter _themeArrayAdapter;
	/**
	 * Active filters, passed by reference to FilterListDialog; an empty list means every theme is
	 * shown.
	 */
	private volatile ArrayList<FilterBase> _filterList;

	/**
	 * Number of background jobs currently running; the refresh spinner stays visible while it is
	 * above zero.
	 */
	private int _refRenewalCount = 0;

	/**
	 * File names of theme images still to download; every access synchronizes on the list itself
	 * because the initializer, the renewal thread, the menu handler and the download thread all
	 * touch it.
	 */
	private LinkedList<String> _imageFileDownloadQueue;

	/**
	 * Written by the renewal thread before it posts state 7, which reads it on the main thread.
	 */
	private String _cardName;

	private AdNetwork _adNetwork = null;
	/**
	 * Purchase ID of the page last opened in the browser; null once onActivityResult has started
	 * checking it.
	 */
	private String _movePurchaseID;
	/**
	 * Time in milliseconds when a purchase page was last opened; 0 makes the next opening go
	 * through the login redirect.
	 */
	private long _lastMoveTime;

	/**
	 * Only the ordinal of this constant, 0, is used as the request code.
	 */
	private enum BootIntentRequestCode {
		MovePurchasePage,
	}
	/**
	 * Persisted under "AvailablePurchaseSmallView" and chooses a cell width of 65 dp instead of
	 * 105 dp.
	 */
	private boolean _smallView = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    _movePurchaseID = "";
	    _lastMoveTime = 0;

		{
			Intent intent = getIntent();
			// The launching intent must carry extras with a "currentCard" int, since getExtras()
			// is dereferenced directly.
			_currentCard = intent.getExtras().getInt("currentCard");
		}

		Analytics.SendScreenName(this, "AvailablePurchase");
		_httpMgr = new httpManager();
		// The list, adapter and filter list are created before the Initializer thread starts,
		// because that thread and its posted Runnables use them.
		_themeList = new ConcurrentSkipListMap<Integer, ThemeInfo>();
		_themeArrayAdapter = new ThemeArrayAdapter(this, true, 0);
		_filterList = new ArrayList<FilterBase>();

	    // Must run before setContentView, which Android requires for window features.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    _sortType = ThemeSortType.Price;
	    _sortOrderAsc = true;
	    _byType = false;

		// Initializes the singleton with the application context on first use, so the helper can
		// outlive this activity.
		_dbHelper = DBHelper.getInstance();
		if (_dbHelper == null) {
			DBHelper.Initialize(this.getApplicationContext());
			_dbHelper = DBHelper.getInstance();
		}

		_imageFileDownloadQueue = new LinkedList<String>();

		// カスタムUIセットアップ
		setContentView(R.layout.theme_shop);

		GridView themeView = (GridView) findViewById(R.id.gridView_ThemeList);
		{
			themeView.setAdapter(_themeArrayAdapter);
			themeView.setOnItemClickListener(new GridViewOnClick());
			themeView.setOnItemLongClickListener(new GridViewOnLongClick());
		}

		{
			findViewById(R.id.page_begin).setOnClickListener(this);
			findViewById(R.id.page_end).setOnClickListener(this);
			findViewById(R.id.button_sort).setOnClickListener(this);
			findViewById(R.id.filter_set).setOnClickListener(this);
			findViewById(R.id.small_view).setOnClickListener(this);
		}

		// The banner view exists only when ads are enabled; onDestroy releases it only when it was
		// created.
		if (Common.IsVisibleAD()) {
			_adNetwork = new AdNetwork(this);
			FrameLayout adLayout = (FrameLayout)findViewById(R.id.linearLayout_ad);
			_adNetwork.InitializeBanner(adLayout);
		}

		// 小さい表示ボタン
		if (Dartslive_theme_changerActivity.getInstance().getSharedPref().contains("AvailablePurchaseSmallView")) {
			// The saved preference is read only when present, so a first launch keeps the default
			// large cells.
			_smallView = Dartslive_theme_changerActivity.getInstance().getSharedPref().getBoolean("AvailablePurchaseSmallView", false);
		}
		if (_smallView) {
			Analytics.SendEvent(this, "AvailablePurchase", "SmallView", "on", null);
			Button button = (Button)findViewById(R.id.small_view);
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.small_view_select));
		}

		// Loading runs off the main thread because it blocks on database work and network
		// requests.
		_initializer = new Initializer();
		_initializerThread = new Thread(_initializer);
		_initializerThread.start();
	}

	@Override
	public void onDestroy()
	{
		if (_adNetwork != null) {
			_adNetwork.destroy_AdNetwork();
		}
		// Only sets the stop flags; the workers check them between items, so a request already in
		// progress still finishes.
		if (_availablePurchaseRenewal != null) _availablePurchaseRenewal.SetExecute(false);
		if (_themeImageDownload != null) _themeImageDownload.SetExecute(false);

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// When no purchase page is pending, resetting the time forces the next onMoveThemePurchase
		// through the login redirect.
		if (_movePurchaseID == null) {
			_lastMoveTime = 0;
		}
	}

	// アクティビティ開始時に呼び出される
	@Override
	protected void onResume()
	{
		super.onResume();

		GridView themeView = (GridView) findViewById(R.id.gridView_ThemeList);
		if (themeView != null) {
			float scale = getResources().getDisplayMetrics().density;
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			if (_smallView) {
				// Column count is the screen width divided by the cell width in pixels; for a
				// 1080-pixel screen at density 3 that is 1080 / 195 = 5 columns small, or 1080 /
				// 315 = 3 columns large.
				themeView.setNumColumns((int)(disp.getWidth() / (65f * scale)));
			} else {
				themeView.setNumColumns((int)(disp.getWidth() / (105f * scale)));
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Activityが表示から見えなくなった場合
		// （新しいActivityへ移行、ホームキー、ロックなど）
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles only the return from the purchase page opened by onMoveThemePurchase.
		if (requestCode == BootIntentRequestCode.MovePurchasePage.ordinal()) {
			if (_movePurchaseID != null) {
				// Copied to a local so the thread keeps the ID after the field is set to null
				// below.
				String movePurchaseID = _movePurchaseID;
				// サイトへの問い合わせは別スレッドで行い、画面の更新はHandler経由で行う
				new Thread(new Runnable() { public void run() {
				_dbHelper.open();
				// Finds the row of the theme whose purchase page was opened, together with its two
				// image key halves.
				Cursor cursor_purchaseTheme = _dbHelper.query("available_purchase",
						new String[] { "rowid", "image_id_key1", "image_id_key2" },
						"card_id = ? and purchase_id = ?", new String[] { String.valueOf(_currentCard), movePurchaseID }, null, null, null, null);

				if (cursor_purchaseTheme.moveToFirst()) {
					long rowID = cursor_purchaseTheme.getLong(0);

					// テーマを調べる
					String themeMineURL = getString(R.string.URL_ThemeMine, 1, 0, 0);
					String result = _httpMgr.doGet(themeMineURL, false);

					if (result != null) {
						// Group 1 of this pattern yields the image ID of the card's current theme.
						Pattern nowThemePattern = Pattern.compile(getResources().getString(R.string.Pattern_NowThemeID), Pattern.MULTILINE);
						Matcher nowThemeMatcher = nowThemePattern.matcher(result);
						if (nowThemeMatcher.find()) {
							String imageID = nowThemeMatcher.group(1);
							long[] imageIdKey = new long[2];
							// The first 16 hex digits become two longs of eight digits each, the
							// same split used for image_id_key1 and image_id_key2; for example
							// "0000000a000000ff" gives 10 and 255.
							imageIdKey[0] = Long.parseLong(imageID.substring(0, 8), 16);
							imageIdKey[1] = Long.parseLong(imageID.substring(8, 16), 16);

							// A match means the browsed theme is now the card's current theme,
							// which is taken as a completed purchase.
							if (cursor_purchaseTheme.getLong(1) == imageIdKey[0] && cursor_purchaseTheme.getLong(2) == imageIdKey[1]) {
								// 購入成功

								Analytics.SendEvent(AvailablePurchaseListActivity.this, "AvailablePurchase", "Purchased", "", null);

								// The database row is deleted on this thread, while the in-memory
								// list and adapter are updated in a post on the main thread.
								_dbHelper.delete("available_purchase",
										"card_id = ? and purchase_id = ?", new String[] { String.valueOf(_currentCard), movePurchaseID });
								_handler.post(new Runnable() { public void run() {
								ThemeInfo info = _themeList.get((int)rowID);
								_themeList.remove((int)rowID);
								_themeArrayAdapter.remove(info);
								_themeArrayAdapter.notifyDataSetChanged();
								}});

								// 残りコイン数を調べる
								{
									// The theme shop page is fetched again only to refresh the two
									// coin counters.
									result = _httpMgr.doGet(getResources().getString(R.string.URL_ThemeBuy), false);

									// Counters stay empty strings when the page fails or a pattern
									// does not match, so the views show "" and "()".
									String availableCoins = "";
									String coinsThisMonth = "";
									{
										Pattern availableCoins_Pattern;
										Pattern coinsThisMonth_Pattern;
										{
											availableCoins_Pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailableCoins), Pattern.MULTILINE);
											coinsThisMonth_Pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailableCoinsThisMonth), Pattern.MULTILINE);
										}
										if (result != null) {
											{
												Matcher availableCoins_Matcher = availableCoins_Pattern.matcher(result);
												if (availableCoins_Matcher.find()) {
													// 残コイン数
													availableCoins = availableCoins_Matcher.group(1);
												}
											}
											{
												Matcher coinsThisMonth_Matcher = coinsThisMonth_Pattern.matcher(result);
												if (coinsThisMonth_Matcher.find()) {
													// 今月の残コイン数
													coinsThisMonth = coinsThisMonth_Matcher.group(1);
												}
											}
										}
									}

									// Final copies let the anonymous Runnable capture the parsed
									// values.
									String coins = availableCoins;
									String coinsMonth = coinsThisMonth;
									_handler.post(new Runnable() { public void run() {
									((TextView)findViewById(R.id.textView_AvailableCoins)).setText(String.format("%s", coins));
									((TextView)findViewById(R.id.textView_CoinsThisMonth)).setText(String.format("(%s)", coinsMonth));

									// Refreshes the counts after the removal posted earlier, which
									// runs first because posts run in order.
									renewalThemeNum();
									}});
								}
							}
						}
					}
				}
				cursor_purchaseTheme.close();
				_dbHelper.close();
				}}).start();

				// Cleared right away on the main thread, so the worker thread above relies only on
				// its local copy.
				_movePurchaseID = null;
			}
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.small_view:		// 小さく見えるボタン
			// Toggles between the two cell sizes and updates the button background to match.
			_smallView = !_smallView;
			if (_smallView) {
				Analytics.SendEvent(this, "Application", "SmallView", "on", null);
				Button button = (Button)v;
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.small_view_select));
			} else {
				Analytics.SendEvent(this, "Application", "SmallView", "off", null);
				Button button = (Button)v;
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.small_view));
			}

			{
				SharedPreferences.Editor editor = Dartslive_theme_changerActivity.getInstance().getSharedPref().edit();
				editor.putBoolean("AvailablePurchaseSmallView", _smallView);
				// commit() writes the preference synchronously before the layout is rebuilt.
				editor.commit();
			}

			// IconBitmapを一度解放して再ローディングさせる
			for (ThemeInfo info : _themeList.values()) {
				// Each ThemeInfo is told the new size so its icon bitmap is released and reloaded
				// at that size.
				info.setSmallView(_smallView);
			}

			{
				GridView themeView = (GridView) findViewById(R.id.gridView_ThemeList);
				if (themeView != null) {
					float scale = getResources().getDisplayMetrics().density;
					WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
					Display disp = wm.getDefaultDisplay();
					if (_smallView) {
						themeView.setNumColumns((int)(disp.getWidth() / (65f * scale)));
					} else {
						themeView.setNumColumns((int)(disp.getWidth() / (105f * scale)));
					}

					// 改めて画像を識別させる
					ThemeArrayAdapter themeArrayAdapterTmp = new ThemeArrayAdapter(AvailablePurchaseListActivity.this, true, 0);
					for (int index = 0; index < _themeArrayAdapter.getCount(); index++) {
						themeArrayAdapterTmp.add(_themeArrayAdapter.getItem(index));
					}
					_themeArrayAdapter = themeArrayAdapterTmp;
					themeView.setAdapter(_themeArrayAdapter);
				}
			}
			break;
		case R.id.page_begin:		// 先頭へ
			((GridView) findViewById(R.id.gridView_ThemeList)).setSelection(0);
			break;
		case R.id.page_end:			// 最後へ
			((GridView) findViewById(R.id.gridView_ThemeList)).setSelection(_themeArrayAdapter.getCount());
			break;
		case R.id.button_sort:		// ソートボタン
			{
				SortSetDialog dialog = new SortSetDialog(this, _sortType, _sortOrderAsc, _byType, false, true);
				dialog.SetSortSetListener(this);
				dialog.show();
			}
			break;
		case R.id.filter_set:		// フィルタ設定ボタン
			{
				// The dialog receives the live _filterList and reports back through
				// onChangeFilter.
				FilterListDialog filterDialog = new FilterListDialog(this, _filterList, _searchType, true, false);
				filterDialog.SetChangeFilterListener(this);
				filterDialog.show();
			}
			break;
		}
	}

	// ソートを変更したイベント
	public void onSortSet(ThemeSortType sortType, boolean sortOrderAsc, boolean byType)
	{
		_sortType = sortType;
		_sortOrderAsc = sortOrderAsc;
		_byType = byType;

		// Only the adapter is re-sorted; _themeList keeps its rowid order.
		_themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, _byType));
		_themeArrayAdapter.notifyDataSetChanged();
	}

	// フィルターを変更したイベント
	public void onChangeFilter(SearchType searchType)
	{
		ChangeFilter(searchType);
	}

	public void ChangeFilter(SearchType searchType)
	{
		// Used as a set of matching IDs taken from the first column of the query result.
		TreeMap<Integer, Integer> hitID = new TreeMap<Integer, Integer>();
		if (_filterList.size() > 0) {
			StringBuilder sql = new StringBuilder();
			for (FilterBase filter : _filterList) {
				// Each filter's SQL fragment is joined with the chosen operator; with filters f1
				// and f2 under AND the query becomes "select * from available_purchase as A where
				// (f1 AND f2)".
				if (sql.length() > 0) {
					if (searchType == SearchType.AND)
						sql.append(" AND ");
					else
						sql.append(" OR ");
				}

				sql.append(filter.getSQL());
			}
			sql.insert(0, "select * from available_purchase as A where (");
			sql.append(")");

			// The query runs only when there is at least one filter, so an empty list never builds
			// an empty where clause.
			_dbHelper.open();
			Cursor c = _dbHelper.rawQuery(sql.toString(), null);
			for (boolean isExists = c.moveToFirst(); isExists; isExists = c.moveToNext())
			{
				int id = c.getInt(0);
				hitID.put(id, id);
			}
			c.close();
			_dbHelper.close();
		}

		// The adapter is rebuilt from _themeList every time, so themes hidden by an earlier filter
		// come back.
		_searchType = searchType;
		_themeArrayAdapter.clear();
		for (ThemeInfo info : _themeList.values()) {
			// A theme is kept when there are no filters or when its getSEQ() value was returned by
			// the query.
			if (!(_filterList.size() == 0 || hitID.containsKey(info.getSEQ()))) continue;

			_themeArrayAdapter.add(info);
		}

		// Re-sorts with the current settings because the rebuild adds items in rowid order.
		_themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, _byType));
		_themeArrayAdapter.notifyDataSetChanged();
		renewalThemeNum();
	}

	// テーマ数を設定
	private void renewalThemeNum()
	{
		TextView textView = (TextView)findViewById(R.id.textView_num);
		TextView textView_filterNum = (TextView)findViewById(R.id.textView_filterNum);
		textView.setVisibility(View.VISIBLE);
		// The filtered count is shown only while filters are active; with 12 of 40 themes
		// matching, the views read "12 / " and "40".
		if (_filterList.size() == 0) {
			textView_filterNum.setVisibility(View.GONE);
		} else {
			textView_filterNum.setVisibility(View.VISIBLE);
			textView_filterNum.setText(String.format("%d / ", _themeArrayAdapter.getCount()));
		}
		textView.setTextColor(getResources().getColor(R.color.White));
		textView.setText(String.format("%d", _themeList.size()));
	}

	// 再読み込み時のUI設定(開始)
	private void renewalStart()
	{
		// Calls nest, so the spinner stays visible until every job has called renewalEnd; with two
		// jobs running, the first end leaves the count at 1 and the second hides it.
		_refRenewalCount++;
		findViewById(R.id.progressBar_Refresh).setVisibility(View.VISIBLE);
	}

	// 再読み込み時のUI設定(終了)
	private void renewalEnd()
	{
		_refRenewalCount--;
		if (_refRenewalCount == 0) {
			findViewById(R.id.progressBar_Refresh).setVisibility(View.INVISIBLE);
		}
	}

	// プログレスを表示する
	private void showProgress()
	{
		// Covers the list while the initializer loads the stored rows.
		findViewById(R.id.FrameLayout_Progress).setVisibility(View.VISIBLE);
	}

	// プログレスを非表示にする
	private void hideProgress()
	{
		findViewById(R.id.FrameLayout_Progress).setVisibility(View.GONE);
	}

	/**
	 * Runs once per activity on its own thread: it loads the stored rows, starts the two workers,
	 * then asks the theme server for the type and price of each loaded theme.
	 */
	private class Initializer implements Runnable
	{
		private httpManager _httpThemeServer;

		Initializer() {}

		public void run()
		{
			// The first ten characters of the auth info are split into two five-character
			// arguments for the authenticator, so the string must have at least ten characters.
			String id_pass = Dartslive_theme_changerActivity.getInstance().getAuthInfo();
			_httpThemeServer = new httpManager();
			_httpThemeServer.setTimeout(1000);
			_httpThemeServer.setAuthenticator("theme-server.example",
					80,
					id_pass.substring(0, 5),
					id_pass.substring(5, 10));


			ArrayList<String> sendKeys = new ArrayList<String>();
			// Posts are queued in order, so the progress overlay appears before the list fill and
			// disappears only after it.
			_handler.post(new HandlerPostRunnable(InitializerHandlerPostCode.InitializerStart));

			_dbHelper.open();

			// 「テーマ一覧」に存在しているならば、購入リストから削除する
			_dbHelper.execSQL("delete from available_purchase where (" +
					" available_purchase.card_id = ? and exists" +
					" (select 1 from theme where " +
					" available_purchase.card_id = theme.card_id and" +
					" available_purchase.image_id_key1 = theme.image_id_key1 and" +
					" available_purchase.image_id_key2 = theme.image_id_key2) );",
					new String[] { String.valueOf(_currentCard) });

			// The query is ordered by price, then name, then type; _themeList itself still
			// iterates by rowid.
			Cursor c = _dbHelper.query("available_purchase",
					new String[] { "rowid", "_id", "name", "type", "image_id_key1", "image_id_key2", "image_file", "purchase_id", "price" }, "card_id = ?",
					new String[] { String.valueOf(_currentCard) }, null, null, "price asc, name asc, type asc");

			{
				String result;
				// The sale-end list has one image ID per line, and each matching row is deleted
				// with no card_id condition, so rows of every card are removed.
				result = _httpThemeServer.doGet(getResources().getString(R.string.URL_GetThemeSaleEnd), false);
				if (result != null) {
					String[] saleEndThemeList = result.split("\n");
					for (String imageID : saleEndThemeList) {
						long[] imageIdKey = new long[2];
						imageIdKey[0] = Long.parseLong(imageID.substring(0, 8), 16);
						imageIdKey[1] = Long.parseLong(imageID.substring(8, 16), 16);

						// 販売終了テーマのため、リストから削除する
						_dbHelper.delete("available_purchase",
								"image_id_key1 = ? and image_id_key2 = ?",
								new String[] { String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) });
					}
				}
			}

			String imageFileDirectory = Utilities.GetDataDirectory(AvailablePurchaseListActivity.this);
			for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
				// Columns follow the query order: _id, name, image_file, type, the two key halves,
				// purchase_id and price.
				ThemeInfo info = new ThemeInfo(c.getInt(1), c.getString(2), c.getString(6), ThemeType.valueOf(c.getInt(3)),
						c.getLong(4), c.getLong(5), c.getString(7), c.getInt(8), false, _smallView);
				int rowid = c.getInt(0);
				_themeList.put(rowid, info);

				String imageFile = c.getString(6);
				// The first 16 characters of the image file name, with a newline after each,
				// become the keys for the type inquiry below.
				if (imageFile != null && imageFile.length() > 0) sendKeys.add(String.format("%s\n", imageFile.substring(0, 16)));

				{
					// 画像ダウンロード待ちリストに追加
					String imageFilePath = imageFileDirectory + c.getString(6);
					File file = new File(imageFilePath);
					// Only images without a local file are queued for download.
					if (file.exists() == false) {
						synchronized (_imageFileDownloadQueue) {
							_imageFileDownloadQueue.add(c.getString(6));
						}
					}
				}
			}
			c.close();
			_dbHelper.close();

			// Adds all loaded themes to the adapter on the main thread once the cursor loop has
			// finished.
			_handler.post(new HandlerPostRunnable(InitializerHandlerPostCode.InitializerThemeAdd));
			{
				// The workers start only after the stored rows are in _themeList, since the
				// renewal thread updates entries by rowid and the download thread drains the queue
				// filled above.
				_availablePurchaseRenewal = new AvailablePurchaseRenewal();
				_themeDownloadThread = new Thread(_availablePurchaseRenewal);
				_themeDownloadThread.start();

				_themeImageDownload = new ThemeImageDownload();
				_themeImageDownloadThread = new Thread(_themeImageDownload);
				_themeImageDownloadThread.start();
			}
			_handler.post(new HandlerPostRunnable(InitializerHandlerPostCode.InitializerEnd));

			{
				// テーマ種類問合せ
				StringBuilder sendKeysString = new StringBuilder();
				int sendCount = 0;
				for (String key : sendKeys) {
					sendKeysString.append(key);
					sendCount++;

					// A batch is sent once it holds more than 20 keys, so 50 keys go out as 21, 21
					// and 8.
					if (sendCount > 20) {
						inquiryType(sendKeysString);
						sendKeysString.setLength(0);
						sendCount = 0;
					}
				}
				// Sends the remaining keys that did not fill a whole batch.
				if (sendCount > 0) {
					inquiryType(sendKeysString);
					sendKeysString.setLength(0);
				}
			}
		}

		// テーマ種類問合せ
		private void inquiryType(StringBuilder sendKeys)
		{
			try {
				// The newline-separated keys are URL-encoded as one form value next to the app
				// version code.
				String encodeSendKeys = URLEncoder.encode(sendKeys.toString(), "UTF-8");

				String post = String.format("v=%d&image_id=%s", Utilities.getVersionCode(AvailablePurchaseListActivity.this), encodeSendKeys);
				String result = _httpThemeServer.doPost(getResources().getString(R.string.URL_InquiryThemeTypeAPI), post, false);
				// Each reply line is expected to be image ID, type and coin separated by tabs;
				// lines with any other field count are skipped.
				String[] themeList = result.split("\n");
				for (String theme : themeList)
				{
					String[] detail = theme.split("\t");
					if (detail.length == 3) {
						String imageID = detail[0];
						String type = detail[1];
						String coin = detail[2];
						long[] imageIdKey = new long[2];
						imageIdKey[0] = Long.parseLong(imageID.substring(0, 8), 16);
						imageIdKey[1] = Long.parseLong(imageID.substring(8, 16), 16);

						Cursor cursor_purchaseTheme = _dbHelper.query("available_purchase",
								new String[] { "rowid" }, "card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
								new String[] { String.valueOf(_currentCard), String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) }, null, null, null, null);
						if (cursor_purchaseTheme.moveToFirst())
						{
							long rowID = cursor_purchaseTheme.getLong(0);

							// The row found by image keys gives the rowid used as the _themeList
							// key.
							ThemeInfo themeInfo = _themeList.get((int)rowID);
							boolean isUpdate = false;
							ContentValues values = new ContentValues();
							values.clear();
							// A type of "0" leaves the type unchanged and a coin value of "-1"
							// leaves the price unchanged; the row is updated only when at least
							// one of them changed.
							if (type.equals("0") == false) {
								themeInfo.setType(ThemeType.valueOf(Integer.valueOf(type)));
								values.put("type", type);
								isUpdate = true;
							}
							if (coin.equals("-1") == false) {
								themeInfo.setPrice(Integer.valueOf(coin));
								values.put("price", coin);
								isUpdate = true;
							}
							if (isUpdate) {
								// テーマ種類更新
								_dbHelper.update("available_purchase", values, "card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
									new String[] { String.valueOf(_currentCard), String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) });
							}
						}
						cursor_purchaseTheme.close();
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Carries one step of the initializer to the main thread, chosen by the code given at
		 * construction.
		 */
		private class HandlerPostRunnable implements Runnable
		{
			private InitializerHandlerPostCode _code;

			HandlerPostRunnable(InitializerHandlerPostCode code)
			{
				_code = code;
			}

			public void run()
			{
				switch (_code)
				{
				case InitializerStart:
					showProgress();
					break;
				case InitializerThemeAdd:
					{
						// Fills the adapter in rowid order and then sorts it with the current
						// settings.
						for (ThemeInfo info : _themeList.values()) {
							_themeArrayAdapter.add(info);
						}
						_themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, _byType));
						_themeArrayAdapter.notifyDataSetChanged();
					}
					break;
				case InitializerEnd:
					// Runs after the workers have started, so it also refreshes any cells changed
					// since the fill.
					_themeArrayAdapter.notifyDataSetChanged();
					renewalThemeNum();
					hideProgress();
					break;
				}
			}
		};
	}

	private enum InitializerHandlerPostCode
	{
		InitializerStart,
		InitializerThemeAdd,
		InitializerRenewal,
		InitializerEnd,
	}

	/**
	 * Scrapes the card's web pages for themes the card can buy and records each new find in the
	 * database, in _themeList and on the grid; finds are also reported to the theme server in
	 * batches.
	 */
	private class AvailablePurchaseRenewal implements Runnable
	{
		/**
		 * Three parallel newline-joined lists, holding title, image ID and coin for each reported
		 * theme, with _serverSendCount giving how many entries they hold.
		 */
		StringBuilder _serverSendTitle = new StringBuilder();
		StringBuilder _serverSendImageID = new StringBuilder();
		StringBuilder _serverSendCoin = new StringBuilder();
		int _serverSendCount = 0;

		/**
		 * Cleared from the main thread by onDestroy and onKeyDown; the parse loops check it before
		 * each block.
		 */
		private volatile boolean _execute = true;

		public void SetExecute(boolean v) {
			_execute = v;
		}

		public AvailablePurchaseRenewal() {}

		public void run()
		{
			// Raises the running-job count; the finally block below posts the matching decrement
			// even on an early return or exception.
			_handler.post(new PurchaseListRenewal_HandlerPostRunnable(0));
			_dbHelper.open();
			try {
				ContentValues values = new ContentValues();
				if (!_execute) return;

				// Reads the card number and password, which form the card top page URL, and the
				// card name shown in the header.
				Cursor c = _dbHelper.query("card_data", new String[] { "_id", "card_no", "password", "card_name" }, "_id = ?",
						new String[] { String.valueOf(_currentCard) }, null, null, null, null);
				String cardNo = "";
				String password = "";
				_cardName = "";
				if (c.moveToFirst()) {
					cardNo = c.getString(1);
					password = c.getString(2);
					_cardName = c.getString(3);
				}
				c.close();

				_dbHelper.close();

				_handler.post(new PurchaseListRenewal_HandlerPostRunnable(7));

				String cardTopPage = String.format("http://card.dartslive.com/t/top.jsp?i=%s&n=%s",
						cardNo,
						password);
				// The other pages are fetched only when the top page returned content.
				String result = _httpMgr.doGet(cardTopPage, true);

				if (result != null) {
					// Sources run in this order: the theme shop page, opponents, then both
					// location searches, and all of them add finds through addPurchaseID.
					ParseThemeBuyPage();
					ParseOpponent();
					ParseImadoko();
					ParseImadokoGroup();

					// Sends the last partial batch that addPurchaseID did not flush.
					if (_serverSendCount > 0) {
						new Thread(new ThemePurchaseInfoSendRunnable(_serverSendTitle.toString(), _serverSendImageID.toString(), _serverSendCoin.toString())).start();
						_serverSendCount = 0;
						_serverSendTitle.setLength(0);
						_serverSendImageID.setLength(0);
						_serverSendCoin.setLength(0);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// DBを閉じる
				_dbHelper.close();
				// Matches the state 0 post at the start of run so the spinner count returns to its
				// earlier value.
				_handler.post(new PurchaseListRenewal_HandlerPostRunnable(1));
			}
		}

		// 購入するテーマ一覧からテーマを読み込む
		private void ParseThemeBuyPage()
		{
			// Reads the shop page's coin counters and then every theme block in its two listing
			// sections.
			String result = _httpMgr.doGet(getResources().getString(R.string.URL_ThemeBuy), false);

			String purchaseID = "";
			String name = "";
			String imageID = "";
			int price = 0;
			{
				Pattern availableCoins_Pattern;
				Pattern coinsThisMonth_Pattern;
				Pattern purchaseID_pattern;
				Pattern purchaseName_pattern;
				Pattern imageID_pattern;
				Pattern price_pattern;

				availableCoins_Pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailableCoins), Pattern.MULTILINE);
				coinsThisMonth_Pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailableCoinsThisMonth), Pattern.MULTILINE);
				purchaseID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_id), Pattern.MULTILINE);
				purchaseName_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_name), Pattern.MULTILINE);
				imageID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_image_id), Pattern.MULTILINE);
				price_pattern = Pattern.compile(getResources().getString(R.string.Pattern_Price), Pattern.MULTILINE);

				String availableCoins = "";
				String coinsThisMonth = "";
				{
					Matcher availableCoins_Matcher = availableCoins_Pattern.matcher(result);
					if (availableCoins_Matcher.find()) {
						// 残コイン数
						availableCoins = availableCoins_Matcher.group(1);
					}
				}
				{
					Matcher coinsThisMonth_Matcher = coinsThisMonth_Pattern.matcher(result);
					if (coinsThisMonth_Matcher.find()) {
						// 今月の残コイン数
						coinsThisMonth = coinsThisMonth_Matcher.group(1);
					}
				}
				// Coin counters are shown as soon as they are parsed, before the theme blocks are
				// processed.
				_handler.post(new PurchaseListRenewal_HandlerPostRunnable(availableCoins, coinsThisMonth));

					Pattern premiumMemberPattern;
					premiumMemberPattern = Pattern.compile(getResources().getString(R.string.Pattern_PremiumMemberDiscount), Pattern.MULTILINE);
					// Whether the page shows the discount marker decides the price adjustment
					// below.
					boolean premiumMember = premiumMemberPattern.matcher(result).find();
				{

					{
						Pattern upperPattern;
						upperPattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_theme_buy_upper), Pattern.DOTALL);

						Matcher upperMatcher = upperPattern.matcher(result);
						int startIndex = 0;
						// find(startIndex) restarts the search after the previous block, so blocks
						// are visited once in page order.
						while (upperMatcher.find(startIndex)) {
							try {
								if (!_execute) return;

								purchaseID = "";
								name = "";
								imageID = "";
								price = 0;

								String themeBlock = upperMatcher.group();
								// startIndex is advanced before any continue, so a block without a
								// purchase ID cannot be matched again.
								startIndex = upperMatcher.end();

								{
									Matcher purchaseID_Matcher = purchaseID_pattern.matcher(themeBlock);
									if (purchaseID_Matcher.find()) {
										purchaseID = purchaseID_Matcher.group(1);
									} else {
										continue;
									}
								}
								{
									Matcher purchaseName_Matcher = purchaseName_pattern.matcher(themeBlock);
									if (purchaseName_Matcher.find()) {
										name = purchaseName_Matcher.group(1);
									}
								}
								{
									Matcher imageID_Matcher = imageID_pattern.matcher(themeBlock);
									if (imageID_Matcher.find()) {
										imageID = imageID_Matcher.group(1);
									}
								}
								{
									Matcher price_Matcher = price_pattern.matcher(themeBlock);
									if (price_Matcher.find()) {
										price = Integer.valueOf(price_Matcher.group(1));
										if (premiumMember) {
											// With the discount marker present the shown price is
											// divided by 0.8 and truncated; 80 becomes 100 and 75
											// becomes 93.
											price = (int)(price / 0.8d);
										}
									}
								}

								addPurchaseID(purchaseID, name, imageID, price);
							} catch (Exception e) {
							}
						}
					}
				}

				{
					Pattern listPattern;
					// The second section uses the same fields and the same price adjustment as the
					// first.
					listPattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_theme_buy_list), Pattern.DOTALL);

					Matcher listMatcher = listPattern.matcher(result);
					int startIndex = 0;
					while (listMatcher.find(startIndex)) {
						try {
							if (!_execute) return;

							purchaseID = "";
							name = "";
							imageID = "";
							price = 0;

							String themeBlock = listMatcher.group();
							startIndex = listMatcher.end();

							{
								Matcher purchaseID_Matcher = purchaseID_pattern.matcher(themeBlock);
								if (purchaseID_Matcher.find()) {
									purchaseID = purchaseID_Matcher.group(1);
								} else {
									continue;
								}
							}
							{
								Matcher purchaseName_Matcher = purchaseName_pattern.matcher(themeBlock);
								if (purchaseName_Matcher.find()) {
									name = purchaseName_Matcher.group(1);
								}
							}
							{
								Matcher imageID_Matcher = imageID_pattern.matcher(themeBlock);
								if (imageID_Matcher.find()) {
									imageID = imageID_Matcher.group(1);
								}
							}
							{
								Matcher price_Matcher = price_pattern.matcher(themeBlock);
								if (price_Matcher.find()) {
									price = Integer.valueOf(price_Matcher.group(1));
									if (premiumMember) {
										price = (int)(price / 0.8d);
									}
								}
							}

							addPurchaseID(purchaseID, name, imageID, price);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// 対戦相手欄からテーマ一覧を検索しSEQを取得する
		private void ParseOpponent() {
			// Visits each opponent block on the page and collects the current and favourite themes
			// of that user.
			String result = _httpMgr.doGet(getResources().getString(R.string.URL_Opponent), false);
			Pattern userData_pattern = Pattern.compile(getResources().getString(R.string.Pattern_OpponentUserData), Pattern.DOTALL);
			Pattern userID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_OpponentUserID), Pattern.MULTILINE);

			Matcher userDataMatcher = userData_pattern.matcher(result);
			int startIndex = 0;
			while (userDataMatcher.find(startIndex)) {
				if (!_execute) return;

				String userDataBlock = userDataMatcher.group();
				startIndex = userDataMatcher.end();

				Matcher userID_Matcher = userID_pattern.matcher(userDataBlock);
				if (userID_Matcher.find()) {
					String userID = userID_Matcher.group(1);

					ParseOpponentNowTheme(userID);
					ParseOpponentFavoriteTheme(userID);
				}
			}
		}

		// 対戦相手の現在テーマを読み込む
		private void ParseOpponentNowTheme(String userID)
		{
			// The user ID is appended to the profile URL.
			String url = new StringBuilder(getResources().getString(R.string.URL_OpponentProfile)).append(userID).toString();
			String result = _httpMgr.doGet(url, false);
			String purchaseID = "";
			String name = "";
			String imageID = "";
			{
				Pattern purchaseID_pattern;
				Pattern opponentThemeName_pattern;
				Pattern imageID_pattern;

				purchaseID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_id),
						Pattern.MULTILINE);
				opponentThemeName_pattern = Pattern.compile(getResources().getString(R.string.Pattern_OpponentThemeName),
						Pattern.MULTILINE);
				imageID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_image_id),
						Pattern.MULTILINE);

				Pattern opponentThemeData_pattern;
				opponentThemeData_pattern = Pattern.compile(getResources().getString(R.string.Pattern_OpponentThemeData),
						Pattern.DOTALL);

				Matcher opponentThemeData_Matcher = opponentThemeData_pattern.matcher(result);
				// Only the first theme block on the profile is used.
				if (opponentThemeData_Matcher.find(0)) {
					if (!_execute) return;

					String themeDataBlock = opponentThemeData_Matcher.group();

					purchaseID = "";
					name = "";
					imageID = "";

					{
						Matcher purchaseID_Matcher = purchaseID_pattern.matcher(themeDataBlock);
						if (purchaseID_Matcher.find()) {
							purchaseID = purchaseID_Matcher.group(1);
						}
					}
					{
						Matcher opponentThemeName_Matcher = opponentThemeName_pattern.matcher(themeDataBlock);
						if (opponentThemeName_Matcher.find()) {
							name = opponentThemeName_Matcher.group(1);
						}
					}
					{
						Matcher imageID_Matcher = imageID_pattern.matcher(themeDataBlock);
						if (imageID_Matcher.find()) {
							imageID = imageID_Matcher.group(1);
						}
					}

					// The page gives no price, so -1 keeps the stored price of an existing row; a
					// new row is inserted with price -1.
					addPurchaseID(purchaseID, name, imageID, -1);
				}
			}
		}

		// 対戦相手のお気に入りテーマを読み込む
		private void ParseOpponentFavoriteTheme(String userID)
		{
			// Reads the user's favourite themes from the same listing layout as the shop page.
			String url = new StringBuilder(getResources().getString(R.string.URL_OpponentFavorite)).append(userID).toString();
			String result = _httpMgr.doGet(url, false);
			String purchaseID = "";
			String name = "";
			String imageID = "";
			int price = 0;
			{
				Pattern purchaseID_pattern;
				Pattern purchaseName_pattern;
				Pattern imageID_pattern;
				Pattern price_pattern;

				purchaseID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_id), Pattern.MULTILINE);
				purchaseName_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_name), Pattern.MULTILINE);
				imageID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_image_id), Pattern.MULTILINE);
				price_pattern = Pattern.compile(getResources().getString(R.string.Pattern_Price), Pattern.MULTILINE);

				Pattern listPattern;
				listPattern = Pattern.compile(getResources().getString(R.string.Pattern_AvailablePurchase_theme_buy_list), Pattern.DOTALL);

				Matcher listMatcher = listPattern.matcher(result);
				int startIndex = 0;
				while (listMatcher.find(startIndex)) {
					if (!_execute) return;

					purchaseID = "";
					name = "";
					imageID = "";
					price = 0;

					String themeBlock = listMatcher.group();
					startIndex = listMatcher.end();

					{
						Matcher purchaseID_Matcher = purchaseID_pattern.matcher(themeBlock);
						if (purchaseID_Matcher.find()) {
							purchaseID = purchaseID_Matcher.group(1);
						} else {
							continue;
						}
					}
					{
						Matcher purchaseName_Matcher = purchaseName_pattern.matcher(themeBlock);
						if (purchaseName_Matcher.find()) {
							name = purchaseName_Matcher.group(1);
						}
					}
					{
						Matcher imageID_Matcher = imageID_pattern.matcher(themeBlock);
						if (imageID_Matcher.find()) {
							imageID = imageID_Matcher.group(1);
						}
					}
					{
						Matcher price_Matcher = price_pattern.matcher(themeBlock);
						if (price_Matcher.find()) {
							// Unlike the shop page, favourite prices get no discount adjustment.
							price = Integer.valueOf(price_Matcher.group(1));
						}
					}

					addPurchaseID(purchaseID, name, imageID, price);
				}
			}
		}

		// イマドコロボを検索しSEQを取得する
		private void ParseImadoko() {
			// Requests pages 0, 1, 2 and so on, appending the page number to the URL, and stops at
			// the first page with no player block.
			String url;
			int count = 0;
			int startIndex = 0;
			boolean exists;

			while (true) {
				url = new StringBuilder(getResources().getString(R.string.URL_Imadoko)).append(count).toString();
				String result = _httpMgr.doGet(url, false);

				exists = false;
				Pattern playerList_pattern = Pattern.compile(getResources().getString(R.string.Pattern_Imadoko_Playerlist), Pattern.DOTALL);
				Pattern userID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_Imadoko_UserID), Pattern.MULTILINE);

				Matcher playerListMatcher =  playerList_pattern.matcher(result);
				startIndex = 0;
				while (playerListMatcher.find(startIndex)) {
					if (!_execute) return;

					exists = true;
					String userDataBlock = playerListMatcher.group();
					startIndex = playerListMatcher.end();

					Matcher userID_Matcher = userID_pattern.matcher(userDataBlock);
					if (userID_Matcher.find()) {
						String userID = userID_Matcher.group(1);
						ParseOpponentNowTheme(userID);
						ParseOpponentFavoriteTheme(userID);
					}
				}

				// An empty page ends the paging; otherwise the next page number is requested.
				if (!exists) {
					// 結果がないので終了
					break;
				}

				count++;
			}
		}

		// イマドコロボ（グループ検索）を検索しSEQを取得する
		private void ParseImadokoGroup() {
			// Same paging and per-player work as ParseImadoko, against the group search URL.
			String url;
			int count = 0;
			int startIndex = 0;
			boolean exists;

			while (true) {
				url = new StringBuilder(getResources().getString(R.string.URL_ImadokoGroup)).append(count).toString();
				String result = _httpMgr.doGet(url, false);

				exists = false;
				Pattern playerList_pattern = Pattern.compile(getResources().getString(R.string.Pattern_Imadoko_Playerlist), Pattern.DOTALL);
				Pattern userID_pattern = Pattern.compile(getResources().getString(R.string.Pattern_Imadoko_UserID), Pattern.MULTILINE);

				Matcher playerListMatcher =  playerList_pattern.matcher(result);
				startIndex = 0;
				while (playerListMatcher.find(startIndex)) {
					if (!_execute) return;

					exists = true;
					String userDataBlock = playerListMatcher.group();
					startIndex = playerListMatcher.end();

					Matcher userID_Matcher = userID_pattern.matcher(userDataBlock);
					if (userID_Matcher.find()) {
						String userID = userID_Matcher.group(1);
						ParseOpponentNowTheme(userID);
						ParseOpponentFavoriteTheme(userID);
					}
				}

				if (!exists) {
					// 結果がないので終了
					break;
				}

				count++;
			}
		}

		// IDをリストへ追加する
		// @param price -1を渡すと価格を更新しない。
		private boolean addPurchaseID(String purchaseID, String name, String imageID, int price)
		{
			// Inputs with an empty purchase ID, name or image ID are ignored; a non-empty image ID
			// needs at least 16 hex characters for the split below.
			if (purchaseID.length() > 0 && name.length() > 0 && imageID.length() > 0) {
				long[] imageIdKey = new long[2];
				imageIdKey[0] = Long.parseLong(imageID.substring(0, 8), 16);
				imageIdKey[1] = Long.parseLong(imageID.substring(8, 16), 16);

				{
					// このカードのテーマ一覧に存在しているか確認する
					Cursor cursor_hasTheme = _dbHelper.query("theme", new String[] { "rowid" },
							"card_id = ? and image_id_key1 = ? and image_id_key2 = ?", new String[] { String.valueOf(_currentCard), String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) }, null, null, null, null);
					// Themes the card already owns, found in its theme table, are not added.
					if (cursor_hasTheme.moveToFirst() == false) {
						cursor_hasTheme.close();

						{
							// テーマが登録されていないので処理する

							// 画像ファイルのチェック
							String fileName = String.format("%s.jpg", imageID.substring(0,16));
							String imageFileName = null;
							Cursor cursor_purchaseTheme = _dbHelper.query("available_purchase",
									new String[] { "rowid", "price" }, "card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
									new String[] { String.valueOf(_currentCard), String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) }, null, null, null, null);

							{
								// データベースに追加
								ContentValues values = new ContentValues();
								values.clear();
								values.put("card_id", _currentCard);
								values.put("name", name);
								// Stores a half-width lower-case copy of the name alongside the
								// name itself.
								values.put("name_half", Utilities.toHalf(name).toLowerCase());
								values.put("image_id_key1", imageIdKey[0]);
								values.put("image_id_key2", imageIdKey[1]);
								values.put("image_file", fileName);
								values.put("purchase_id", purchaseID);

								// An existing row for these keys is updated in place; otherwise a
								// new row is inserted.
								if (cursor_purchaseTheme.moveToFirst()) {
									if (price > -1) values.put("price", price);
									long rowID = cursor_purchaseTheme.getLong(0);
									_dbHelper.update("available_purchase", values, "card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
										new String[] { String.valueOf(_currentCard), String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) });

									// The row may have been added by this thread a moment ago, and _themeList gets
									// it through a post; updating in a later post finds it there.
									_handler.post(new Runnable() { public void run() {
									ThemeInfo themeInfo = _themeList.get((int)rowID);
									themeInfo.setPurchaseID(purchaseID);
									if (price > -1) themeInfo.setPrice(price);
									}});

									// Refreshes the grid after the ThemeInfo update posted just
									// before it.
									_handler.post(new PurchaseListRenewal_HandlerPostRunnable(3));
								} else {
									values.put("price", price);
									// insert returns the new rowid, which becomes the _themeList
									// key in the state 2 post.
									long insertID = _dbHelper.insert("available_purchase", null, values);

									// リストに追加
									Cursor newTheme = _dbHelper.query("available_purchase",
											new String[] { "_id" }, "rowID = ?", new String[] { String.valueOf(insertID) }, null, null, null);
									if (newTheme.moveToFirst()) {
										// New entries start as type All until the type inquiry
										// returns a type.
										ThemeInfo themeInfo = new ThemeInfo(newTheme.getInt(0), name, fileName, ThemeType.All, 
												imageIdKey[0], imageIdKey[1], purchaseID, price, true, _smallView);
										_handler.post(new PurchaseListRenewal_HandlerPostRunnable(insertID, themeInfo));

										{
											// 画像ダウンロード待リストに追加
											String imageFileDirectory = Utilities.GetDataDirectory(AvailablePurchaseListActivity.this);
											{
												// 画像ファイルがあるかチェック
												String imageFilePath = imageFileDirectory + fileName;
												File file = new File(imageFilePath);
												// Only a missing image file is queued for download.
												if (file.exists() == false) {
													// 画像ダウンロード待ちリストに追加
													imageFileName = fileName;
												}
											}

											if (imageFileName != null) {
												synchronized (_imageFileDownloadQueue) {
													_imageFileDownloadQueue.add(imageFileName);
												}
											}
										}
									}
								}
							}

							cursor_purchaseTheme.close();

							// A newline goes before every entry but the first, keeping the three
							// lists aligned; a price of -1 is reported as "-1".
							if (_serverSendCount != 0) {
								_serverSendTitle.append("\n");
								_serverSendImageID.append("\n");
								_serverSendCoin.append("\n");
							}
							_serverSendCount++;
							_serverSendTitle.append(name);
							_serverSendImageID.append(imageID);
							_serverSendCoin.append(price);
							// Flushes on a background thread once a batch exceeds 20 entries, then
							// clears the accumulators.
							if (_serverSendCount > 20) {
								new Thread(new ThemePurchaseInfoSendRunnable(_serverSendTitle.toString(), _serverSendImageID.toString(), _serverSendCoin.toString())).start();
								_serverSendCount = 0;
								_serverSendTitle.setLength(0);
								_serverSendImageID.setLength(0);
								_serverSendCoin.setLength(0);
							}

							// Returns true only when the theme was recorded; every skipped case
							// returns false.
							return true;
						}
					} else {
						cursor_hasTheme.close();
					}
				}
			}

			return false;
		}

		/**
		 * Carries one renewal step to the main thread; the constructor used sets the state: 2 for
		 * a new row, 4 for coin counters, otherwise the given number.
		 */
		private class PurchaseListRenewal_HandlerPostRunnable implements Runnable
		{
			private int _state;
			private int _rowid;
			private ThemeInfo _info;

			private String _availableCoins;
			private String _thisMonthCoins;

			PurchaseListRenewal_HandlerPostRunnable(long rowid, ThemeInfo info)
			{
				_rowid = (int)rowid;
				_info = info;
				_state = 2;
			}

			PurchaseListRenewal_HandlerPostRunnable(int state)
			{
				_state = state;
			}

			PurchaseListRenewal_HandlerPostRunnable(String coins, String thisMonthCoins)
			{
				_availableCoins = coins;
				_thisMonthCoins = thisMonthCoins;
				_state = 4;
			}

			// HandlerPost経由の処理
			public void run()
			{
				switch (_state)
				{
				case 0:
					renewalStart();
					break;
				case 1:
					renewalEnd();
					break;
				// A new theme goes into _themeList and to the top of the grid, whatever the
				// current sort.
				case 2:
					if (_info != null) {
						_themeList.put(_rowid, _info);
						_themeArrayAdapter.insert(_info, 0);
						renewalThemeNum();
					}
					_themeArrayAdapter.notifyDataSetChanged();
					break;
				case 3:
					_themeArrayAdapter.notifyDataSetChanged();
					break;
				case 4:
					((TextView)findViewById(R.id.textView_AvailableCoins)).setText(String.format("%s", _availableCoins));
					((TextView)findViewById(R.id.textView_CoinsThisMonth)).setText(String.format("(%s)", _thisMonthCoins));
					break;
				case 5:
					Common.ShowMaintenanceToast();
					break;
				case 6:
					{
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.theme_info_get_failed), Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				case 7:
					((TextView)findViewById(R.id.textView_CardName)).setText(String.format("[%s]", _cardName));
					break;

				}
			}

			// リストに追加するのに適したインデックスを取得する
			private int getInsertPositionAdapter()
			{
				int count = _themeArrayAdapter.getCount();
				ThemeInfo info;

				if (count > 0) {
					switch (_sortType)
					{
					case Title:
						{
							// Compares titles with Japanese collation rules, not by raw character
							// codes.
							Collator collator = Collator.getInstance(Locale.JAPANESE);
							for (int index = 0; index < count; index++) {
								info = _themeArrayAdapter.getItem(index);
								int compare = collator.compare(info.getTitle(), _info.getTitle());
								if ((_sortOrderAsc && compare > 0) || (!_sortOrderAsc && compare < 0)) {
									return index;
								}
							}
							return -1;
						}
					}
				}

				return 0;
			}
		}

		/**
		 * Posts one batch of reported themes to the theme server and applies the type and price in
		 * each reply line to the database and to _themeList.
		 */
		private class ThemePurchaseInfoSendRunnable implements Runnable
		{
			private httpManager _httpThemeServer = new httpManager();

			private String _title;
			private String _imageID;
			private String _coin;

			ThemePurchaseInfoSendRunnable(String title, String imageID, String coin)
			{
				_title = title;
				_imageID = imageID;
				_coin = coin;
			}

			public void run()
			{
				try {
					String id_pass = Dartslive_theme_changerActivity.getInstance().getAuthInfo();
					_httpThemeServer.setTimeout(1000);
					_httpThemeServer.setAuthenticator("theme-server.example",
							80,
							id_pass.substring(0, 5),
							id_pass.substring(5, 10));

					String encodeTitle = URLEncoder.encode(_title, "UTF-8");
					String encodeImageID = URLEncoder.encode(_imageID, "UTF-8");
					String encodeCoin = URLEncoder.encode(_coin, "UTF-8");

					String post = String.format("v=%d&title=%s&image_id=%s&coin=%s",
							Utilities.getVersionCode(AvailablePurchaseListActivity.this),
							encodeTitle,
							encodeImageID,
							encodeCoin);

					String result = _httpThemeServer.doPost(getResources().getString(R.string.URL_SendThemePurchaseAPI), post, false);
					// The reply uses the same tab-separated format as the type inquiry, and the
					// same "0" and "-1" rules apply.
					String[] themeList = result.split("\n");
					StringBuilder sendKeys = new StringBuilder();

					_dbHelper.open();
					try {
						for (String theme : themeList)
						{
							String[] detail = theme.split("\t");
							if (detail.length == 3) {
								String imageID = detail[0];
								String type = detail[1];
								String coin = detail[2];
								long[] imageIdKey = new long[2];
								imageIdKey[0] = Long.parseLong(imageID.substring(0, 8), 16);
								imageIdKey[1] = Long.parseLong(imageID.substring(8, 16), 16);

								Cursor cursor_purchaseTheme = _dbHelper.query("available_purchase",
										new String[] { "rowid" }, "card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
										new String[] { String.valueOf(_currentCard), String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) }, null, null, null, null);
								if (cursor_purchaseTheme.moveToFirst())
								{
									long rowID = cursor_purchaseTheme.getLong(0);

									ThemeInfo themeInfo = _themeList.get((int)rowID);
									boolean isUpdate = false;
									ContentValues values = new ContentValues();
									values.clear();
									if (type.equals("0") == false) {
										themeInfo.setType(ThemeType.valueOf(Integer.valueOf(type)));
										values.put("type", type);
										isUpdate = true;
									}
									if (coin.equals("-1") == false) {
										themeInfo.setPrice(Integer.valueOf(coin));
										values.put("price", coin);
										isUpdate = true;
									}
									if (isUpdate) {
										// テーマ種類更新
										_dbHelper.update("available_purchase", values, "card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
											new String[] { String.valueOf(_currentCard), String.valueOf(imageIdKey[0]), String.valueOf(imageIdKey[1]) });

										// Resolves to the nested class of the same name declared
										// below, so state 0 here only refreshes the grid.
										_handler.post(new PurchaseListRenewal_HandlerPostRunnable(0));
									}
								}

								cursor_purchaseTheme.close();
							}
						}
					} catch (Exception e) {
					} finally {
						// DBを閉じる
						_dbHelper.close();
					}
				} catch (Exception e) {
				}
			}

			/**
			 * Hides the renewal thread's class of the same name inside this class; its only state,
			 * 0, refreshes the grid.
			 */
			private class PurchaseListRenewal_HandlerPostRunnable implements Runnable
			{
				private int _state;

				PurchaseListRenewal_HandlerPostRunnable(int state)
				{
					_state = state;
				}

				// HandlerPost経由の処理
				public void run()
				{
					switch (_state)
					{
					case 0:
						_themeArrayAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	/** テーマ画像ダウンロードクラス */
	private class ThemeImageDownload implements Runnable
	{
		/**
		 * Downloads the queued images one at a time on its own thread until its flag is cleared.
		 */
		private httpManager _httpThemeServer;

		private volatile boolean _execute = true;

		public void SetExecute(boolean v) {
			_execute = v;
		}

		public ThemeImageDownload() {}

		public void run()
		{
			// Counts the download job as running while the queue is drained for the first time.
			_handler.post(new HandlerPostRunnable(0));
			_dbHelper.open();
			String id_pass = Dartslive_theme_changerActivity.getInstance().getAuthInfo();
			_httpThemeServer = new httpManager();
			_httpThemeServer.setTimeout(1000);
			_httpThemeServer.setAuthenticator("theme-server.example",
					80,
					id_pass.substring(0, 5),
					id_pass.substring(5, 10));
			try {
				String imageFileDirectory = Utilities.GetDataDirectory(AvailablePurchaseListActivity.this);
				boolean exists = true;
				String imageFileName;
				int count = 0;
				while (_execute) {
					// Polls every millisecond while work remains and every second while idle.
					if (exists) {
						Thread.sleep(1);
					} else {
						Thread.sleep(1000);
					}

					synchronized (_imageFileDownloadQueue)
					{
						// On the first empty check after a busy period, refreshes the grid if any
						// downloads have not yet been shown, then decrements the running-job count
						// once.
						if (_imageFileDownloadQueue.size() < 1) {
							// 見つからないので待機
							if (exists) {
								if (count > 0) {
									_handler.post(new HandlerPostRunnable(3));
									count = 0;
								}
								_handler.post(new HandlerPostRunnable(1));
								exists = false;
							}
							continue;
						}
						// New work after an idle period raises the running-job count again, so
						// start and end posts alternate.
						if (!exists) {
							exists = true;
							_handler.post(new HandlerPostRunnable(0));
						}

						// The name is taken under the lock and the download runs outside it, so
						// other threads can enqueue meanwhile.
						imageFileName = _imageFileDownloadQueue.poll();
					}

					// ファイルがあったら処理
					{
						String imageFilePath = imageFileDirectory + imageFileName;

						if (_httpThemeServer.downloadFile(getResources().getString(R.string.URL_ThemeCatalogImage) + imageFileName, imageFilePath) == true) {
							count++;
						}
						// The grid refreshes after every ten successful downloads; with 25 files
						// it refreshes after 10 and 20, and the last 5 show when the queue runs
						// empty.
						if (count >= 10) {
							_handler.post(new HandlerPostRunnable(3));
							count = 0;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				_dbHelper.close();
			}
		}

		/**
		 * Maps the download thread's states to spinner start (0), spinner end (1) and grid refresh
		 * (3).
		 */
		private class HandlerPostRunnable implements Runnable
		{
			private int _state;

			HandlerPostRunnable(int state)
			{
				_state = state;
			}

			// HandlerPost経由の処理
			public void run()
			{
				switch (_state)
				{
				case 0:
					renewalStart();
					break;
				case 1:
					renewalEnd();
					break;
				case 3:
					_themeArrayAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}


	/** 詳細表示 */
	private class GridViewOnClick implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// A tap opens the preview dialog, which can lead to the purchase page through
			// onMoveThemePurchase.
			ThemeInfo info = (ThemeInfo) parent.getItemAtPosition(position);
			if (info != null) {
				ThemeLibraryPreviewDialog dialog = new ThemeLibraryPreviewDialog(AvailablePurchaseListActivity.this, info, false, _currentCard);
				dialog.setOnMoveThemePurchase(AvailablePurchaseListActivity.this);
				dialog.show();
			}
		}
	}

	/** 詳細表示 */
	private class GridViewOnLongClick implements AdapterView.OnItemLongClickListener,
			ThemeLibraryPreviewDialog.ThemePreviewMenuSelectListener
	{
		/**
		 * A long press opens the same preview dialog with the menu listener attached; an empty
		 * position returns false.
		 */
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			boolean result = true;
			ThemeInfo info = (ThemeInfo) parent.getItemAtPosition(position);
			if (info != null) {
				ThemeLibraryPreviewDialog dialog = new ThemeLibraryPreviewDialog(AvailablePurchaseListActivity.this, info, true, _currentCard);
				dialog.setOnThemeMenuSelect(this);
				dialog.setOnMoveThemePurchase(AvailablePurchaseListActivity.this);
				dialog.show();
			} else {
				result = false;
			}
			return result;
		}

		// メニューオプション選択時のイベントリスナー
		public void onThemeMenuSelect(ThemeMenuID menuID, ThemeInfo info)
		{
			// Reload puts the image at the front of the download queue, so it is fetched before
			// other waiting files.
			if (menuID == ThemeMenuID.ReloadImage) {
				// アイコン画像再取得
				String fileName = info.getBitmapFileName();
				if (fileName != null && fileName.length() > 0) {
					synchronized (_imageFileDownloadQueue)
					{
						_imageFileDownloadQueue.addFirst(fileName);
					}
				}

				// 既にダウンロード済みのファイルを削除
				{
					int no = Integer.valueOf(info.getThemeNo());
					// The preview file name is the theme number padded to three digits, so number
					// 7 gives preview/007.jpg.
					String localFilePath = Utilities.GetDataDirectory(getApplicationContext()) + String.format("preview/%03d.jpg", no);
					File file = new File(localFilePath);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * 戻るキー押下時イベント
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While filters are active, Back clears them and shows all themes again, returning before
		// the superclass call so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_filterList.size() > 0) {
				_filterList.clear();
				ChangeFilter(_searchType);
				return false;
			} else {
				// Without filters, Back stops both workers and finishes the activity.
				if (_availablePurchaseRenewal != null) _availablePurchaseRenewal.SetExecute(false);
				if (_themeImageDownload != null) _themeImageDownload.SetExecute(false);
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	// フィルターでテスト
	private boolean IsFilterTest(ThemeInfo info)
	{
		boolean result = true;
		if (_filterList.size() > 0) {
			if (_searchType == SearchType.OR) {
				result = false;
				for (FilterBase filter : _filterList) 
				{
					if (filter.Filter(info)) {
						result = true;
						break;
					}
				}
			} else {
				for (FilterBase filter : _filterList)
				{
					if (filter.Filter(info) == false) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}


	/**
	 * テーマ購入ページ移動
	 */
	@Override
	public void onMoveThemePurchase(String purchaseID)
	{
		// Recorded so onActivityResult can check this purchase when the browser returns.
		_movePurchaseID = purchaseID;

		// プレイヤ情報からページ遷移
		_dbHelper.open();
		// The card number and password are needed for the login redirect.
		Cursor c = _dbHelper.query("card_data", new String[] { "_id", "card_no", "password" }, "_id = ?",
				new String[] { String.valueOf(_currentCard) }, null, null, null, null);
		String cardNo = "";
		String password= "";
		if (c.moveToFirst()) {
			cardNo = c.getString(1);
			password = c.getString(2);
		}
		c.close();
		_dbHelper.close();

		String purchaseURL = String.format("%s%s", Common.GetString(R.string.URL_ThemePurchaseConfirm), purchaseID);

		Uri uri;

		long nowTime = System.currentTimeMillis();
		// More than 120000 ms since the last opening sends the browser through the login redirect
		// with the purchase URL encoded into it; 90 seconds after the previous opening the
		// purchase URL opens directly.
		if ((nowTime - _lastMoveTime) > (2 * 60 * 1000)) {
			// ログインから2分以上経っていたら再度ログイン
			String authURL = Common.GetContext().getString(R.string.URL_AuthRedirect,
					cardNo, password, URLEncoder.encode(purchaseURL));
			uri = Uri.parse(authURL);
		} else {
			uri = Uri.parse(purchaseURL);
		}

		Analytics.SendEvent(this, "AvailablePurchase", "MovePurchasePage", "", null);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starting for a result makes onActivityResult run with this request code when the user
		// comes back.
		startActivityForResult(intent, BootIntentRequestCode.MovePurchasePage.ordinal());
		// Stamped after the browser launch, so each opening restarts the two-minute window.
		_lastMoveTime = nowTime;
	}
}
