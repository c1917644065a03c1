/*
 * Builds a cancelable menu dialog for one theme or for a set of selected themes, and reports the
 * chosen action to a registered listener. Each constructor fills an ArrayAdapter with small
 * menu-item objects: toString supplies the row text and GetID gives the action. The single-theme
 * form also shows the theme's cached icon and details, while the multi-theme form hides them and
 * shows how many themes are selected. A tap in the list or a cancel goes to the listener set with
 * setOnThemeMenuSelect. It goes to onThemeMenuSelect when a single theme is held and to
 * onThemeMenuSelectMulti otherwise, with None meaning a cancel.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.Utilities;
import net.pridanex.dartslive_theme_changer.httpManager;

public class ThemeContextMenuDialog extends AlertDialog implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener
{
	/**
	 * The order of the constants matters, because valueOf(int) maps an ordinal back to a constant.
	 */
	public enum ThemeMenuID
	{
		ChangeTheme,		//テーマ変更
		PowerUp,			//パワーアップ
		Favorite,			//お気に入り設定
		ReleaseFavorite,	//お気に入り解除
		Label,				//ラベル設定
		ReloadImage,		//画像再取得
		CopyName,			//テーマ名コピー
		None,
		;
		/**
		 * Returns the constant at that ordinal, or None outside the range; with eight constants,
		 * valueOf(2) gives Favorite, while valueOf(-1) and valueOf(8) both give None.
		 */
		public static ThemeMenuID valueOf(int index)
		{
			ThemeMenuID[] values = ThemeMenuID.values();
			if(index < 0 || index >= values.length) return None;
			return values[index];
		}
	}

	/**
	 * Row model for the menu: each subclass only sets its action and a localized title in its
	 * constructor, and toString returns the title because ArrayAdapter uses it as the text of each
	 * simple_list_item_1 row; as inner classes they can only be created through a dialog instance.
	 */
	abstract public class ThemeMenuID_Base
	{
		protected ThemeMenuID _id;
		protected String _title;

		public ThemeMenuID GetID(){ return _id; }

		@Override
		public String toString()
		{
			return _title;
		}
	}
	public class ThemeMenuID_ChangeTheme extends ThemeMenuID_Base
	{
		public ThemeMenuID_ChangeTheme()
		{
			_title = Common.GetString( R.string.change_to_this_theme );
			_id = ThemeMenuID.ChangeTheme;
		}
	}
	public class ThemeMenuID_PowerUp extends ThemeMenuID_Base
	{
		public ThemeMenuID_PowerUp()
		{
			_title = Common.GetString( R.string.powerup );
			_id = ThemeMenuID.PowerUp;
		}
	}
	public class ThemeMenuID_Favorite extends ThemeMenuID_Base
	{
		public ThemeMenuID_Favorite()
		{
			_title = Common.GetString( R.string.set_favorites );
			_id = ThemeMenuID.Favorite;
		}
	}
	public class ThemeMenuID_ReleaseFavorite extends ThemeMenuID_Base
	{
		public ThemeMenuID_ReleaseFavorite()
		{
			_title = Common.GetString( R.string.clear_favorites );
			_id = ThemeMenuID.ReleaseFavorite;
		}
	}
	public class ThemeMenuID_Label extends ThemeMenuID_Base
	{
		public ThemeMenuID_Label()
		{
			_title = Common.GetString( R.string.set_label );
			_id = ThemeMenuID.Label;
		}
	}
	public class ThemeMenuID_ReloadImage extends ThemeMenuID_Base
	{
		public ThemeMenuID_ReloadImage()
		{
			_title = Common.GetString( R.string.reload_image );
			_id = ThemeMenuID.ReloadImage;
		}
	}
	public class ThemeMenuID_CopyName extends ThemeMenuID_Base
	{
		public ThemeMenuID_CopyName()
		{
			_title = Common.GetString( R.string.copy_name );
			_id = ThemeMenuID.CopyName;
		}
	}

	private Context			_context;
	private httpManager		_httpMgr;
	
	private ThemeInfo				_info;
	/**
	 * Set only by the multi-select constructor, while _info is set only by the single-theme one;
	 * the event handlers test _info for null to choose which listener method to call.
	 */
	private ArrayList<ThemeInfo>	_themeList;	//複数選択したメニュー表示
	
	private ThemeMenuSelectListener	_menuSelectListener;

	public ThemeContextMenuDialog( Context context, ThemeInfo info, httpManager httpMgr, int currentCard )
	{
		super( context );
		try{
			_context			= context;
			_info 				= info;
			_httpMgr			= httpMgr;
			_menuSelectListener	= null;
			_themeList			= null;
			
			// A missing theme ID jumps to the catch below, so no view, title or menu is set on the
			// dialog.
			if( _info.getThemeID() == null ){
				throw new Exception( "themeID is null" );
			}
			
			LayoutInflater inflater 	= LayoutInflater.from( context );
			final View dialogView		= inflater.inflate( R.layout.theme_context_menu_dialog, null );
			// The icon is read from the app data directory plus the theme's bitmap file name; if
			// the file is missing or cannot be decoded, decodeFile yields null and the ImageView
			// shows nothing.
			String localFilePath = Utilities.GetDataDirectory( context ) + _info.getBitmapFileName();
			Bitmap bitmap = BitmapFactory.decodeFile( localFilePath );
			
			((ImageView)dialogView.findViewById( R.id.imageView_ThemeIcon )).setImageBitmap( bitmap );
			((TextView)dialogView.findViewById( R.id.textView_ThemeTitle )).setText( _info.getTitle() );
			((TextView)dialogView.findViewById( R.id.textView_Date )).setText( _info.getDate() );
			((TextView)dialogView.findViewById( R.id.textView_From )).setText( _info.getFrom() );
			((TextView)dialogView.findViewById( R.id.textView_Type )).setText( _info.getTypeString() );
			// On API 11 and later the icon's background resource is removed; older versions keep
			// the one from the layout.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
				((ImageView)dialogView.findViewById( R.id.imageView_ThemeIcon )).setBackgroundResource( 0 );
			}

			//メニューセット
			ArrayAdapter<ThemeMenuID_Base> adapter;
			adapter	= new ArrayAdapter<ThemeMenuID_Base>( context, android.R.layout.simple_list_item_1 );
			adapter.add( new ThemeMenuID_ChangeTheme() );

			// Label 0 decides the second row: a theme carrying it gets ReleaseFavorite and any
			// other theme gets Favorite, so exactly one of the two appears.
			if( info.IsLabel( 0 ) ){
				//お気に入り解除
				adapter.add( new ThemeMenuID_ReleaseFavorite() );
			}else{
				adapter.add( new ThemeMenuID_Favorite() );
			}

			adapter.add( new ThemeMenuID_ReloadImage() );
			adapter.add( new ThemeMenuID_CopyName() );
			
			ListView listView	= (ListView)dialogView.findViewById(R.id.listView_Menu );
			// Routes row taps to onItemClick, which turns the tapped row back into its
			// ThemeMenuID.
			listView.setOnItemClickListener( this );
			listView.setAdapter(adapter);

			setTitle( Common.GetString( R.string.theme_menu ) );
			// The single-theme form shows no message line, because the details panel already
			// describes the theme.
			setMessage( null );
			setCancelable( true );
			setOnCancelListener( this );
			setView( dialogView );
		}
		catch( Exception e ){
			e.printStackTrace();
		}
	}
	//複数選択のコンテキストメニュー
	public ThemeContextMenuDialog( Context context, ArrayList<ThemeInfo> themeList, httpManager httpMgr, int currentCard )
	{
		super( context );
		try{
			_context			= context;
			_themeList			= themeList;
			_httpMgr			= httpMgr;
			_menuSelectListener	= null;
			_info = null;
			// A null or empty list jumps to the catch, leaving the dialog without content.
			if( themeList == null || themeList.size() == 0 ){
				throw new Exception( "theme" );
			}
			
			LayoutInflater inflater 	= LayoutInflater.from( context );
			final View dialogView		= inflater.inflate( R.layout.theme_context_menu_dialog, null );
			
			//テーマ画像、詳細情報を非表示
			dialogView.findViewById( R.id.linearLayout_ThemeInfo ).setVisibility( View.GONE );


			//メニューセット
			ArrayAdapter<ThemeMenuID_Base> adapter;
			adapter	= new ArrayAdapter<ThemeMenuID_Base>( context, android.R.layout.simple_list_item_1 );
			
			// Scans for both kinds of theme: a theme with label 0 enables ReleaseFavorite and one
			// without enables Favorite; for example, [labelled, unlabelled, ...] sets both flags
			// after two items and the loop stops early.
			boolean addFav = false;
			boolean releaseFav = false;
			for( ThemeInfo info : _themeList ){
				if( info.IsLabel( 0 ) ){
					releaseFav = true;
				}else{
					addFav = true;
				}
				if( addFav && releaseFav ) break;
			}
			// Either favorite row, or both, can appear, but unlike the single-theme menu there is
			// no ChangeTheme row.
			if( addFav ){
				adapter.add( new ThemeMenuID_Favorite() );
			}
			if( releaseFav ){
				//お気に入り解除
				adapter.add( new ThemeMenuID_ReleaseFavorite() );
			}
			adapter.add( new ThemeMenuID_ReloadImage() );
			adapter.add( new ThemeMenuID_CopyName() );
			
			ListView listView	= (ListView)dialogView.findViewById(R.id.listView_Menu );
			listView.setOnItemClickListener( this );
			listView.setAdapter(adapter);

			setTitle( Common.GetString( R.string.theme_menu ) );
			// Shows the selection count after the localized prefix; for example, three themes give
			// "<prefix> 3".
			setMessage( String.format( "%s %d", Common.GetString( R.string.selecting_theme ), _themeList.size() ) );
			setCancelable( true );
			setOnCancelListener( this );
			setView( dialogView );
		}
		catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	public void setOnThemeMenuSelect( ThemeMenuSelectListener listener )
	{
		_menuSelectListener = listener;
	}
	
	@Override
	public void onCancel( DialogInterface dialog )
	{
		// A cancel is reported as None so the caller learns that the dialog closed without a
		// choice.
		if( _menuSelectListener != null ){
			if( _info != null ){
				_menuSelectListener.onThemeMenuSelect( ThemeMenuID.None, _info );
			}else{
				_menuSelectListener.onThemeMenuSelectMulti( ThemeMenuID.None );
			}
		}
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// The adapter holds ThemeMenuID_Base objects, so the clicked row's item can be cast back
		// to read its action.
		ThemeMenuID_Base menuID_Base = (ThemeMenuID_Base)parent.getItemAtPosition( position );
		ThemeMenuID menuID = menuID_Base.GetID();
		
		if( _menuSelectListener != null ){
			if( _info != null ){
				_menuSelectListener.onThemeMenuSelect( menuID, _info );
			}else{
				_menuSelectListener.onThemeMenuSelectMulti( menuID );
			}
		}
		// The dialog closes after every tap, even when no listener is registered.
		this.dismiss();
	}

	/**
	 * Callback pair: the first carries the single theme shown, and the second is used when the
	 * dialog was built from a list.
	 */
	public interface ThemeMenuSelectListener extends EventListener
	{
		public void onThemeMenuSelect( ThemeMenuID menuID, ThemeInfo info );
		public void onThemeMenuSelectMulti( ThemeMenuID menuID );
	}
}
