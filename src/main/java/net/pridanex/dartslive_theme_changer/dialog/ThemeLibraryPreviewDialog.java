/*
 * Shows a preview dialog for a library theme while a background thread fetches the theme's preview
 * image and shop ID from the server and hands them back for display. The constructor builds the
 * view, starts the download thread and wires the click and touch handlers. It also shows a
 * purchase section when the theme has a purchase ID, and a reload-image menu when asked to. The
 * thread turns the image ID into a theme number, downloads or reuses a cached JPEG, and posts a
 * runnable through a Handler created with the dialog, so view changes run on the thread that built
 * it. Clicks open the shop page, pass the purchase ID to a MoveThemePurchaseListener, or report
 * ReloadImage to a ThemePreviewMenuSelectListener, and a click on any wired view closes the
 * dialog.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.Dartslive_theme_changerActivity;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.Utilities;
import net.pridanex.dartslive_theme_changer.httpManager;

public class ThemeLibraryPreviewDialog extends AlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener
{
	/**
	 * Background job that asks the server which theme number and shop belong to this image ID,
	 * makes sure the preview JPEG is on disk, and posts a HandlerPostRunnable to display it.
	 */
	class ThemePreviewDownloadRunnable implements Runnable
	{
		private String	_imageID;
		
		/**
		 * Joins the two longs as 8-digit lowercase hex halves; for example, {0x1a2b, 0xff} gives
		 * "00001a2b" + "000000ff" = "00001a2b000000ff".
		 */
		public ThemePreviewDownloadRunnable( long[] imageID )
		{
			//imageID[ 2 ]を16進数の文字列に戻して結合
			String imageIDHigh	= Long.toHexString( imageID[ 0 ] );	//imageID[ 0 ]・・・上位
			String imageIDLow	= Long.toHexString( imageID[ 1 ] );	//imageID[ 1 ]・・・下位
			int length	= imageIDHigh.length();
			// The padding loop runs 8 - length times, so text that already has 8 or more digits is
			// left uncut.
			for( int ct = 0; ct < 8 - length; ++ct ){
				//8桁に不足する分だけ前方にゼロパディング
				imageIDHigh	= "0" + imageIDHigh;
			}
			length	= imageIDLow.length();
			for( int ct = 0; ct < 8 - length; ++ct ){
				//8桁に不足する分だけ前方にゼロパディング
				imageIDLow	= "0" + imageIDLow;
			}
			_imageID	= imageIDHigh + imageIDLow;
		}
		
		@Override
		public void run()
		{
			try{
				// The auth string is split into its first five characters and the next five for
				// the authenticator; a string shorter than ten characters throws and ends up in
				// the catch below.
				String id_pass = Dartslive_theme_changerActivity.getInstance().getAuthInfo();
				_httpMgr.setAuthenticator( "www.theme-server.example", 80, id_pass.substring( 0, 5 ), id_pass.substring( 5, 10 ) );
				
				String getThemeNoURL = Common.GetString( R.string.URL_GetThemeNoShopID );
				String post = String.format( "imageID=%s", _imageID );
				// The reply is "number" or "number,shopID"; for example, "12,345" gives themeNo
				// "12" and shopID "345", while a reply without a comma leaves shopID empty.
				String theme_shop[] = _httpMgr.doPost( getThemeNoURL, post, false ).split( "," );
				String themeNo = theme_shop[0];
				String shopID = "";
				if( theme_shop.length == 2 ){
					shopID = theme_shop[1];
				}
				// An empty theme number means nothing is fetched or shown; a non-numeric one makes
				// Integer.valueOf throw, which the catch below handles.
				if( themeNo.length() > 0 ){
					int no = Integer.valueOf( themeNo );
					// The number is zero-padded to three digits: no = 12 gives "012.jpg" after the
					// preview URL base, and "preview/012.jpg" under the data directory.
					String previewImageURL = String.format( "%s%03d.jpg", Common.GetString( R.string.URL_ThemePreviewImage ), no );
					String localFilePath = Utilities.GetDataDirectory( _context ) + String.format( "preview/%03d.jpg", no );
					File file = new File( localFilePath );
					// A preview already on disk is reused without a new download, while a failed
					// download posts nothing, so the preview stays hidden.
					if( file.exists() == false ){
						//存在しないのでダウンロード
						if( _httpMgr.downloadFile( previewImageURL, localFilePath ) ){
							_handler.post( new HandlerPostRunnable( localFilePath, shopID ) );
						}
					}else{
						//既にダウンロードされているファイル
						_handler.post( new HandlerPostRunnable( localFilePath, shopID ) );
					}
				}
			}catch( Exception e )
			{
				// Network, parsing or auth failures are only logged, and the dialog simply keeps
				// showing no preview.
				Log.d( "", e.toString() );
			}
		}
		
		/**
		 * Runs through _handler, so it touches _dialogView on the thread that created the dialog
		 * rather than on the download thread.
		 */
		private class HandlerPostRunnable implements Runnable
		{
			private String _previewImagePath;
			private String _shopID;
			
			HandlerPostRunnable( String previewImagePath, String shopID )
			{
				_previewImagePath = previewImagePath;
				_shopID = shopID;
			}
			@Override
			public void run()
			{
				Bitmap bitmap = BitmapFactory.decodeFile( _previewImagePath );

				((ImageView)_dialogView.findViewById( R.id.imageView_ThemePreview )).setImageBitmap( bitmap );
				((ImageView)_dialogView.findViewById( R.id.imageView_ThemePreview )).setVisibility( View.VISIBLE );
				
				// The shop link appears only when the server reply had a second field; its text is
				// a fixed shop-search address with the shop ID appended, and onClick later opens
				// that text.
				if( _shopID.length() > 0 ){
					((TextView)_dialogView.findViewById( R.id.textView_ShopSearchURL )).setVisibility( View.VISIBLE );
					String shopSearchURL = "http://search.dartslive.jp/shop/" + _shopID;
					((TextView)_dialogView.findViewById( R.id.textView_ShopSearchURL )).setText( shopSearchURL );
				}
			}
		}
	}

	public interface ThemePreviewMenuSelectListener extends EventListener
	{
		public void onThemeMenuSelect( ThemeContextMenuDialog.ThemeMenuID menuID, ThemeInfo info );
	}
	public interface MoveThemePurchaseListener extends EventListener
	{
		public void onMoveThemePurchase( String purchaseURL );
	}
	private Context						_context;
	private ThemeInfo					_info;
	private httpManager					_httpMgr;
	private int							_currentCard;
	/**
	 * Created during construction, so it is bound to the looper of the thread that builds the
	 * dialog, which is where posted updates run.
	 */
	private Handler						_handler = new Handler();
	private View						_dialogView;
	/**
	 * When true, the list shows a single reload-image row.
	 */
	private boolean						_isMenu;
	private ThemePreviewMenuSelectListener	_menuSelectListener;
	
	private ThemePreviewDownloadRunnable	_themePreviewDownloadRunnable;
	private Thread							_themePreviewDownloadThread;
	
	private MoveThemePurchaseListener		_moveThemePurchaseListener;
	
	public ThemeLibraryPreviewDialog( Context context, ThemeInfo info, boolean isMenu, int currentCard )
	{
		super( context );
		try{
			_context				= context;
			_info 					= info;
			_httpMgr				= new httpManager();
			_isMenu					= isMenu;
			_currentCard			= currentCard;
			LayoutInflater inflater = LayoutInflater.from( context );
			_dialogView				= inflater.inflate( R.layout.theme_library_preview_dialog, null );
			requestWindowFeature( Window.FEATURE_NO_TITLE );

			// The thread starts before the rest of the view is wired, but after _dialogView and
			// _httpMgr are assigned, which the runnable and its posted update rely on.
			_themePreviewDownloadRunnable = new ThemePreviewDownloadRunnable( info.getImageIdKey() );
			_themePreviewDownloadThread = new Thread( _themePreviewDownloadRunnable );
			_themePreviewDownloadThread.start();

			((TextView)_dialogView.findViewById( R.id.textView_ThemeTitle )).setText( _info.getTitle() );
			((TextView)_dialogView.findViewById( R.id.textView_ThemeTitle )).setOnClickListener( this );
			((TextView)_dialogView.findViewById( R.id.textView_Type )).setText( _info.getTypeString() );
			((TextView)_dialogView.findViewById( R.id.textView_Type )).setOnClickListener( this );
			((ImageView)_dialogView.findViewById( R.id.imageView_ThemePreview )).setOnClickListener( this );
			((TextView)_dialogView.findViewById( R.id.textView_ShopSearchURL )).setOnClickListener( this );
			((TextView)_dialogView.findViewById( R.id.textView_ShopSearchURL )).setOnTouchListener( this );
			// The purchase section and its tappable link and basket appear only for a non-null,
			// non-empty purchase ID.
			if( info.getPurchaseID() != null && info.getPurchaseID().length() > 0 ){
				// A negative price hides the coin label; for example, a price of 0 still shows "0
				// <coin text>".
				if( info.getPrice() >= 0 ){
					((TextView)_dialogView.findViewById( R.id.textView_Coin )).setVisibility( View.VISIBLE );
					((TextView)_dialogView.findViewById( R.id.textView_Coin )).setText( String.format( "%d %s", _info.getPrice(), Common.GetString( R.string.common_coin ) ) );
					((TextView)_dialogView.findViewById( R.id.textView_Coin )).setOnClickListener( this );
				}
				_dialogView.findViewById( R.id.linearLayout_purchase ).setVisibility( View.VISIBLE );
				((TextView)_dialogView.findViewById( R.id.textView_purchaseURL )).setOnClickListener( this );
				((TextView)_dialogView.findViewById( R.id.textView_purchaseURL )).setOnTouchListener( this );
				((ImageView)_dialogView.findViewById( R.id.imageView_PurchaseBasket )).setOnClickListener( this );
				((ImageView)_dialogView.findViewById( R.id.imageView_PurchaseBasket )).setOnTouchListener( this );
			}
			
			// The list holds a plain string rather than a ThemeMenuID_Base, because onItemClick
			// ignores the position and always reports ReloadImage.
			if( _isMenu ){
				//画像再取得メニューだけ表示
				ArrayAdapter<String> adapter	= new ArrayAdapter<String>( context, android.R.layout.simple_list_item_1 );
				adapter.add( Common.GetString( R.string.reload_image ) );
				ListView listView	= (ListView)_dialogView.findViewById( R.id.listView_Menu );
				listView.setVisibility( View.VISIBLE );
				listView.setOnItemClickListener( this );
				listView.setAdapter( adapter );
			}

			setCancelable( true );
			setOnCancelListener( this );
			setView( _dialogView );
		}
		catch( Exception e ){
		}
	}
	/**
	 * A cancel only closes the dialog; unlike the context menu, no listener is told.
	 */
	@Override
	public void onCancel( DialogInterface dialog )
	{
	}
	
	@Override
	public void onClick( View v )
	{
		// Opens whatever URL text the background update placed in the shop link view, using an
		// ACTION_VIEW intent.
		if( v.getId() == R.id.textView_ShopSearchURL ){
			String url = ((TextView)_dialogView.findViewById( R.id.textView_ShopSearchURL )).getText().toString();
			Uri uri = Uri.parse( url );
			Intent intent = new Intent( Intent.ACTION_VIEW, uri );
			_context.startActivity( intent );
		}else if( v.getId() == R.id.textView_purchaseURL ||
					v.getId() == R.id.imageView_PurchaseBasket ){
			if( _moveThemePurchaseListener != null ){
				_moveThemePurchaseListener.onMoveThemePurchase( _info.getPurchaseID() );
			}
		}
		// Every click on a wired view ends here, so a tap on the title, type, preview image or
		// coin label just closes the dialog.
		this.dismiss();
	}
	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		TextView textView = null;
		// The link texts change their own color, and a touch on the basket icon recolors the
		// purchase link text instead.
		if( v.getId() == R.id.textView_ShopSearchURL ||
			v.getId() == R.id.textView_purchaseURL ){
			textView = (TextView)v;
		}else if( v.getId() == R.id.imageView_PurchaseBasket ){
			textView = (TextView)findViewById( R.id.textView_purchaseURL );
		}
		
		if( textView != null ){
			// Down sets the pressed text color, and up or cancel restores the normal one, which
			// gives feedback on touch.
			switch( event.getAction() ){
				case MotionEvent.ACTION_DOWN:
					textView.setTextColor( 0xFFFF8000 );
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					textView.setTextColor( 0xFF0080FF );
					break;
			}
		}
		// Returning false leaves the event unconsumed, so onClick still fires after the color
		// change.
		return false;
	}
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// The menu has one row, so any tap is reported as ReloadImage for the previewed theme.
		if( _menuSelectListener != null ){
			_menuSelectListener.onThemeMenuSelect( ThemeContextMenuDialog.ThemeMenuID.ReloadImage, _info );
		}
		this.dismiss();
	}
	
	public void setOnThemeMenuSelect( ThemePreviewMenuSelectListener listener )
	{
		_menuSelectListener = listener;
	}
	public void setOnMoveThemePurchase( MoveThemePurchaseListener listener )
	{
		_moveThemePurchaseListener = listener;
	}
}
