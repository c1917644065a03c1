/*
 * Shows a grid of themes the current card can buy, first loaded from the local shop_theme table
 * and then refreshed by a background thread. That thread logs in over HTTP, reads the card name
 * and point balance, and fetches the shop list starting from the last ID already read. The worker
 * never touches views itself; it posts HandlerPostRunnable objects carrying a state code to
 * _handler, which updates the lists on the UI thread. _themeList holds every loaded theme, while
 * the adapter holds only those that pass _filterList, and ChangeFilter rebuilds the adapter from
 * _themeList. A purchase callback removes the theme from both lists and the database, and the Back
 * key reports whether anything was bought.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog.ChangeFilterListener;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog.SearchType;
import net.pridanex.dartslive_theme_changer.dialog.SortSetDialog;
import net.pridanex.dartslive_theme_changer.dialog.SortSetDialog.SortSetListener;
import net.pridanex.dartslive_theme_changer.dialog.ThemePurchaseDialog;
import net.pridanex.dartslive_theme_changer.filter.FilterBase;

public class ThemeShopActivity extends Activity implements View.OnClickListener, SortSetListener, ChangeFilterListener {
	private SharedPreferences					_sharedPref;
	private int									_currentCard;
	
	private httpManager							_httpMgr;
	
	/**
	 * Every shop theme loaded for the card, unfiltered and in load order; the adapter shows only
	 * the filtered, sorted subset.
	 */
	private volatile ArrayList<ThemeInfo>		_themeList;
	private volatile ThemeArrayAdapter			_themeArrayAdapter;
	/**
	 * Handed by reference to FilterListDialog, which edits it in place; an empty list lets every
	 * theme through.
	 */
	private volatile ArrayList<FilterBase>		_filterList;
	private SearchType							_searchType;
	
	private Thread								_themeMenuGetThread;
	
	private ThemeSortType						_sortType;
	private boolean								_sortOrderAsc;

	private ThemeShopListRenewal	_themeShopListRenewal;
	private Thread								_themeDownloadThread;
	private Handler								_handler = new Handler();

	/**
	 * Set by a successful purchase and turned into the activity result when Back leaves the
	 * screen.
	 */
	private boolean								_themePurchased = false;
	private String								_cardName = "";
	/**
	 * Point balance as text parsed from the menu page; it stays empty until the worker reads it,
	 * and no purchase dialog opens before then.
	 */
	private String								_nowPoint = "";
	private AdNetwork							_adNetwork = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    _sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    
		_httpMgr = new httpManager();
		_themeList = new ArrayList<ThemeInfo>();
		_themeArrayAdapter = new ThemeArrayAdapter(this, true, 0);
		_filterList = new ArrayList<FilterBase>();
		
	    // Must run before setContentView, which Initialize calls below.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    _sortType = ThemeSortType.Price;
	    _sortOrderAsc = true;

	    // Read before Initialize because both the cached-theme query and the worker select rows by
	    // this card id.
	    _currentCard = _sharedPref.getInt("current_card", -1);
	    Initialize();
	}

	protected void onResume() {	
		super.onResume();
		GridView gridView = (GridView)findViewById(R.id.gridView_ThemeList);
		if (gridView != null) {
			float density = getResources().getDisplayMetrics().density;
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			int width = disp.getWidth();
			// Fits as many 105dp cells as the screen width allows, truncated; e.g. 720 px at
			// density 2.0 gives 720 / 210 = 3 columns.
			int numColumns = (int)(width / (105.0F * density));
			gridView.setNumColumns(numColumns);
		}
	}
	
	protected void onStop() {
    	super.onStop();
	}

	@Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.page_begin:{
    		GridView gridView = (GridView)findViewById(R.id.gridView_ThemeList);
    		gridView.setSelection(0);
    		break;
    	}
    	case R.id.page_end:{
    		GridView gridView = (GridView)findViewById(R.id.gridView_ThemeList);
    		gridView.setSelection(_themeArrayAdapter.getCount());
    		break;
    	}
    	case R.id.button_sort : {
			SortSetDialog dialog = new SortSetDialog(this, _sortType, _sortOrderAsc, false, true, false);
			dialog.SetSortSetListener(this);
			dialog.show();
    		break;
    	}
    	case R.id.filter_set : {
			// The dialog gets _filterList itself, so its edits take effect when it calls back into
			// onChangeFilter.
			FilterListDialog d = new FilterListDialog(this, _filterList, _searchType, true, false);
			d.SetChangeFilterListener(this);
			d.show();
    		break;
    	}
    	}
	}
	
	@Override
	public void onSortSet(ThemeSortType type, boolean orderAsc, boolean keepSelect) {
		_sortType = type;
		_sortOrderAsc = orderAsc;
		// Only the adapter is sorted; _themeList keeps its order, and ChangeFilter sorts again
		// after each rebuild.
		_themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, false));
		_themeArrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onChangeFilter(SearchType type) {
		ChangeFilter(type);
	}
	
	public void Initialize() {
		setContentView(R.layout.theme_shop);

		((GridView)findViewById(R.id.gridView_ThemeList)).setAdapter(_themeArrayAdapter);
		((GridView)findViewById(R.id.gridView_ThemeList)).setOnItemClickListener(new GridViewOnClick());

		findViewById(R.id.page_begin).setOnClickListener(this);
    	findViewById(R.id.page_end).setOnClickListener(this);
    	findViewById(R.id.filter_set).setOnClickListener(this);
    	findViewById(R.id.button_sort).setOnClickListener(this);
		
		if(Common.IsVisibleAD()) {
			_adNetwork = new AdNetwork(this);
			FrameLayout adLayout = (FrameLayout) findViewById(R.id.linearLayout_ad);
			_adNetwork.InitializeBanner(adLayout);
		}

		DBHelper db = DBHelper.getInstance();
		db.open();

		// Order matches the initial sort of Price ascending, so the cached list needs no extra
		// sort at start.
		Cursor c = db.query("shop_theme",
				new String[] { "name", "type", "filename", "theme_id", "image_id_key1", "image_id_key2", "price" },
				"card_id = ?",
				new String[] { String.valueOf(_currentCard) },
				null,
				null,
				"price asc, name asc");
		
		boolean hasRow = c.moveToFirst();
		while (hasRow) {
			// Column indexes follow the projection order: 0 name, 1 type, 2 filename, 3 theme_id,
			// 4 and 5 image keys, 6 price.
			ThemeInfo themeInfo = new ThemeInfo(c.getString(0), c.getString(2), c.getString(3), ThemeType.valueOf(c.getInt(1)), c.getLong(4), c.getLong(5), c.getInt(6));
			_themeList.add(themeInfo);
			// Added without filtering because _filterList is still empty at this point.
			_themeArrayAdapter.add(themeInfo);
		    hasRow = c.moveToNext();
		}
		c.close();
		db.close();
		
	    _themeArrayAdapter.notifyDataSetChanged();
	    
	    renewalThemeNum();
		// Started after the cache is shown, so themes fetched later are inserted into the
		// positions among the cached ones that the current sort requires.
		_themeShopListRenewal = new ThemeShopListRenewal();
		_themeDownloadThread = new Thread(_themeShopListRenewal);
		_themeDownloadThread.start();
	}

	public void onDestroy() {
		if (_adNetwork != null) {
			_adNetwork.destroy_AdNetwork();
		}
		// The worker checks this flag only after each shop row, so a request already in progress
		// still finishes.
		_themeShopListRenewal.SetExecute(false);
		super.onDestroy();
	}

	public void ChangeFilter(SearchType type) {
		_searchType = type;
		// Rebuilds from the full list so that removing a filter can bring back themes hidden
		// earlier.
		_themeArrayAdapter.clear();
		for (ThemeInfo themeInfo : _themeList) {
			if (IsFilterTest(themeInfo)) {
				_themeArrayAdapter.add(themeInfo);
			}
		}
		_themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, false));
		_themeArrayAdapter.notifyDataSetChanged();
		renewalThemeNum();
	}
	
	private void renewalThemeNum() {
		TextView textView = (TextView)findViewById(R.id.textView_num);
		TextView textView_filterNum = (TextView)findViewById(R.id.textView_filterNum);
		// With filters active the count shows as "shown / total", e.g. "12 / " in front of "40";
		// without filters only the total shows.
		if (_filterList.size() == 0) {
			textView_filterNum.setVisibility(View.GONE);
		} else {
			textView_filterNum.setVisibility(View.VISIBLE);
			textView_filterNum.setText(String.format("%d / ", _themeArrayAdapter.getCount()));
		}
		textView.setTextColor(getResources().getColor(R.color.White));
		textView.setText(String.format("%d", _themeList.size()));
	}

	private void renewalCardNamePoint() {
		TextView textView = (TextView)findViewById(R.id.textView_CardName);
		textView.setText(String.format("[%s]", _cardName));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first Back press only clears the filters and shows the full list again; it
			// returns false without calling super, so the activity stays open.
			if (_filterList.size() > 0) {
				_filterList.clear();
				ChangeFilter(_searchType);
				return ret;
			} else {
				_themeShopListRenewal.SetExecute(false);
				Intent intent = new Intent();
				// RESULT_FIRST_USER tells the caller that at least one theme was bought, while
				// RESULT_CANCELED means none was.
				setResult(_themePurchased ? Activity.RESULT_FIRST_USER : Activity.RESULT_CANCELED, intent);
				finish();
			}
		}
		if (!ret) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private class GridViewOnClick implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ThemeInfo item = (ThemeInfo)parent.getItemAtPosition(position);
			OpenThemePurchaseDialog(item);
		}
	}

	private void OpenThemePurchaseDialog(ThemeInfo themeInfo) {
		// No dialog opens until the worker has parsed a point balance and the theme has an ID.
		if (themeInfo.getThemeID() == null || _nowPoint.equals("") || _nowPoint == null) {
			return;
		}
		
		// A ThemeMenuGetThread is started with the shared HTTP manager and card each time a dialog
		// opens.
		_themeMenuGetThread = new Thread(new ThemeMenuGetThread(_httpMgr, _currentCard));
		_themeMenuGetThread.start();
		
		ThemePurchaseDialog.ThemePurchaseListener themeChangeListener = new ThemePurchaseDialog.ThemePurchaseListener() {
			@Override
			public void onThemePurchased(ThemeInfo themeInfo, String resultMessage) {
				Toast toast;
				if (themeInfo != null) {
					// On success, resultMessage holds the new point balance, which is parsed as an
					// int below.
					_nowPoint = resultMessage;
					_themeArrayAdapter.remove(themeInfo);
					_themeList.remove(themeInfo);
					_themeArrayAdapter.SetNowPoint(Integer.parseInt(_nowPoint));
					_themeArrayAdapter.notifyDataSetInvalidated();

					DBHelper db = DBHelper.getInstance();
					db.open();
					// The cached row is deleted by card and both image keys so the theme is not
					// loaded again at the next start.
					db.delete("shop_theme",
							"card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
							new String[] {
									String.valueOf(_currentCard),
									String.valueOf(themeInfo.getImageIdKey()[0]),
									String.valueOf(themeInfo.getImageIdKey()[1])
							});		
					db.close();
					
					_themePurchased = true;
					toast = Toast.makeText(getApplicationContext(), String.format("テーマを購入しました。\n%s", themeInfo.getTitle()), Toast.LENGTH_LONG);
					renewalCardNamePoint();
					renewalThemeNum();
				} else {
					toast = Toast.makeText(getApplicationContext(), "テーマの購入ができませんでした。\n" + resultMessage, Toast.LENGTH_LONG);
				}
				TextView textView = (TextView)((LinearLayout) toast.getView()).getChildAt(0);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				toast.show();
			}
		};
		ThemePurchaseDialog d = new ThemePurchaseDialog(this, themeInfo, _nowPoint, _httpMgr, _currentCard, themeChangeListener);
		d.show();
	}

	/// テーマが抽出条件にあっているか検査
	private boolean IsFilterTest(ThemeInfo themeInfo) {
		boolean ret = true;
		if (_filterList.size() > 0) {
			if (_searchType == SearchType.OR) {
				ret = false;
				for (FilterBase filter : _filterList) {
					if (filter.Filter(themeInfo)) {
						ret = true;
						break;
					}
				}
			} else {
				for (FilterBase filter : _filterList) {
					if (!filter.Filter(themeInfo)) {
						ret = false;
						break;
					}
				}
			}
		}
		return ret;
	}


	private class ThemeShopListRenewal implements Runnable {
		/**
		 * Volatile because the UI thread writes it and the worker thread reads it.
		 */
		private volatile boolean	_execute = true;
		
		public void SetExecute(boolean executing) {
			_execute = executing;
		}
		
		public ThemeShopListRenewal() {
		}

		/**
		 * Runs on the UI thread through _handler; _state selects the action (0 to 6). Each
		 * constructor fixes the state: theme additions use 2, card name and point use 4, and the
		 * int constructor is used for the rest.
		 */
		private class HandlerPostRunnable implements Runnable {
			private ThemeInfo	_info;
			private int			_state;
			private String		_name;
			private String		_point;
			
			HandlerPostRunnable(ThemeInfo themeInfo) {
				_info = themeInfo;
				_state = 2;
			}
			
			HandlerPostRunnable(int state) {
				_state = state;
			}
			
			HandlerPostRunnable(String cardName, String nowPoint) {
				_name = cardName;
				_point = nowPoint;
				_state = 4;
			}

			public void run() {
				switch (_state) {
				// 進捗 ON
				case 0:
					findViewById(R.id.progressBar_Refresh).setVisibility(View.VISIBLE);
					break;
				// 進捗 OFF
				case 1:
					findViewById(R.id.progressBar_Refresh).setVisibility(View.INVISIBLE);
					break;
				// テーマ追加
				case 2:
					if (_info != null) {
						// Added to the full list even when it fails the filters, so a later filter
						// change can show it.
						_themeList.add(_info);
						if (IsFilterTest(_info)) {
							int position = getInsertPositionAdapter();
							if (position == -1) {
								_themeArrayAdapter.add(_info);
							} else {
								_themeArrayAdapter.insert(_info, position);
							}
						}
						renewalThemeNum();
					}
					_themeArrayAdapter.notifyDataSetChanged();
					break;
				// テーマリスト 更新
				case 3:
					_themeArrayAdapter.notifyDataSetChanged();
					break;
				// カード名、残ポイント更新
				case 4:
					if (_name != null && _point != null) {
						// Shows the _cardName field, which the worker wrote before posting, rather
						// than _name.
						renewalCardNamePoint();
						_themeArrayAdapter.SetNowPoint(Integer.parseInt(_point));
					}
					break;
				// メンテナンス
				case 5:
					Common.ShowMaintenanceToast();
					break;
				// 情報取得失敗
				case 6:
					Toast toast = Toast.makeText(getApplicationContext(), "情報の取得に失敗しました。", Toast.LENGTH_LONG);
					toast.show();
					break;
				}
				
			}
			
			/**
			 * Returns the index of the first item that should come after the new theme, or -1 when
			 * it belongs at the end. For example, an ascending price list 100, 200, 300 with a new
			 * theme at 200 returns 2, so equal prices go after the ones already there. Sort types
			 * other than Title and Price put new themes at the front.
			 */
			private int getInsertPositionAdapter() {
				int count = _themeArrayAdapter.getCount();
				if (count == 0) {
					return 0;
				}
				int ret = -1;
				
				switch(_sortType) {
					default:
					case Acquire:
					case ID:
					case FromName:
						return 0;
						
					case Title: {
						// Titles are compared with Japanese collation rather than plain string
						// order.
						Collator compare = Collator.getInstance(Locale.JAPANESE);
						for (int i = 0; i < count; i++) {
							ThemeInfo item = _themeArrayAdapter.getItem(i);
							int cmp = compare.compare(item.getTitle(), _info.getTitle());
							if ((_sortOrderAsc && cmp > 0) || (!_sortOrderAsc && cmp < 0)) {
								ret = i;
								break;
							}
						}
						break;
					}
					
					case Price: {
						if (_sortOrderAsc) {
							for (int i = 0; i < count; i++) {
								ThemeInfo item = _themeArrayAdapter.getItem(i);
								if (item.getPrice() > _info.getPrice()) {
									ret = i;
									break;
								}
							}
						} else {
							for (int i = 0; i < count; i++) {
								ThemeInfo item = _themeArrayAdapter.getItem(i);
								if (item.getPrice() < _info.getPrice()) {
									ret = i;
									break;
								}
							}
						}
					}
				}				
				return ret;
			}
		}
		
		public void run() {
			// Shows the progress bar first; the finally block hides it again on every exit,
			// including the early returns inside try.
			_handler.post(new HandlerPostRunnable(0));

			DBHelper db = DBHelper.getInstance();
			db.open();
	
			try {
				Cursor c = db.query("card_data",
						new String[] { "card_no", "password", "readed_shop_theme_id" },
						"_id = ?",
						new String[] { String.valueOf(_currentCard) },
						null, null, null, null);
				// These stay as empty strings or 0 when no card_data row matches the card.
				String cardNo = "";
				String password = "";
				int readedShopThemeID = 0;
				
				if (c.moveToFirst()) {
					cardNo = c.getString(0);
					password = c.getString(1);
					readedShopThemeID = c.getInt(2);
				}
				c.close();

				String host;
				Pattern pattern;
				Matcher match;
				String result;
				
				// Builds a URL of the form menu URL, card ID parameter, encoded card number, "&",
				// password parameter, encoded password.
				host = String.format("%s%s%s&%s%s",
						getResources().getString(R.string.URL_ThemeMenu),
						getResources().getString(R.string.URL_ThemeMenuCardID),
						URLEncoder.encode(cardNo, "UTF-8"),
						getResources().getString(R.string.URL_ThemeMenuPass),
						URLEncoder.encode(password, "UTF-8"));
				result = _httpMgr.doGet(host, true);
				
				if (result == null) {
					_handler.post(new HandlerPostRunnable(6));
					return;
				} else {
					if (Common.IsMaintenance(result)) {
						_handler.post(new HandlerPostRunnable(5));
						return;
					}
				}
				
				pattern = Pattern.compile(getResources().getString(R.string.Pattern_CardName), Pattern.MULTILINE);
				match = pattern.matcher(result);
				
				// Group 1 of the card-name pattern is the name; only the &gt; and &lt; entities in
				// it are turned back into characters.
				if (match.find()) {
					String cardName = match.group(1);
					Pattern p = Pattern.compile("&gt;");
					Matcher m = p.matcher(cardName);
					String cardName2 = m.replaceAll(">");
					p = Pattern.compile("&lt;");
					m = p.matcher(cardName2);
					// Only &gt; and &lt; are unescaped in the card name.
					_cardName = m.replaceAll("<");
				}
				
				pattern = Pattern.compile(getResources().getString(R.string.Pattern_NowPoint), Pattern.MULTILINE);
				match = pattern.matcher(result);
				
				if (match.find()) {
					_nowPoint = match.group(1);
				}

				// If either value is missing, a failure toast is posted, but fetching the theme
				// list still goes ahead.
				if (_cardName != null && _cardName.length() > 0 &&
						_nowPoint != null && _nowPoint.length() > 0) {
					_handler.post(new HandlerPostRunnable(_cardName, _nowPoint));
				} else {
					_handler.post(new HandlerPostRunnable(6));
				}

				// テーマリスト取得
				result = _httpMgr.doPost(getResources().getString(R.string.URL_ThemeShopList), String.format("startID=%d", readedShopThemeID), false);
				// Each line is a tab-separated row: 0 shop ID, 1 name, 2 type, 3 theme ID, 4 a
				// 16-digit hex image key, 5 price.
				String[] themes = result.split("\n");
				ContentValues values = new ContentValues();
				String cardId = String.valueOf(_currentCard);
				// 差分のみ取得
				for (String theme : themes) {
					String[] row = theme.split("\t");
					// Splits the hex key into two 32-bit halves; e.g. "0000000A000000FF" gives 10
					// and 255, the pair that identifies the theme in both tables.
					long imageKey1 = Long.parseLong(row[4].substring(0, 8), 16);
					long imageKey2 = Long.parseLong(row[4].substring(8, 16), 16);
					// 既に自分が所有している
					Cursor c2 = db.query("theme", null,
							"card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
							new String[] { cardId, String.valueOf(imageKey1), String.valueOf(imageKey2) },
							null, null, null);
					// Themes the card already owns in the theme table are skipped, and so are shop
					// themes already cached (c3).
					if (c2.getCount() == 0) {
						// 既にDBに保存済み
						Cursor c3 = db.query("shop_theme", null,
								"card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
								new String[] { cardId, String.valueOf(imageKey1), String.valueOf(imageKey2) },
								null, null, null);
						if (c3.getCount() == 0) {
							// サムネイル取得
							String imagePath = 
									new StringBuilder(Utilities.GetDataDirectory(ThemeShopActivity.this))
											.append(row[4])
											.append(".jpg").toString();
							File imageFile = new File(imagePath);
	
							// The thumbnail is downloaded only when the file is missing: the
							// purchase page is fetched, and the whole pattern match is appended to
							// the menu directory URL.
							if (!imageFile.exists()) {
								String downloadURL = new StringBuilder(getResources().getString(R.string.URL_ThemePurchase)).append(row[3]).toString();
								String purchasePage = _httpMgr.doGet(downloadURL, false);
								pattern = Pattern.compile(getResources().getString(R.string.Pattern_ImageFile), Pattern.MULTILINE);
								match = pattern.matcher(purchasePage);
		
								if (match.find()) {
									String d_url = String.format("%s%s", getResources().getString(R.string.URL_ThemeMenuDir), match.group());
									_httpMgr.downloadFile(d_url, imagePath);
								}
							}
		
							// 情報をDB保存
							ThemeInfo th = new ThemeInfo(row[1], new StringBuilder(row[4]).append(".jpg").toString(), row[3], ThemeType.valueOf(Integer.valueOf(row[2])), imageKey1, imageKey2, Integer.valueOf(row[5]));
							values.clear();
							values.put("card_id", _currentCard);
							values.put("name", row[1]);
							values.put("type", Integer.valueOf(row[2]));
							values.put("filename", new StringBuilder(row[4]).append(".jpg").toString());
							values.put("theme_id", row[3]);
							values.put("image_id_key1", imageKey1);
							values.put("image_id_key2", imageKey2);
							values.put("price", Integer.valueOf(row[5]));
							db.insert("shop_theme", null, values);
							// The same row goes into the database and, through the handler, onto
							// the screen.
							_handler.post(new HandlerPostRunnable(th));
						}
						c3.close();
					}
					c2.close();
					
					// 既に閲覧済み。DBに保存
					values.clear();
					// Updated for every row, skipped ones included, so an interrupted run resumes
					// after the last row handled.
					values.put("readed_shop_theme_id", row[0]);

					db.update("card_data", values,
							"_id = ?",
							new String[] { String.valueOf(_currentCard) });

					// Checked after the progress update, so stopping early loses nothing already
					// processed.
					if (_execute == false) {
						break;
					}
				}
			} catch (Exception e) {
				// Any failure, such as a bad row or a network error, ends the loop; the finally
				// block still closes the database.
				e.printStackTrace();
			} finally {
				db.close();
				_handler.post(new HandlerPostRunnable(1));
			}
		}
	}
}
