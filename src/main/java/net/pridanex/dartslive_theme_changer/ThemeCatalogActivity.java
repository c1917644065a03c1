/*
 * Shows the theme catalog as a grid, keeps the local SQLite catalog in step with a server and
 * downloads missing preview images. onCreate builds the UI and starts an Initializer thread. That
 * thread loads stored themes into _themeList, queues image files missing on disk, and then starts
 * one catalog renewal thread and one image download thread. Background threads touch views and the
 * adapter only through posts to _handler, and the download queue is shared under a lock on itself.
 * The grid shows the sorted, filtered subset of _themeList, and a reference count keeps the
 * refresh indicator visible while either background job runs.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog.ChangeFilterListener;
import net.pridanex.dartslive_theme_changer.dialog.FilterListDialog.SearchType;
import net.pridanex.dartslive_theme_changer.dialog.SortSetDialog;
import net.pridanex.dartslive_theme_changer.dialog.SortSetDialog.SortSetListener;
import net.pridanex.dartslive_theme_changer.dialog.ThemeContextMenuDialog.ThemeMenuID;
import net.pridanex.dartslive_theme_changer.dialog.ThemeLibraryPreviewDialog;
import net.pridanex.dartslive_theme_changer.dialog.ThemeLibraryPreviewDialog.ThemePreviewMenuSelectListener;
import net.pridanex.dartslive_theme_changer.filter.FilterBase;

/**
 * Handles its own buttons and the results of the sort and filter dialogs; the adapter holds the
 * visible subset while _themeList holds every known theme.
 */
public class ThemeCatalogActivity extends Activity implements OnClickListener, SortSetListener, ChangeFilterListener {
	/**
	 * Every theme keyed by its theme_catalog rowid; the skip-list map iterates in key order and
	 * can be filled by the Initializer thread and later changed from main-thread posts.
	 */
	private volatile ConcurrentSkipListMap<Integer, ThemeInfo> _themeList = null;
	/**
	 * Volatile because the small-view toggle replaces the adapter instance, and posted runnables
	 * read the field when they run, so they reach whichever adapter is current.
	 */
	private volatile ThemeArrayAdapter _themeArrayAdapter = null;
	/**
	 * Active filters; the same list instance is handed to FilterListDialog, and an empty list
	 * means every theme is shown.
	 */
	private volatile ArrayList<FilterBase> _filterList = null;
	/**
	 * Stays null until the first filter change.
	 */
	private SearchType _searchType;
	private ThemeSortType _sortType;
	private boolean _sortOrderAsc;
	private boolean _byType;
	private httpManager _httpMgr;

	private Thread _initializerThread;
	private Initializer _initializer;

	private Thread _themeDownloadThread;
	private ThemeCatalogRenewal _themeCatalogRenewal;

	private Thread _themeImageDownloadThread;
	private ThemeImageDownload _themeImageDownload;
	/**
	 * Image file names waiting to be downloaded; filled by the Initializer, ThemeRenewal and the
	 * reload menu, drained by ThemeImageDownload, and every access synchronizes on the list
	 * itself.
	 */
	private LinkedList<String> _imageFileDownloadQueue;

