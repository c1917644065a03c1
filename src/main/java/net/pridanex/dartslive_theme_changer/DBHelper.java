/*
 * Wraps one shared SQLite database, the "themelist" file at schema version 14, behind a single
 * process-wide instance. Initialize builds the instance and opens and closes it once. That makes
 * the inner SQLiteOpenHelper run onCreate for a fresh install or onUpgrade for an older file, and
 * onUpgrade records whether a version below 7 was found so callers can read IsUpgrade and
 * getOldVersion afterwards. Callers pair open and close around their work, and a reference count
 * keeps the connection alive until the last close. The query, insert, update, delete and execSQL
 * methods pass through to that connection and return null or -1, or do nothing, while it is
 * closed.
 */
package net.pridanex.dartslive_theme_changer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper {
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade with the old
	 * number, so each new step goes there and the same table shape goes into onCreate.
	 */
	private static final int DB_VERSION = 14;
  /**
   * Set by onUpgrade only when the stored schema was older than version 7; stays false on a fresh
   * install because onCreate never touches it.
   */
  private boolean _isUpgrade = false;
  /**
   * Schema version found before the upgrade that set _isUpgrade; stays 0 when no such upgrade ran.
   */
  private int _oldVersion = 0;
  /**
   * The single instance; null until Initialize has been called.
   */
  private static DBHelper _instance;
  /**
   * Number of open calls not yet matched by close; the connection is closed only when this drops
   * to zero.
   */
  private int _refOpenCount = 0;
  /**
   * Writable connection while at least one caller holds it open, null otherwise; every data method
   * checks it before use.
   */
  private SQLiteDatabase _database = null;
  private InnerDBHelper _innerDB ;

  /**
   * Non-static so the upgrade code can write the outer _isUpgrade and _oldVersion fields.
   */
  private class InnerDBHelper extends SQLiteOpenHelper {
      public InnerDBHelper(Context context){
          super(context,"themelist",null,DB_VERSION);
      }
      //DB作成時に呼ばれるメソッド
	@Override
	public void onCreate(SQLiteDatabase db) {
      // Builds the whole current schema in one pass; each table here should end with the same
      // columns that the chain of upgrade steps produces, since fresh and upgraded databases are
      // read by the same code.
      db.execSQL("create table card_data("		//カードの貯めこみテーブル
      		+ "_id integer primary key autoincrement,"
      		+ "priority integer not null,"
      		+ "card_name text not null ,"
      		+ "card_no text not null ,"		// ハイフンなし
      		+ "password text not null ,"
      		+ "theme_num integer,"	// 最後に保存したときのテーマの数
      		+ "read_page integer,"	// 最後に保存したときに読んだページ数
      		+ "readed_shop_theme_id integer DEFAULT 0 ,"	// 読んだ時点での最新のショップテーマのID
      		+ "raw_card_no text ,"
      		+ "raw_password text ,"
      		+ "change_card_group integer not null DEFAULT 0"
      		+ ");");		// 保存したカードグループ
      db.execSQL("create table last_read_page_data("
      		+ "_id integer primary key autoincrement,"
          + "card_id integer not null ,"	// どのカードの保存か
      		+ "type integer ,"	// ページタイプ
      		+ "page integer );");	// どのページか 

      db.execSQL("create table change_card_group("
      		+ "_id integer primary key autoincrement,"
      		+ "name text not null);");		// カードグループ
      
      // Has no _id column of its own; rows belong to a card only through card_id.
      db.execSQL("create table theme("				//テーマリストのテーブル   
            + "card_id integer not null ,"	// カードのID
            + "name text not null ,"
            + "date text not null ,"
            + "type integer ,"
            + "fromname text not null ,"
            + "filename text ,"
            + "id text ,"
            + "seq integer ,"
            + "copy_available integer ,"		// (0:使用不可, 1:使用可能)
            + "id_key1 integer ,"	// IDの構成要素
            + "id_key2 integer ,"	// IDの構成要素
            + "image_id_key1 integer ,"	// ID(画像)の構成要素
            + "image_id_key2 integer ,"	// ID(画像)の構成要素
            + "image_id_key3 integer ,"	// ID(画像)の構成要素
            + "image_id_key4 integer ,"	// ID(画像)の構成要素
            + "name_half text not null ,"
            + "fromname_half text not null);");

     db.execSQL("create table shop_theme("				//ショップテーマ一覧テーブル   
             + "card_id integer not null ,"	// カードのID
             + "name text not null ,"
             + "type integer ,"
             + "filename text ,"
             + "theme_id text ,"
             + "image_id_key1 integer ,"
             + "image_id_key2 integer ,"
             + "price integer );");

     db.execSQL("create table label_info("				//ラベル情報のテーブル   
             + "_id integer primary key autoincrement,"
             + "card_id integer not null ,"
             + "name text not null ,"
             + "color integer );");

     db.execSQL("create table theme_label("				//テーマラベル情報   
             + "_id integer primary key autoincrement,"
             + "card_id integer not null ,"
             + "label_id integer not null ,"	// ラベル情報テーブルへのID
             + "theme_seq integer not null );");	// テーマ情報テーブルへのkey

     db.execSQL("create table tab_info("				//タブ情報
             + "_id integer primary key autoincrement,"
             + "card_id integer not null ,"
             + "name text ,"	// タブ名
             + "filter_option integer );");	// フィルタリングオプション 0:and, 1:or

     db.execSQL("create table tab_filter("				//タブ情報のフィルタ条件
             + "card_id integer not null ,"	// カードのID
             + "tab_info_id integer not null ,"	// タブ情報テーブルへのID
             + "filter_kind integer not null ,"	// フィルタの種類 0：ready_name
             + "fromname text ,"			// from_name を含む
             + "title text ,"						// 検索文字列を含む
             + "theme_type integer ,"		// テーマの種類
             + "other_card_id integer ,"	// カードからチェック
             + "label_id integer ,"	// ラベルIDからチェック
             + "title_not_includes integer not null DEFAULT 0);");	// Titleを含まない

     db.execSQL("create table theme_catalog("				//テーマカタログ表
    		 + "_id integer primary key autoincrement,"
    		 + "name text not null ,"	// テーマのタイトル
    		 + "name_half text not null ,"	// テーマのタイトルの半角文字、記号だけの文字列
    		 + "type integer ,"	// テーマの種類
    		 + "image_id_key1 integer ,"	// ID(画像)の構成要素1
    		 + "image_id_key2 integer ,"	// ID(画像)の構成要素2
    		 + "image_file integer ,"	// オリジナルファイル 0:0611a, 1:0611a2
    		 + "copy integer ,"	// コピー0: 可、1： 不可
    		 + "theme_no integer);");	// ライブラリ登録の続き番号

     // Seeded below with one row whose _id is 0, so the table starts with exactly one row.
     db.execSQL("create table last_readed_catalog("
    		 + "_id integer not null);");				// テーマカタログ表 最後に読んだテーマIDを記憶

     // One ContentValues is reused for the three seed rows; clear() between them keeps a column
     // meant for one table from being sent with the next insert, which the insert would reject.
     ContentValues values = new ContentValues();
 		 values.put("_id", 0);
 		 db.insert("last_readed_catalog", null, values);

     // Single-row counter that starts at revision 0, like library_renewal_revision below.
     db.execSQL("create table library_revision("	// ライブラリの更新番号
    		 + "revision integer not null DEFAULT 0);");

 		values.clear();
 		values.put("revision", 0);
 		db.insert("library_revision", null, values);

     db.execSQL("create table library_renewal_temp("	// 新たに追加してライブラリに登録したテーマを一時的に覚えておく
    		 + "theme_no integer ,"
    		 + "name text ,"
    		 + "type integer ,"
    		 + "image_id text);");

     db.execSQL("create table library_renewal_revision("	// 新たに追加してライブラリに登録したテーマを一時的に覚えておく、バージョン用
    		 + "revision integer not null DEFAULT 0);");

 		values.clear();
 		values.put("revision", 0);
 		db.insert("library_renewal_revision", null, values);
 		
     db.execSQL("create table information("		// Webからの複数選択可能な情報
    		 + "card_id integer not null ,"	// カードのID
             + "type integer ,"						// 情報の種類
             + "group_id integer ,"				// どのグループの情報か
    		 + "invite_name text ,"				// フレンド承認リクエストの名前
             + "date integer );");					// 日付

     db.execSQL("create table shown_messages("	// Webからの一度のみ表示可能な情報
    		 + "message_id integer primary key);");

     db.execSQL("create table shown_version_up("	// バージョンアップ情報（既に表示済み）
    		 + "version_up_id integer primary key);");

     db.execSQL("create table available_purchase("				// 利用可能なショップテーマテーブル。
     		 + "_id integer primary key autoincrement,"
             + "card_id integer not null ,"	// カードのID
             + "name text not null ,"
     		 + "name_half text not null ,"	// テーマのタイトルの半角文字、記号だけの文字列
             + "type integer ,"
             + "image_id_key1 integer ,"	// ID(画像)の構成要素1
             + "image_id_key2 integer ,"	// ID(画像)の構成要素2
             + "image_file text ,"			// テーマファイル
             + "purchase_id text not null,"
             + "price integer );");
  			}

  		// DBのバージョンが変わったときに呼び出される
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// oldVersion，newVersion：変更前，変更後DBのバージョン

			if (oldVersion == 1) {		
				// Applies only to a database at exactly version 1, adding the card counters and
				// the theme ID key columns that onCreate already includes.
				db.execSQL("alter table card_data add column theme_num integer;");
				db.execSQL("alter table card_data add column read_page integer;");				
				db.execSQL("alter table theme add column id_key1 integer;");
				db.execSQL("alter table theme add column id_key2 integer;");
				db.execSQL("alter table theme add column image_id_key1 integer;");
				db.execSQL("alter table theme add column image_id_key2 integer;");
				db.execSQL("alter table theme add column image_id_key3 integer;");
				db.execSQL("alter table theme add column image_id_key4 integer;");
			}

			// Every step from here tests oldVersion < N, so steps run cumulatively in ascending
			// order: a database at version 8 runs the steps for 9 through 14, and one at version 2
			// runs every step from 3 on. This step only flags the upgrade; the < 7 step sets the
			// same fields, so any version below 7 ends with _isUpgrade true.
			if (oldVersion < 3) {
				_isUpgrade = true;
				_oldVersion = oldVersion;
			}

			if (oldVersion < 4) {
				// DEFAULT 0 gives cards that already exist a value, then shop_theme is created as
				// in onCreate.
				db.execSQL("alter table card_data add column readed_shop_theme_id integer " + "DEFAULT 0 ;");
		        db.execSQL("create table shop_theme("				//ショップテーマ一覧テーブル   
			             + "card_id integer not null ,"	// カードのID
			             + "name text not null ,"
			             + "type integer ,"
			             + "filename text ,"
			             + "theme_id text ,"
			             + "image_id_key1 integer ,"
			             + "image_id_key2 integer ,"
			             + "price integer );");
			}

			if (oldVersion < 5) {
			     db.execSQL("create table label_info("				//ラベル情報のテーブル   
			             + "_id integer primary key autoincrement,"
			             + "card_id integer not null ,"
			             + "name text not null ,"
			             + "color integer );");

			     db.execSQL("create table theme_label("				//テーマラベル情報   
			             + "_id integer primary key autoincrement,"
			             + "card_id integer not null ,"
			             + "label_id integer not null ,"	// ラベル情報テーブルへのID
			             + "theme_seq integer not null );");	// テーマ情報テーブルへのkey			
			}
 
			if (oldVersion < 6) {
				db.execSQL("create table tab_info("				//タブ情報
			             + "_id integer primary key autoincrement,"
			             + "card_id integer not null ,"
			             + "name text ,"	// タブ名
			             + "filter_option integer );");	// フィルタリングオプション 0:and, 1:or

			    // Created without title_not_includes; the version 10 step adds it, so the result
			    // matches onCreate.
			    db.execSQL("create table tab_filter("				//タブ情報のフィルタ条件
			             + "card_id integer not null ,"	// カードのID
			             + "tab_info_id integer not null ,"	// タブ情報テーブルへのID
			             + "filter_kind integer not null ,"	// フィルタの種類 0：ready_name
			             + "fromname text ,"			// from_name を含む
			             + "title text ,"						// 検索文字列を含む
			             + "theme_type integer ,"		// テーマの種類
			             + "other_card_id integer ,"	// カードからチェック
			             + "label_id integer );");	// ラベルIDからチェック			
			}

		    if (oldVersion < 7) {
		    	_isUpgrade = true;
				_oldVersion = oldVersion;
				// A NOT NULL column can only be added to a table that may already hold rows if it
				// has a default; '' fills the themes already stored.
				db.execSQL("alter table theme add column name_half text not null DEFAULT '';");
				db.execSQL("alter table theme add column fromname_half text not null DEFAULT '';");
		    }
		    
		    if (oldVersion < 8) {
			    db.execSQL("create table theme_catalog("				//テーマカタログ表
			    		 + "_id integer primary key autoincrement,"
			    		 + "name text not null ,"	// テーマのタイトル
			    		 + "name_half text not null ,"	// テーマのタイトルの半角文字、記号だけの文字列
			    		 + "type integer ,"	// テーマの種類
			    		 + "image_id_key1 integer ,"	// ID(画像)の構成要素1
			    		 + "image_id_key2 integer ,"	// ID(画像)の構成要素2
			    		 + "image_file integer ,"	// オリジナルファイル 0:0611a, 1:0611a2
			    		 + "copy integer);");	// コピー0: 可、1： 不可

			     // Seeded with one row whose _id is 0, matching onCreate.
			     db.execSQL("create table last_readed_catalog("
			    		 + "_id integer not null);");				// テーマカタログ表 最後に読んだテーマIDを記憶

			     ContentValues values = new ContentValues();
			 		 values.put("_id", 0);
			 		 db.insert("last_readed_catalog", null, values);
		    }

		    if (oldVersion < 9) {
		    	db.execSQL("create table information("		// Webからの複数選択可能な情報
		    					+ "card_id integer not null ,"	// カードのID
		    					+ "type integer ,"						// 情報の種類
		    					+ "group_id integer ,"				// どのグループの情報か
		    					+ "invite_name text ,"				// フレンド承認リクエストの名前
		    					+ "date integer );");					// 日付

		     	db.execSQL("create table shown_messages("	// Webからの一度のみ表示可能な情報
					 						+ "message_id integer primary key);");

		     	db.execSQL("create table shown_version_up("	// バージョンアップ情報（既に表示済み）
		     						+ "version_up_id integer primary key);");
		    	
		    	// tryExecSql is used for these column additions so an exception, such as one for a
		    	// column that already exists, does not stop the remaining steps.
		    	tryExecSql(db, "alter table card_data add column raw_card_no text;");
		    	tryExecSql(db, "alter table card_data add column raw_password text;");
		    	tryExecSql(db, "alter table card_data add column change_card_group integer not null DEFAULT 0;");

		    	db.execSQL("create table change_card_group("		// カードグループ
		    					+ "_id integer primary key autoincrement,"
		    					+ "name text not null);");	
		    }

		    if (oldVersion < 10) {
		    	tryExecSql(db, "alter table tab_filter add column title_not_includes integer not null DEFAULT 0;");
		    }

		    if (oldVersion < 11) {
		    	 db.execSQL("create table last_read_page_data("
		      		+ "_id integer primary key autoincrement,"
		          + "card_id integer not null ,"	// どのカードの保存か
		      		+ "type integer ,"	// ページタイプ
		      		+ "page integer );");	// どのページか

		    	 // After creating last_read_page_data, every theme row gets id set to '' and type
		    	 // set to 0; a null where clause means all rows.
		    	 ContentValues values = new ContentValues();
		    	 values.clear();
		    	 values.put("id", "");
		    	 values.put("type", 0);
				 db.update("theme", values, null, null);
		    }

		    if (oldVersion < 12) {
		    	// Adds theme_no to the catalog, seeds both library revision counters with 0, and
		    	// resets type to 0 on every catalog row.
		    	tryExecSql(db, "alter table theme_catalog add column theme_no integer;");


			     db.execSQL("create table library_revision("	// ライブラリの更新番号
			    		 + "revision integer not null DEFAULT 0);");

			 		ContentValues values = new ContentValues();
			 		values.clear();
			 		values.put("revision", 0);
			 		db.insert("library_revision", null, values);
			 		
			 		values.clear();
			 		values.put("type", 0);
					db.update("theme_catalog", values, null, null);

				     db.execSQL("create table library_renewal_temp("	// 新たに追加してライブラリに登録したテーマを一時的に覚えておく
				    		 + "theme_no integer ,"
				    		 + "name text ,"
				    		 + "type integer ,"
				    		 + "image_id text);");

				     db.execSQL("create table library_renewal_revision("	// 新たに追加してライブラリに登録したテーマを一時的に覚えておく
				    		 + "revision integer not null DEFAULT 0);");

			 		values.clear();
			 		values.put("revision", 0);
			 		db.insert("library_renewal_revision", null, values);
		    }

		    if (oldVersion < 13) {
		     	// Created without price; the version 14 step adds it.
		     	db.execSQL("create table available_purchase("				// 利用可能なショップテーマテーブル。
		            + "_id integer primary key autoincrement,"
		            + "card_id integer not null ,"	// カードのID
		            + "name text not null ,"
		    		+ "name_half text not null ,"	// テーマのタイトルの半角文字、記号だけの文字列
		            + "type integer ,"
		            + "image_id_key1 integer ,"	// ID(画像)の構成要素1
		            + "image_id_key2 integer ,"	// ID(画像)の構成要素2
		            + "image_file text ,"			// テーマファイル
		            + "purchase_id text not null);");
		    }

		    if (oldVersion < 14) {
				// Adds price where it is missing, then empties available_purchase, so no row from
				// before the price column survives the upgrade.
				tryExecSql(db, "alter table available_purchase add column price integer;");
				
				db.delete("available_purchase", null, null);
		    }
		}
		
  }

  /**
   * Only meaningful after Initialize, since the flag is set while the database is first opened.
   */
  public boolean IsUpgrade(){ return _isUpgrade;}
  public int getOldVersion() { return _oldVersion; }
  
  /**
   * Does nothing after the first call. The open/close pair forces getWritableDatabase, so onCreate
   * or onUpgrade has finished before Initialize returns; the count then returns to zero and the
   * connection is closed again.
   */
  public static void Initialize(Context context)
  {
	  if ( _instance == null ) {
		  _instance = new DBHelper(context);
		  _instance.open();
		  _instance.close();
	  }
  }
  /**
   * Returns null until Initialize has run.
   */
  public static DBHelper getInstance()
  {
	  return _instance;
  }

  //コンストラクタ
  private DBHelper(Context context){
     _innerDB = new InnerDBHelper(context);
  }

  /**
   * Counts every call, and only a call that finds no connection opens one. Example: open, open,
   * close leaves the count at 1 and the connection open; a second close drops it to 0 and closes
   * it.
   */
  public synchronized void open(){
	 _refOpenCount++;
	 if ( _database == null ) {
		 _database = _innerDB.getWritableDatabase();
	 }
  }

  /**
   * Extra close calls clamp the count at 0 instead of letting it go negative, so a later open
   * still opens the database.
   */
  public synchronized void close(){
	 _refOpenCount--;
	 if ( _refOpenCount <= 0 ) {
		 _refOpenCount = 0;
		 if ( _database != null ) {
			 _database.close();
			 _database = null;
		 }
	 }
  }

  /**
   * All data methods are synchronized on this instance together with open and close, so no other
   * thread can close the connection during one of these calls. Returns null while no caller holds
   * the database open; the caller closes any returned cursor.
   */
  public synchronized Cursor query(
          String table,String[] columns, String selection,
          String[] selectionArgs, String groupBy, String having,
          String orderBy){
		if ( _database != null ) {
			return _database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
		return null;
  }

  /**
   * Same as above with a limit clause such as "10".
   */
  public synchronized Cursor query(
          String table,String[] columns, String selection,
          String[] selectionArgs, String groupBy, String having,
          String orderBy, String limit){
		if ( _database != null ) {
			return _database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
		return null;
  }

  /**
   * Adds a DISTINCT flag in front of the same arguments as the limit variant.
   */
  public synchronized Cursor query(
          boolean distinct,
          String table,
          String[] columns,
          String selection,
          String[] selectionArgs,
          String groupBy,
          String having,
          String orderBy,
          String limit){
		if ( _database != null ) {
			return _database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
		return null;
  }

  /**
   * Runs raw SQL with ? placeholders filled from selectionArgs; null while closed.
   */
  public synchronized Cursor rawQuery(String sql,String[] selectionArgs){
		if ( _database != null ) {
			return _database.rawQuery(sql, selectionArgs);
		}
		return null;
  }

  /**
   * Returns the number of rows changed, or -1 while closed; a real update never returns a negative
   * count.
   */
  public synchronized int update(String table,
          ContentValues values,
          String whereClause,
          String[] whereArgs){
	  if ( _database != null ) {
		  return _database.update(table, values, whereClause, whereArgs);
	  }
	  return -1;
  }

  /**
   * Returns the new rowid, or -1 while closed; SQLiteDatabase.insert also returns -1 when the
   * insert fails, so the two cases look the same to callers.
   */
  public synchronized long insert(String table, String nullColumnHack, ContentValues values){
	  if ( _database != null ) {
		  return _database.insert(table, nullColumnHack, values);
	  }
	  return -1;
  }
  
  /**
   * Returns the number of rows deleted, or -1 while closed.
   */
  public synchronized int delete(String table, String whereClause, String[] whereArgs){
	  if ( _database != null ) {
		  return _database.delete(table, whereClause, whereArgs);
	  }
	  return -1;
  }

  /**
   * Skips the statement without any signal when no connection is open.
   */
  public synchronized void execSQL(String sql){
		if ( _database != null ) {
			_database.execSQL(sql);
		}
  }

  public synchronized void execSQL(String sql, Object[] bindArgs){
		if ( _database != null ) {
			_database.execSQL(sql, bindArgs);
		}
  }

  /**
   * Called only from onUpgrade on the database it was handed; any exception from the statement is
   * discarded so the upgrade carries on.
   */
  private void tryExecSql(SQLiteDatabase db, String sql)
  {
	  try {
		  db.execSQL(sql);
	  }
	  catch ( Exception e ) {}
  }
}
