/*
 * Holds one theme's data for the list screens: title, image file name, type, sequence and theme
 * numbers, price and purchase ID, catalog date and sender, copy flags, two numeric key arrays,
 * labels, and view and selection flags. Four package-private constructors fill different subsets
 * of these for registered, card, catalog and priced themes; fields a constructor skips keep Java
 * defaults (null, 0, false). The key-check methods compare stored keys with arrays or hex strings,
 * the label methods keep a duplicate-free list of ints, and getTypeString turns the type into a
 * localized string.
 */
package net.pridanex.dartslive_theme_changer;

import android.content.Context;

import java.util.ArrayList;

public class ThemeInfo {
	private String _title;
	private int _themeNo;
	private String _bitmapFileName;
	private int _seq;
	
	/**
	 * Label ints kept free of duplicates by SetLabel; ThemeArrayAdapter shows label 0 as the
	 * favorite flag.
	 */
	private ArrayList<Integer> _labelList = new ArrayList<Integer>();
	
	/**
	 * Two-slot key set only by the catalog constructor and compared by IsCheckIdKey.
	 */
	private long[] _idKey = new long[2];
	/**
	 * Four slots: only the catalog constructor fills all four, the other constructors fill the
	 * first two.
	 */
	private long[] _imageIdKey = new long[4];
	private boolean _newTheme;
	
	private String _purchaseID;
	/**
	 * ThemeComparator sorts a price of -1 after all others; the catalog constructor sets 0.
	 */
	private int _price;

	private String _themeID;
	private String _date;
	private String _from;
	private boolean _copyAvailable;
	private int _copyFlag;

	// 共通項目
	private ThemeType _type;
	private boolean _powerUp;

	// 表示モード設定
	private boolean _smallView;
	
	// 現在選択されているかどうか
	private boolean _selected;
	
	/**
	 * コンストラクタ（現在登録されているテーマ用）
	 * 
	 * @param seq
	 * @param title
	 * @param bitmapFileName
	 * @param themeType
	 * @param imageIdKey1
	 * @param imageIdKey2
	 * @param themeNo
	 * @param newTheme
	 */
	ThemeInfo(int seq, String title, String bitmapFileName,
			ThemeType themeType, long imageIdKey1,
			long imageIdKey2, int themeNo, boolean newTheme, boolean smallView) {
		// Registered-theme form: sets the theme number, while price and purchase ID keep their
		// defaults.
		_seq = seq;
		_title = title;
		_themeNo = themeNo;
		_bitmapFileName = bitmapFileName;
		_type = themeType;
		_newTheme = newTheme;
		_smallView = smallView;
		
		_imageIdKey[0] = imageIdKey1;
		_imageIdKey[1] = imageIdKey2;
	}
	/**
	 * コンストラクタ（カード登録済みテーマ用）
	 * 
	 * @param seq
	 * @param title
	 * @param bitmapFileName
	 * @param themeType
	 * @param imageIdKey1
	 * @param imageIdKey2
	 * @param purchaseID
	 * @param price
	 * @param newTheme
	 */
	ThemeInfo(int seq, String title, String bitmapFileName,
			ThemeType themeType, long imageIdKey1,
			long imageIdKey2, String purchaseID, int price, boolean newTheme, boolean smallView) {
		// Card form sets no theme number, so it holds 0 and ThemeComparator's ID sort places it
		// last.
		_seq = seq;
		
		_title = title;
		_purchaseID = purchaseID;
		_price = price;
		_bitmapFileName = bitmapFileName;
		_type = themeType;
		_newTheme = newTheme;
		_smallView = smallView;

		_imageIdKey[0] = imageIdKey1;
		_imageIdKey[1] = imageIdKey2;
	}