	/**
	 * Created on the main thread, so every post from the background threads runs on the main
	 * thread.
	 */
	private Handler _handler = new Handler();
	private DBHelper _dbHelper;
	/**
	 * Number of background jobs currently holding the refresh indicator visible.
	 */
	private int _refRenewalCount = 0;
	private boolean _smallView = false;
	private AdNetwork _adNetwork = null;

	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);

		//AnalyticsテンプレのScreenナンバー（カスタム）
		Analytics.SendScreenName(this, "ThemeLibrary");

		// The stored auth string must have at least ten characters: its first five and next five
		// are passed as the two credentials, and a shorter string makes substring throw.
		String id_pass = Dartslive_theme_changerActivity.getInstance().getAuthInfo();
		_httpMgr = new httpManager();
		_httpMgr.setAuthenticator( "www.theme-server.example",  80, id_pass.substring(0, 5), id_pass.substring(5, 10));
		
		_themeList = new ConcurrentSkipListMap<Integer, ThemeInfo>();
		_themeArrayAdapter = new ThemeArrayAdapter( this, false, 0 );
		_filterList = new ArrayList<FilterBase>();

		// Window features must be requested before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//タイトル非表示

		_sortType = ThemeSortType.ID;
		_sortOrderAsc = true;
		_byType = true;

		// DBHelper is a shared instance, created on first use with the application context rather
		// than this activity.
		_dbHelper = DBHelper.getInstance();
		if( _dbHelper == null ){
			DBHelper.Initialize(this.getApplicationContext());
			_dbHelper = DBHelper.getInstance();
		}

		_imageFileDownloadQueue = new LinkedList<String>();

		//アクティビティ用のレイアウト
		setContentView(R.layout.theme_catalog);

		((GridView)findViewById(R.id.gridView_ThemeList)).setAdapter(_themeArrayAdapter);
		((GridView)findViewById(R.id.gridView_ThemeList)).setOnItemClickListener(new GridViewOnClick());
		((GridView)findViewById(R.id.gridView_ThemeList)).setOnItemLongClickListener(new GridViewOnLongClick());

		findViewById(R.id.page_begin).setOnClickListener(this);
		findViewById(R.id.page_end).setOnClickListener(this);
		findViewById(R.id.button_sort).setOnClickListener(this);
		findViewById(R.id.filter_set).setOnClickListener(this);
		findViewById(R.id.small_view).setOnClickListener(this);

		//広告の実行セットアップ
		if( Common.IsVisibleAD() ){
			_adNetwork = new AdNetwork(this);
			FrameLayout adLayout = (FrameLayout)findViewById(R.id.linearLayout_ad);
			_adNetwork.InitializeBanner(adLayout);
		}

		// Read before the Initializer starts, because each ThemeInfo is built with the current
		// _smallView value.
		if( Dartslive_theme_changerActivity.getInstance().getSharedPref().contains("ThemeLibrarySmallView") )
			_smallView = Dartslive_theme_changerActivity.getInstance().getSharedPref().getBoolean("ThemeLibrarySmallView", false );
		if( _smallView ){
			Analytics.SendEvent(this, "ThemeLibrary", "SmallView", "on", null );
			((Button)findViewById(R.id.small_view)).setBackgroundDrawable(getResources().getDrawable(R.drawable.small_view_select));
		}

		_initializer = new Initializer();
		_initializerThread = new Thread(_initializer);
		_initializerThread.start();
	}

	@Override
	public void onDestroy(){
		// Clearing the flags only asks the loops to stop; each checks between rows or downloads,
		// so a thread may finish its current step after the activity is gone.
		if( _adNetwork != null )
			_adNetwork.destroy_AdNetwork();
		if( _themeCatalogRenewal != null )
			_themeCatalogRenewal.SetExecute(false);
		if( _themeImageDownload != null )
			_themeImageDownload.SetExecute(false);
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Column count is screen width over tile width in pixels: a 1080-pixel display at density
		// 3 gives 1080/195 = 5 columns in small view and 1080/315 = 3 otherwise.
		GridView gridView = (GridView)findViewById(R.id.gridView_ThemeList);
		if( gridView != null ){
			float density = getResources().getDisplayMetrics().density;
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if( _smallView )
				gridView.setNumColumns((int)(display.getWidth() / (65.0f*density)));
			else
				gridView.setNumColumns((int)(display.getWidth() / (105.0f*density)));
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	/**
	 * Steps the Initializer reports to the main thread, posted in this order.
	 */
	private enum InitializerHandlerPostCode {
		InitializerStart,
		InitializerThemeAdd,
		InitializerEnd,
	}

	private class Initializer implements Runnable {
		@Override
		public void run(){
			_handler.post(new HandlerPostRunnable(InitializerHandlerPostCode.InitializerStart));

			_dbHelper.open();

			// Column indexes below follow this projection: 0 rowid, 1 _id, 2 name, 3 type, 4 and 5
			// the image key halves, 6 image file name, 7 theme number.
			Cursor c = _dbHelper.query("theme_catalog", new String[]{"rowid", "_id", "name", "type", "image_id_key1", "image_id_key2", "image_file", "theme_no"}, null, null, null, null, "type asc, theme_no asc");
			String imageFileDirectory = Utilities.GetDataDirectory(ThemeCatalogActivity.this);

			for( boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext() ){
				ThemeInfo info = new ThemeInfo(
						c.getInt(1),
						c.getString(2),
						c.getString(6),
						ThemeType.valueOf(c.getInt(3)),
						c.getLong(4),
						c.getLong(5),
						c.getInt(7),
						false,
						_smallView);
				int rowid = c.getInt(0);
				// Rowid keys match the keys ThemeRenewal uses, so its later updates find these
				// entries.
				_themeList.put( rowid, info );

				String imageFilePath = imageFileDirectory + c.getString(6);
				File file = new File(imageFilePath);
				// Missing files are queued before the download thread starts, so it begins with
				// all of them.
				if( !file.exists() ){
					synchronized( _imageFileDownloadQueue ){
						_imageFileDownloadQueue.add(c.getString(6));
					}
				}
			}
			c.close();
			_dbHelper.close();
			// The adapter is filled in one main-thread pass after every row is read; this post is
			// queued before any renewal post, so stored themes reach the adapter first.
			_handler.post( new HandlerPostRunnable(InitializerHandlerPostCode.InitializerThemeAdd) );

			_themeCatalogRenewal = new ThemeCatalogRenewal();
			_themeDownloadThread = new Thread(_themeCatalogRenewal);
			_themeDownloadThread.start();

			_themeImageDownload = new ThemeImageDownload();
			_themeImageDownloadThread = new Thread(_themeImageDownload);
			_themeImageDownloadThread.start();

			_handler.post( new HandlerPostRunnable(InitializerHandlerPostCode.InitializerEnd) );
		}

		private class HandlerPostRunnable implements Runnable {
			private InitializerHandlerPostCode _code;

			HandlerPostRunnable(InitializerHandlerPostCode code){
				_code = code;
			}

			@Override
			public void run() {
				switch( _code ){
				case InitializerStart:
					showProgress();
					break;
				case InitializerThemeAdd:
					// Every loaded theme is added without a filter test, then sorted once.
					for( ThemeInfo info : _themeList.values() ){
						_themeArrayAdapter.add(info);
					}
					_themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, _byType));
					_themeArrayAdapter.notifyDataSetChanged();
					break;
				case InitializerEnd:
					_themeArrayAdapter.notifyDataSetChanged();
					renewalThemeNum();
					hideProgress();
					break;
				}
			}
		}
	}

	/**
	 * Merges server updates through the staging table library_renewal_temp; library_revision
	 * records the revision merged into theme_catalog and library_renewal_revision the revision
	 * last staged, which lets a cancelled run resume.
	 */
	private class ThemeCatalogRenewal implements Runnable {
		/**
		 * Cleared from the main thread when the user backs out or the screen is destroyed. The loops
		 * stop between rows, and each row already merged is deleted from the temp table first.
		 */
		private volatile boolean _execute = true;
		/**
		 * Called from the main thread in onDestroy and onKeyDown.
		 */
		public void SetExecute(boolean execute){
			_execute = execute;
		}

		public ThemeCatalogRenewal(){
		}

		@Override
		public void run(){
			// State 0 is paired with state 1 in the finally block, so the shared refresh count
			// returns to its earlier value even after a failure.
			_handler.post( new HandlerPostRunnable(0) );

			_dbHelper.open();

			try
			{
					//ライブラリ情報最新化
					int newRevision = -1;


					Cursor c = _dbHelper.query("library_revision", new String[]{"revision"}, null, null, null, null, null);
					int revision = 0;
					if( c.moveToFirst() )
						revision = c.getInt(0);
					c.close();

					int renewalRevision = 0;
					c = _dbHelper.query("library_renewal_revision", new String[]{"revision"}, null, null, null, null, null);
					if( c.moveToFirst() )
						renewalRevision = c.getInt(0);
					c.close();

					// A staged revision older than the merged one means the leftover rows are
					// outdated, so they are dropped instead of merged.
					if( renewalRevision<revision )
						_dbHelper.delete("library_renewal_temp", null, null);

					ContentValues values = new ContentValues();

					//前回処理しきれなかった一時テーブルの内容を反映
					Cursor cursor_renewal_tmp = _dbHelper.query("library_renewal_temp", new String[]{"rowid", "theme_no", "name", "type", "image_id"}, null, null, null, null, "rowid asc");
					cursor_renewal_tmp.getCount();

					// Leftovers from an interrupted run are merged first. An image id is used only
					// when it has 16 characters, all digits or lowercase letters; other rows are
					// deleted unmerged.
					for( boolean hasRow = cursor_renewal_tmp.moveToFirst(); hasRow && _execute; hasRow = cursor_renewal_tmp.moveToNext() ){
						String imageID = cursor_renewal_tmp.getString(4);
						if( imageID.length() == 16 ){
				            Pattern idPattern = Pattern.compile("[0-9a-z]{16}", Pattern.MULTILINE);
				            Matcher idMatcher = idPattern.matcher(imageID);
				            if( idMatcher.find() ){
								ThemeRenewal(cursor_renewal_tmp.getInt(1), cursor_renewal_tmp.getString(2), cursor_renewal_tmp.getInt(3), imageID);
				            }
						}
						long rowid = cursor_renewal_tmp.getLong(0);
						// Deleting each row right after its merge leaves only unmerged rows if the
						// loop stops between rows.
						_dbHelper.delete("library_renewal_temp", "rowid = ?", new String[]{ String.valueOf(rowid) });
					}

					// When the leftovers belonged to a newer staged revision and all were merged,
					// the merged revision moves up, so the server request below starts from it.
					if( _execute && renewalRevision > revision ){
						values.clear();
						values.put("revision", renewalRevision);
						_dbHelper.update("library_revision", values, null, null);
						revision = renewalRevision;
					}
					if( _execute ){
						//サイトからデータを取得
						String result = _httpMgr.doPost(
							getResources().getString(R.string.URL_ThemeCatalog),
							String.format("revision=%d", revision),
							false);

						// A line with exactly five tab-separated fields is a theme: field 1 theme
						// number (empty means 0), 2 name, 3 type, 4 image id; field 0 is not read.
						// The first line with another field count gives newRevision from its first
						// field, and later such lines are skipped; a non-integer there throws and
						// ends in the failure toast.
						String[] themeList = result.split("\n");
						int batchCount = 0;
						StringBuilder insertSQL = new StringBuilder();
						for( String theme : themeList ){
							String[] detail = theme.split("\t");
							if( detail.length != 5 ){
								if( newRevision == -1 )
									newRevision = Integer.parseInt(detail[0]);
								continue;
							}

							// Doubling single quotes keeps name and id valid inside the quoted SQL
							// literals; theme number and type are reparsed as numbers, so a
							// non-numeric value throws before any SQL is built.
							String name_escaped = detail[2].replaceAll("'", "''");
							String image_id_escaped = detail[4].replaceAll("'", "''");
							String theme_no = (detail[1].length()==0)?"0":String.valueOf(Long.parseLong(detail[1].trim()));
							String theme_type = String.valueOf(Long.parseLong(detail[3].trim()));
							// One INSERT ... SELECT ... UNION ALL statement carries up to 500
							// rows: the first row opens it with column aliases, later rows append,
							// and the 500th executes it. For 1201 rows this runs batches of 500,
							// 500 and then 201 after the loop.
							if( batchCount == 0 ){
								insertSQL.delete(0, insertSQL.length());
								insertSQL.append("INSERT INTO library_renewal_temp ");
								insertSQL.append("\n");
								insertSQL.append(String.format( "SELECT %s as 'theme_no', '%s' as 'name', %s as 'type', '%s' as 'image_id' ",
									theme_no, name_escaped, theme_type, image_id_escaped));
								insertSQL.append("\n");
								batchCount++;
							}
							else{
								insertSQL.append(String.format("UNION ALL SELECT %s, '%s', %s, '%s' ", theme_no, name_escaped, theme_type, image_id_escaped));
								insertSQL.append("\n");
								batchCount++;
								if( batchCount == 500 ){
									insertSQL.append(";");
									_dbHelper.execSQL(insertSQL.toString());
									batchCount = 0;
								}
							}
						}
						// Executes the last partial batch.
						if( batchCount > 0 ){
							insertSQL.append(";");
							_dbHelper.execSQL(insertSQL.toString());
						}

						// The staged revision is recorded before merging, so a cancelled merge
						// resumes through the leftover path on the next run instead of fetching
						// again.
						if( newRevision > 0 ){
							values.clear();
							values.put("revision", newRevision);
							_dbHelper.update("library_renewal_revision", values, null, null);
						}
					}
					cursor_renewal_tmp.close();
					// Re-reads the staging table so new rows are merged by the same rules as
					// leftovers.
					cursor_renewal_tmp = _dbHelper.query("library_renewal_temp", new String[]{"rowid", "theme_no", "name", "type", "image_id"}, null, null, null, null, "rowid asc");
					cursor_renewal_tmp.getCount();
					for( boolean hasRow = cursor_renewal_tmp.moveToFirst(); hasRow && _execute; hasRow = cursor_renewal_tmp.moveToNext() ){
						String imageID = cursor_renewal_tmp.getString(4);
						if( imageID != null && imageID.length() == 16 ){
				            Pattern idPattern = Pattern.compile("[0-9a-z]{16}", Pattern.MULTILINE);
				            Matcher idMatcher = idPattern.matcher(imageID);
				            if( idMatcher.find() ){
								ThemeRenewal(cursor_renewal_tmp.getInt(1), cursor_renewal_tmp.getString(2), cursor_renewal_tmp.getInt(3), imageID);
				            }
						}
						long rowid = cursor_renewal_tmp.getLong(0);
						_dbHelper.delete("library_renewal_temp", "rowid = ?", new String[]{ String.valueOf(rowid) });
					}
					cursor_renewal_tmp.close();

					// The merged revision advances only when the merge ran to the end.
					if( _execute && newRevision > revision ){
						values.clear();
						values.put("revision", newRevision);
						_dbHelper.update("library_revision", values, null, null);
					}

				return;
			}
			catch( Exception ex ){
				//エラーのログ出力
				ex.printStackTrace();
				// Any exception, from the request, a bad number or the database, shows the failure
				// toast; the finally block still closes the database and ends the refresh
				// indicator.
				_handler.post( new HandlerPostRunnable(6) );
			}
			finally{
				_dbHelper.close();
				_handler.post( new HandlerPostRunnable(1) );
			}
		}

		/**
		 * Finds a theme by its image id split into two 8-hex-digit halves, so "00000001000000ff"
		 * gives key1 1 and key2 255. With no match the theme is inserted and posted to the list;
		 * otherwise that row is overwritten and only the cached type changes. Either way the image
		 * file is queued when missing on disk.
		 */
		private void ThemeRenewal(int themeNo, String name, int type, String image_id){
			long key1 = Long.parseLong(image_id.substring(0, 8), 16);
			long key2 = Long.parseLong(image_id.substring(8, 16), 16);
			Cursor c = _dbHelper.query("theme_catalog", new String[]{"rowid"}, "image_id_key1 = ? and image_id_key2 = ?", new String[]{ String.valueOf(key1), String.valueOf(key2) }, null, null, null);
			ContentValues values = new ContentValues();
			if( c.getCount() == 0 ){
				//新規登録処理
				String imageFileName = image_id+".jpg";

				values.clear();
				values.put("name", name);
				values.put("name_half", Utilities.toHalf(name).toLowerCase());
				values.put("type", type);
				values.put("image_id_key1", key1);
				values.put("image_id_key2", key2);
				values.put("image_file", imageFileName);
				values.put("theme_no", themeNo);
				// The returned rowid is used both to read back _id and as the _themeList key.
				long insertID = _dbHelper.insert("theme_catalog", null, values);

				//追加テーマのデータを再度取得
				Cursor newTheme = _dbHelper.query("theme_catalog", new String[]{"_id"}, "rowID = ?", new String[]{ String.valueOf(insertID) }, null, null, null);
				if( newTheme.moveToFirst() ){
					ThemeInfo themeInfo = new ThemeInfo(
							newTheme.getInt(0),
							name,
							imageFileName,
							ThemeType.valueOf(type),
							key1,
							key2,
							themeNo,
							true,
							_smallView);
					// The new ThemeInfo goes to the main thread, which adds it to _themeList and,
					// when it passes the filters, to the adapter.
					_handler.post( new HandlerPostRunnable(insertID, themeInfo) );

					//追加テーマの画像ファイルがまだ無ければダウンロード追加
					String imageFileDirectory = Utilities.GetDataDirectory(ThemeCatalogActivity.this);

					String imageFilePath = imageFileDirectory + imageFileName;
					File file = new File(imageFilePath);
					if( !file.exists() ){
						synchronized( _imageFileDownloadQueue ){
							_imageFileDownloadQueue.add(imageFileName);
						}
					}
				}
				newTheme.close();
			}
			else{
				c.moveToFirst();
				long rowID = c.getLong(0);
				//更新処理
				String imageFileName = image_id+".jpg";

				values.clear();
				values.put("name", name);
				values.put("name_half", Utilities.toHalf(name).toLowerCase());
				values.put("type", type);
				values.put("image_id_key1", key1);
				values.put("image_id_key2", key2);
				values.put("image_file", imageFileName);
				values.put("theme_no", themeNo);
				// Overwrites every column of the matched row; name_half holds the name after
				// Utilities.toHalf and lowercasing.
				_dbHelper.update(
					"theme_catalog", values, "rowID = ?",
					new String[]{ String.valueOf(rowID) });

				//追加テーマのデータのタイプを変更
				// The row may have been added by this thread a moment ago, and _themeList gets it
				// through a post; updating in a later post finds it there.
				_handler.post( new Runnable(){ public void run(){
				// Only the type is copied into the cached ThemeInfo; its name, number and file
				// stay as they were.
				ThemeInfo themeInfo = _themeList.get( (int)rowID );
				themeInfo.setType(ThemeType.valueOf(type));
				}});
				_handler.post( new HandlerPostRunnable(3) );

				//追加テーマの画像ファイルがまだ無ければダウンロード追加
				String imageFileDirectory = Utilities.GetDataDirectory(ThemeCatalogActivity.this);

				String imageFilePath = imageFileDirectory + imageFileName;
				File file = new File(imageFilePath);
				if( !file.exists() ){
					synchronized( _imageFileDownloadQueue ){
						_imageFileDownloadQueue.add(imageFileName);
					}
				}
			}
			c.close();

			return;
		}

		//状態 0:更新開始 1:更新終了 2:リスト追加 3:リスト更新 5:メンテナンス通知 6:取得失敗通知
		private class HandlerPostRunnable implements Runnable {
			private int _state;
			private int _rowid;
			private ThemeInfo _info;

			/**
			 * Builds the state 2 message carrying a new theme and its rowid key.
			 */
			HandlerPostRunnable(long rowid, ThemeInfo info){
				_rowid = (int)rowid;
				_info = info;
				_state = 2;
			}

			HandlerPostRunnable(int state){
				_state = state;
			}

			@Override
			public void run() {
				switch( _state ){
				case 0:
					renewalStart();
					break;
				case 1:
					renewalEnd();
					break;
				// The theme enters _themeList always but the adapter only if IsFilterTest accepts
				// it; with no break this case continues into case 3, refreshing the grid.
				case 2:
					if( _info != null ){
						_themeList.put(_rowid, _info);
						if( IsFilterTest(_info) ){
							// -1 appends at the end; any other value inserts at that index.
							int position = getInsertPositionAdapter();
							if( position == -1 )
								_themeArrayAdapter.add(_info);
							else
								_themeArrayAdapter.insert(_info, position);
						}
						renewalThemeNum();
					}
				case 3:
					_themeArrayAdapter.notifyDataSetChanged();
					break;
				case 5:
					Common.ShowMaintenanceToast();
					break;
				case 6:
					Toast toast = Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.theme_info_get_failed),
						Toast.LENGTH_LONG);
					toast.show();
					break;
				}
			}

			/**
			 * Only title sorting is positioned: using a Japanese collator it returns the first
			 * index whose title sorts after the new one when ascending, or before it when
			 * descending, and -1 if none does. Ascending with "A", "C" and new "B" gives 1. Other
			 * sort types and an empty adapter give 0, placing the theme first.
			 */
			private int getInsertPositionAdapter(){
				int count = _themeArrayAdapter.getCount();
				if( count > 0 ){
					switch( _sortType ){
					case Title:
						Collator collator = Collator.getInstance( Locale.JAPANESE );
						for( int index = 0; index < count; index++ ){
							ThemeInfo info = _themeArrayAdapter.getItem(index);
							int compare = collator.compare(info.getTitle(), _info.getTitle());
							if( ( _sortOrderAsc && compare>0 ) || ( !_sortOrderAsc && compare<0 ) )
								return index;
						}
						return -1;
					}
				}
				return 0;
			}
		}
	}

	/**
	 * Single downloader that takes one file name at a time from the shared queue until its flag is
	 * cleared.
	 */
	private class ThemeImageDownload implements Runnable {
		private volatile boolean _execute = true;
		public void SetExecute(boolean execute){
			_execute = execute;
		}

		public ThemeImageDownload(){
		}

		@Override
		public void run(){
			// The loop starts in the downloading state, so this start is matched by the end posted
			// the first time the queue is found empty.
			_handler.post( new HandlerPostRunnable(0) );
			_dbHelper.open();

			String imageFileDirectory = Utilities.GetDataDirectory(ThemeCatalogActivity.this);
			boolean downloading = true;
			int count = 0;

			try
			{
				// Checks the queue every millisecond while files are waiting and every second when
				// idle.
				while( _execute ){
					if( downloading )
						Thread.sleep(1);
					else
						Thread.sleep(1000);

					String imageFileName;
					synchronized( _imageFileDownloadQueue ){
						// Going idle posts a last grid refresh if any download succeeded since the
						// previous refresh, then ends the indicator; leaving idle posts a new
						// start, keeping starts and ends paired.
						if( _imageFileDownloadQueue.size() < 1 ){
							if( downloading ){
								if( count>0 ){
									_handler.post( new HandlerPostRunnable(3) );
									count = 0;
								}
								_handler.post( new HandlerPostRunnable(1) );
								downloading = false;
							}
							continue;
						}
						else if( !downloading ){
							downloading = true;
							_handler.post( new HandlerPostRunnable(0) );
						}
						imageFileName = _imageFileDownloadQueue.poll();
					}

					String imageFilePath = imageFileDirectory + imageFileName;
					// Only successful downloads count; every tenth triggers a grid refresh so new
					// images appear in batches.
					if( _httpMgr.downloadFile(
							getResources().getString(R.string.URL_ThemeCatalogImage)+imageFileName,
							imageFilePath) )
						count++;

					if( count >= 10 ){
						_handler.post( new HandlerPostRunnable(3) );
						count = 0;
					}
				}
			}
			catch( Exception ex ){
				//エラーのログ出力
				ex.printStackTrace();
			}
			finally{
				_dbHelper.close();
			}
		}

		//状態 0:更新開始 1:更新終了 3:リスト更新
		private class HandlerPostRunnable implements Runnable {
			private int _state;
			HandlerPostRunnable(int state){
				_state = state;
			}

			@Override
			public void run() {
				switch( _state ){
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

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.small_view:
			// Toggling saves the choice, applies it to every ThemeInfo, recomputes columns as in
			// onResume and binds the grid to a new adapter holding the same items in the same
			// order.
			_smallView = !_smallView;
			if( _smallView ){
				Analytics.SendEvent(ThemeCatalogActivity.this, "Application", "SmallView", "on", null );
				((Button)v).setBackgroundDrawable(getResources().getDrawable(R.drawable.small_view_select));
			}
			else{
				Analytics.SendEvent(ThemeCatalogActivity.this, "Application", "SmallView", "off", null );
				((Button)v).setBackgroundDrawable(getResources().getDrawable(R.drawable.small_view));
			}

			SharedPreferences.Editor editor = Dartslive_theme_changerActivity.getInstance().getSharedPref().edit();
			editor.putBoolean("ThemeLibrarySmallView", _smallView);
			editor.commit();

			for( ThemeInfo info : _themeList.values() )
				info.setSmallView( _smallView );

			GridView gridView = (GridView)findViewById(R.id.gridView_ThemeList);
			if( gridView != null ){
				float density = getResources().getDisplayMetrics().density;
				WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if( _smallView )
					gridView.setNumColumns((int)(display.getWidth() / (65.0f*density)));
				else
					gridView.setNumColumns((int)(display.getWidth() / (105.0f*density)));

				ThemeArrayAdapter themeArrayAdapterTmp = new ThemeArrayAdapter( this, false, 0 );
				int count = _themeArrayAdapter.getCount();
				for( int index=0; index<count; index++ ){
					themeArrayAdapterTmp.add(_themeArrayAdapter.getItem(index));
				}
				_themeArrayAdapter = themeArrayAdapterTmp;
				gridView.setAdapter(_themeArrayAdapter);
			}
			break;
		case R.id.page_begin:
			((GridView)findViewById(R.id.gridView_ThemeList)).setSelection(0);
			break;
		case R.id.page_end:
			((GridView)findViewById(R.id.gridView_ThemeList)).setSelection(_themeArrayAdapter.getCount());
			break;
		case R.id.button_sort:
			// The dialog reports its choice back through onSortSet.
			SortSetDialog dialog = new SortSetDialog(this, _sortType, _sortOrderAsc, _byType, true, false);
            dialog.SetSortSetListener(this);
            dialog.show();
			break;

		case R.id.filter_set:
			// The dialog gets the live filter list and reports back through onChangeFilter.
			FilterListDialog filterDialog = new FilterListDialog(this, _filterList, _searchType, false, true);
			filterDialog.SetChangeFilterListener(this);
			filterDialog.show();
			break;
		}
	}

	@Override
	public void onSortSet(ThemeSortType sortType, boolean sortOrderAsc, boolean byType) {
        _sortType = sortType;
        _sortOrderAsc = sortOrderAsc;
        _byType = byType;
        _themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, _byType));
        _themeArrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onChangeFilter(SearchType searchType) {
		ChangeFilter(searchType);
	}

	/**
	 * Rebuilds the adapter from _themeList. With filters, their SQL fragments are joined with AND
	 * when searchType is AND and with OR otherwise, e.g. "select * from theme_catalog as A where
	 * (f1 AND f2)", and each hit row's first column is matched to getSEQ. With no filters no query
	 * runs and every theme is shown.
	 */
	public void ChangeFilter(SearchType searchType) {
		TreeMap<Integer, Integer> hitID = new TreeMap<Integer, Integer>();
		if( _filterList.size() > 0 ){
			StringBuilder sql = new StringBuilder();
			for( FilterBase filter : _filterList ){
				// The operator goes before every fragment except the first.
				if( sql.length() > 0 )
					if( searchType == SearchType.AND )
						sql.append(" AND ");
					else
						sql.append(" OR ");
				sql.append(filter.getSQL());
			}
			sql.insert(0, "select * from theme_catalog as A where (");
			sql.append(")");

			_dbHelper.open();
			Cursor c = _dbHelper.rawQuery(sql.toString(), null);
			for( boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext() ){
				int id = c.getInt(0);
				hitID.put(id, id);
			}
			c.close();
			_dbHelper.close();
		}

		// Stored so IsFilterTest applies the same mode to themes added later.
		_searchType = searchType;
		_themeArrayAdapter.clear();
		for( ThemeInfo info : _themeList.values() ){
			if( _filterList.size() == 0 || hitID.containsKey(info.getSEQ()) )
				_themeArrayAdapter.add(info);
		}
		_themeArrayAdapter.sort(new ThemeComparator(_sortType, _sortOrderAsc, _byType));
		_themeArrayAdapter.notifyDataSetChanged();

		renewalThemeNum();
	}


	private class GridViewOnClick implements OnItemClickListener{
	     @Override
	     public void onItemClick(AdapterView<?> parent, View v, int position, long id){
	    	 ThemeInfo info = (ThemeInfo)parent.getItemAtPosition(position);
	    	 if( info != null ){
				ThemeLibraryPreviewDialog dialog = new ThemeLibraryPreviewDialog(ThemeCatalogActivity.this, info, false, 0);
				dialog.show();
	    	 }
	     }
	 }

	 private class GridViewOnLongClick implements OnItemLongClickListener, ThemePreviewMenuSelectListener{
	     @Override
	     public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
	    	 // Returning true consumes the long press when an item exists.
	    	 boolean ret = true;
	    	 ThemeInfo info = (ThemeInfo)parent.getItemAtPosition(position);
	    	 if( info != null ){
				ThemeLibraryPreviewDialog dialog = new ThemeLibraryPreviewDialog(ThemeCatalogActivity.this, info, true, 0);
				dialog.setOnThemeMenuSelect(this);
				dialog.show();
	    	 }
	    	 else
	    		 ret = false;
	    	 return ret;
	     }

		@Override
		public void onThemeMenuSelect(ThemeMenuID menuID, ThemeInfo info) {
			// The file is pushed to the front of the queue so it is fetched next, and the cached
			// preview named by the theme number padded to three digits (7 gives preview/007.jpg)
			// is deleted.
			if( menuID == ThemeMenuID.ReloadImage ){
				String fileName = info.getBitmapFileName();
				if( fileName != null && fileName.length()>0 ){
					synchronized( _imageFileDownloadQueue ){
						_imageFileDownloadQueue.addFirst(fileName);
					}
				}

				int no = Integer.valueOf(info.getThemeNo());
		    	String localFilePath = Utilities.GetDataDirectory(ThemeCatalogActivity.this.getApplicationContext())+String.format("preview/%03d.jpg", no);
		        File file=new File(localFilePath);
		        if( file.exists() )
		        	file.delete();
			}
		}
	}

	/**
	 * Shared by renewal and download: with both running the count is 2, and the indicator hides
	 * only when the second end brings it back to 0.
	 */
	private void renewalStart(){
		_refRenewalCount++;
		findViewById(R.id.progressBar_Refresh).setVisibility(View.VISIBLE);
	}
	private void renewalEnd(){
		_refRenewalCount--;
		if( _refRenewalCount == 0 )
			findViewById(R.id.progressBar_Refresh).setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the total theme count and, while filters are active, the shown count before it, e.g.
	 * "12 / " beside "340".
	 */
	private void renewalThemeNum(){
		TextView textView = (TextView)findViewById(R.id.textView_num);
		TextView textView_filterNum = (TextView)findViewById(R.id.textView_filterNum);
		textView.setVisibility(View.VISIBLE);
		if( _filterList.size() == 0 ){
			textView_filterNum.setVisibility(View.GONE);
		}
		else{
			textView_filterNum.setVisibility(View.VISIBLE);
			textView_filterNum.setText(String.format("%d / ", _themeArrayAdapter.getCount()));
		}
		textView.setTextColor(getResources().getColor(R.color.White));
		textView.setText(String.format("%d", _themeList.size()));
	}

	/**
	 * Full-screen overlay shown only during the initial load, separate from the refresh indicator.
	 */
	private void showProgress(){
		findViewById(R.id.FrameLayout_Progress).setVisibility(View.VISIBLE);
	}
	private void hideProgress(){
		findViewById(R.id.FrameLayout_Progress).setVisibility(View.GONE);
	}



	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			if( _filterList.size() > 0 ){
				_filterList.clear();
				ChangeFilter(_searchType);
			}
			else{
				if( _themeCatalogRenewal != null )
					_themeCatalogRenewal.SetExecute(false);
				if( _themeImageDownload != null )
					_themeImageDownload.SetExecute(false);
				finish();
				ret = super.onKeyDown(keyCode, event);
			}
		}
		else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}


	/**
	 * In-memory counterpart of the SQL filter: in OR mode a theme passes if any filter accepts it,
	 * in any other mode, including null, only if all do; with no filters it passes.
	 */
	private boolean IsFilterTest(ThemeInfo info){
		boolean ret = true;
		if( _filterList.size() > 0 ){
			if( _searchType == SearchType.OR ){
				ret = false;
				for( FilterBase filter : _filterList ){
					if( filter.Filter(info) ){
						ret = true;
						break;
					}
				}
			}
			else{
				for( FilterBase filter : _filterList ){
					if( !filter.Filter(info) ){
						ret = false;
						break;
					}
				}
			}
		}
		return ret;
	}
}