	/**
	 * コンストラクタ（ＤＡＲＴＳにあるテーマカタログ用）
	 * 
	 * @param title
	 * @param fileName
	 * @param themeID
	 * @param date
	 * @param from
	 * @param type
	 * @param seq
	 * @param copyAvailable
	 * @param idKey1
	 * @param idKey2
	 * @param imageIdKey1
	 * @param imageIdKey2
	 * @param imageIdKey3
	 * @param imageIdKey4
	 * @param newTheme
	 */
	ThemeInfo(String title, String fileName, String themeID, String date,
			String from, ThemeType type, int seq, boolean copyAvailable,
			long idKey1, long idKey2, long imageIdKey1,
			long imageIdKey2, long imageIdKey3,
			long imageIdKey4, boolean newTheme, boolean smallView) {
		// Catalog form is the only constructor that sets date, sender, copy availability and both
		// key halves.
		_title = title;
		_bitmapFileName = fileName;
		_themeID = themeID;
		_date = date;
		_from = from;
		_type = type;
		_seq = seq;
		_copyAvailable = copyAvailable;
		_price = 0;
		_powerUp = false;
		_newTheme = newTheme;
		_smallView = smallView;

		_idKey[0] = idKey1;
		_idKey[1] = idKey2;
		
		_imageIdKey[0] = imageIdKey1;
		_imageIdKey[1] = imageIdKey2;
		_imageIdKey[2] = imageIdKey3;
		_imageIdKey[3] = imageIdKey4;
	}

	ThemeInfo(String title, String bitmapFileName, String themeID,
			ThemeType themeType, long imageIdKey1, long imageIdKey2,
			int price) {
		// Priced form: seq, date, sender and every flag keep their defaults, so newTheme and
		// smallView are false.
		_title = title;
		_bitmapFileName = bitmapFileName;
		_themeID = themeID;
		_type = themeType;
		_price = price;

		_imageIdKey[0] = imageIdKey1;
		_imageIdKey[1] = imageIdKey2;
	}

	public String getTitle() {
		return _title;
	}

	public int getThemeNo() {
		return _themeNo;
	}

	public String getBitmapFileName() {
		return _bitmapFileName;
	}
	public void setBitmapFileName( String fileName ) {
		_bitmapFileName = fileName;
	}

	public String getThemeID() {
		return _themeID;
	}

	public String getDate() {
		return _date;
	}

	public String getFrom() {
		return _from;
	}
	public void setFrom( String from ){
		_from = from;
	}

	public ThemeType getType() {
		return _type;
	}
	public void setType( ThemeType type ) {
		_type = type;
	}

	public boolean IsCopyAvailable() {
		return _copyAvailable;
	}

	public int getCopyFlag() {
		return _copyFlag;
	}
	
	public boolean IsNewTheme(){
		return _newTheme;
	}
	
	public boolean IsPowerUp() {
		return _powerUp;
	}
	public void SetPowerUp( boolean powerUp ) {
		this._powerUp = powerUp;
	}

	/**
	 * Returns the internal array itself, so writes by a caller change this theme's key.
	 */
	public long[] getIdKey() {
		return _idKey;
	}

	public long[] getImageIdKey() {
		return _imageIdKey;
	}

	public int getPrice() {
		return _price;
	}
	public void setPrice( int price ){
		this._price = price;
	}
	
	public String getPurchaseID(){
		return _purchaseID;
	}
	public void setPurchaseID( String purchaseID ){
		_purchaseID = purchaseID;
	}
	
	public boolean IsSelected(){
		return this._selected;
	}
	public void SetSelected( boolean selected ){
		this._selected = selected;
	}
	
	public boolean isSmallView() {
		return _smallView;
	}
	public void setSmallView(boolean smallView) {
		this._smallView = smallView;
	}
	
	/**
	 * Needs exactly two entries, since any other length is a mismatch; compares slot by slot and
	 * stops at the first difference.
	 */
	public boolean IsCheckIdKey( long[] idKey ){
		boolean result = true;
		
		if ( idKey.length != 2 ){
			result = false;
		} else {
			for( int ct = 0; ct < 2; ct++ ){
				if ( this._idKey[ct] != idKey[ct] ) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean IsCheckImageIdKey( long[] idKey ){
		boolean result = true;
		
		// Any length other than 4 returns false before any comparison.
		if ( idKey.length != 4 ){
			result = false;
		} else {
			for( int ct = 0; ct < 2; ct++ ){
				if ( this._imageIdKey[ct] != idKey[ct] ) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean IsCheckIdKey( String str ){
		boolean result = false;

		// Expects 16 hex digits split into two 8-digit halves, each parsed base 16 into a long;
		// "0000000A000000FF" gives {10, 255}. Another length returns false, and a non-hex digit
		// makes parseLong throw NumberFormatException.
		if ( str.length() == 16 ){
			long[] idKey = {0,0};
			idKey[0] = Long.parseLong(str.substring(0,8), 16);
			idKey[1] = Long.parseLong(str.substring(8,16), 16);
			
			result = true;
			for( int ct = 0; ct < 2; ct++ ){
				if ( this._idKey[ct] != idKey[ct] ) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean IsCheckImageIdKey( String str ){
		boolean result = false;

		// Same scheme with 32 hex digits split into four 8-digit longs.
		if ( str.length() == 32 ){
			long[] idKey = {0,0,0,0};
			idKey[0] = Long.parseLong(str.substring(0,8), 16);
			idKey[1] = Long.parseLong(str.substring(8,16), 16);
			idKey[2] = Long.parseLong(str.substring(16,24), 16);
			idKey[3] = Long.parseLong(str.substring(24,32), 16);
			
			result = true;
			for( int ct = 0; ct < 2; ct++ ){
				if ( this._imageIdKey[ct] != idKey[ct] ) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	public String getTypeString() {
		String str = "";

		// Reads the strings through the context returned by Common.GetContext; the default branch
		// leaves an empty string.
		Context context = Common.GetContext();
		// A null type makes this enum switch throw NullPointerException.
		switch ( _type ) {
		case Welcome:
			str = context.getResources().getString(R.string.theme_type_welcom);
			break;
		case Picture:
			str = context.getResources().getString(R.string.theme_type_picture);
			break;
		case TouchLive:
			str = context.getResources().getString(R.string.theme_type_touchlive);
			break;
		case Movie:
			str = context.getResources().getString(R.string.theme_type_movie);
			break;
		case Campaign:
			str = context.getResources().getString(R.string.theme_type_campaign);
			break;
		case Special:
			str = context.getResources().getString(R.string.theme_type_special);
			break;
		case Player:
			str = context.getResources().getString(R.string.theme_type_player);
			break;
		case RichBasic:
			str = context.getResources().getString(R.string.theme_type_richbasic);
			break;
		case Shop:
			str = context.getResources().getString(R.string.theme_type_shop);
			break;
		case App:
			str = context.getResources().getString(R.string.theme_type_app);
			break;
		case AppCP:
			str = context.getResources().getString(R.string.theme_type_app_cp);
			break;
		case MovieCP:
			str = context.getResources().getString(R.string.theme_type_movie_cp);
			break;
		case PictureCP:
			str = context.getResources().getString(R.string.theme_type_picture_cp);
			break;
		default:
			break;
		}

		return str;
	}

	public int getSEQ() {
		return _seq;
	}
	
	public void SetLabel( int label ) {
		// Linear scan that adds the label only when absent, so repeated calls leave a single copy.
		boolean isFind = false;
		for ( Integer l : _labelList) {
			// l is unboxed, so this compares int values rather than Integer references.
			if ( l == label ) {
				isFind = true;
				break;
			}
		}
		
		if ( !isFind ) {
			_labelList.add(label);
		}
	}
	
	public void RemoveLabel( int label ) {
		// Stops after the first match; since SetLabel blocks duplicates, that is the only one.
		for ( int ct = 0; ct < _labelList.size(); ct++ ) {
			if ( _labelList.get(ct) == label ) {
				// remove(int) removes by position here, not by the Integer value.
				_labelList.remove(ct);
				break;
			}
		}
	}
	
	public boolean IsLabel( int label ) {
		boolean result = false;
		for ( Integer l : _labelList) {
			if ( l == label ) {
				result = true;
				break;
			}
		}
		return result;
	}
}
