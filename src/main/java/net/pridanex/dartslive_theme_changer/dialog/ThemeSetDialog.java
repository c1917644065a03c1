/*
 * Shows a confirmation dialog for switching the account's active theme to one ThemeInfo, or to a
 * random theme, and on confirmation runs the switch as a two-request web exchange. The constructor
 * fills the dialog's view, starts a background thread that resolves and loads a preview image, and
 * sets up a title popup menu whose choices go to a ThemeMenuSelectListener. When the positive
 * button is pressed, worker threads make the HTTP requests and post each response back through the
 * shared Handler, which parses it and decides the next step. The fields _url and _result pass data
 * from each worker thread to the Handler callback that follows it, so the steps must run in order.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.EventListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridanex.dartslive_theme_changer.Analytics;
import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.Dartslive_theme_changerActivity;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.Utilities;
import net.pridanex.dartslive_theme_changer.httpManager;
import net.pridanex.dartslive_theme_changer.dialog.ThemeContextMenuDialog.ThemeMenuID;
import net.pridanex.dartslive_theme_changer.dialog.ThemeContextMenuDialog.ThemeMenuSelectListener;

/**
 * The Class ThemeSetDialog.
 */
public class ThemeSetDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    
    /** The _context. */
    private Context _context;
    
    /** The _theme info. */
    private ThemeInfo _info;
    
    /** The _http mgr. */
    private httpManager _httpMgr;
    
    /** The _handler. */
    private Handler _handler = new Handler();
    
    /** The _url. */
    private String _url;

    /** The _theme preview download runnable. */
    private ThemePreviewDownloadRunnable _themePreviewDownloadRunnable;
    
    /** The _theme change listener. */
    private ThemeChangeListener _themeChangeListener;

    /** The _menu select listener. */
    private ThemeMenuSelectListener _menuSelectListener;
    
    /** The _result. */
    private String _result;
    
    /** The _card no. */
    private String _cardNo;
    
    /** The _password. */
    private String _password;
    
    /** The _random. */
    private boolean _random;
    
    /** The _dialog view. */
    private View _dialogView;

    /** The _theme preview download thread. */
    private Thread _themePreviewDownloadThread;
    
    /**
     * Instantiates a new theme set dialog.
     *
     * @param context the context
     * @param random the random
     * @param info the info
     * @param httpMgr the http mgr
     * @param card_no the card_no
     * @param password the password
     * @param listener the listener
     * @param menuListener the menu listener
     */
    public ThemeSetDialog(Context context, boolean random, ThemeInfo info, httpManager httpMgr, String card_no, String password, ThemeChangeListener listener, ThemeMenuSelectListener menuListener) {
        // Any exception thrown after this call is swallowed by the empty catch at the end, so
        // construction always returns, though setup may stop part way through.
        super(context);
        try {
            _context = context;
            _info = info;
            _httpMgr = httpMgr;
            _themeChangeListener = listener;
            _menuSelectListener = menuListener;
            _random = random;
            _cardNo = card_no;
            _password = password;
            
            // A theme without an ID aborts setup here, before any view, title or button is set;
            // onClick checks the ID again for this reason.
            if (_info.getThemeID() == null) {
                throw new Exception("themeID is null");
            }
            
            LayoutInflater inflater = LayoutInflater.from(context);
            _dialogView = inflater.inflate(R.layout.theme_set_dialog, null);
            // Random mode hides the real theme: the icon is a fixed drawable, every text field
            // shows placeholder marks, and the preview is hidden with no download started.
            if (random) {
                ((ImageView) _dialogView.findViewById(R.id.imageView_ThemeIcon)).setImageResource(R.drawable.menu_random);
                ((TextView) _dialogView.findViewById(R.id.textView_ThemeTitle)).setText("???");
                ((TextView) _dialogView.findViewById(R.id.textView_Date)).setText("???");
                ((TextView) _dialogView.findViewById(R.id.textView_From)).setText("???");
                ((TextView) _dialogView.findViewById(R.id.textView_Type)).setText("???");
                _dialogView.findViewById(R.id.imageView_ThemePreview).setVisibility(View.GONE);
            } else {
                // The preview lookup starts on its own thread right away. It writes into
                // _dialogView only through _handler, so the view must be inflated above before any
                // result is posted.
                _themePreviewDownloadRunnable = new ThemePreviewDownloadRunnable(info.getImageIdKey());
                _themePreviewDownloadThread = new Thread(_themePreviewDownloadRunnable);
                _themePreviewDownloadThread.start();
                
                // The icon comes from a cached file in the app data directory;
                // BitmapFactory.decodeFile returns null when the file is absent, which leaves the
                // icon empty rather than failing.
                String localFilePath = Utilities.GetDataDirectory(context) + _info.getBitmapFileName();
                Bitmap bitmap = BitmapFactory.decodeFile(localFilePath);
                ((ImageView) _dialogView.findViewById(R.id.imageView_ThemeIcon)).setImageBitmap(bitmap);
                ((TextView) _dialogView.findViewById(R.id.textView_ThemeTitle)).setText(_info.getTitle());
                ((TextView) _dialogView.findViewById(R.id.textView_Date)).setText(_info.getDate());
                ((TextView) _dialogView.findViewById(R.id.textView_From)).setText(_info.getFrom());
                ((TextView) _dialogView.findViewById(R.id.textView_Type)).setText(_info.getTypeString());
            }
            
            // Honeycomb+の場合背景を透過させる
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((ImageView) _dialogView.findViewById(R.id.imageView_ThemeIcon)).setBackgroundResource(0);
            }
            
            // The custom title holds the dialog title text and a menu icon that opens the theme
            // popup menu.
            View titleView = inflater.inflate(R.layout.theme_set_dialog_title, null);
            ((TextView) titleView.findViewById(R.id.textView_dialog_title)).setText(Common.GetString(R.string.set_theme_title));
            ImageView menuIcon = (ImageView) titleView.findViewById(R.id.imageButton_theme_menu);

            // On Honeycomb and later the title text gets a fixed opaque ARGB colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                TextView titleTextView = (TextView) titleView.findViewById(R.id.textView_dialog_title);
                titleTextView.setTextColor(0xFF31B6E7);
            }
            // The menu is built again on each tap, so the favourite or not-favourite variant
            // always matches the theme's current label 0 state.
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.SendEvent(Dartslive_theme_changerActivity.getInstance(), "MainScreen", "SetThemeDialog", "OpenPopupMenu", null);
                    PopupMenu popup = new PopupMenu(Dartslive_theme_changerActivity.getInstance(), v);
                    // Label 0 is treated as the favourite flag: when it is set, the menu offers to
                    // clear the favourite, otherwise to add it.
                    if (_info.IsLabel(0)) {
                        popup.inflate(R.menu.theme_menu_favorite);
                    } else {
                        popup.inflate(R.menu.theme_menu_not_favorite);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            
                            // Item IDs are mapped to ThemeMenuID values. Any ID not listed still
                            // reaches the listener, as ThemeMenuID.None, together with the theme.
                            if (_menuSelectListener != null) {
                                ThemeMenuID menuId = ThemeMenuID.None;
                                switch (item.getItemId()) {
                                case R.id.menu_clear_favorite:
                                    menuId = ThemeMenuID.ReleaseFavorite;
                                    break;
                                case R.id.menu_reload_image:
                                    menuId = ThemeMenuID.ReloadImage;
                                    break;
                                case R.id.menu_copy_name:
                                    menuId = ThemeMenuID.CopyName;
                                    break;
                                case R.id.menu_favorite:
                                    menuId = ThemeMenuID.Favorite;
                                    break;
                                default:
                                    break;
                                }
                                _menuSelectListener.onThemeMenuSelect(menuId, _info);
                            }
                            
                            // Returning false reports the click as not consumed; the popup closes
                            // on a selection either way.
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            // Both buttons route to this class's onClick, and only BUTTON_POSITIVE acts; the
            // cancel button and a back-press cancel (via onCancel) do nothing beyond closing the
            // dialog.
            setCustomTitle(titleView);
            if (random) {
                setMessage(Common.GetString(R.string.message_confirm_random_change));
            } else {
                setMessage(Common.GetString(R.string.change_to_this_theme));
            }
            setButton(Common.GetString(R.string.common_set), this);
            setButton2(Common.GetString(R.string.common_cancel), this);
            setCancelable(true);
            setOnCancelListener(this);
            setView(_dialogView);
        } catch (Exception e) {
        }
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The theme change is a chain of two background requests, each followed by a step on the
        // Handler's thread. Step 1 logs in and loads the "mine" page to find a download key; step
        // 2 sends the change request with that key and checks the resulting page. Every failure
        // path calls onThemeChanged(null).
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // The ID check repeats the constructor's, because a construction aborted by a null ID
            // would still produce a dialog.
            if (_info.getThemeID() != null) {
                // Step1
                _url = _context.getResources().getString(R.string.URL_ThemeMine, 1,
                        0, 0);

                Thread thread = new Thread(
                        new Runnable() {
                            public void run() {
                                // The card number, password and step-1 target URL are each
                                // URL-encoded into the auth-redirect URL, so one GET both logs in
                                // and returns the target page.
                                String authURL = Common.GetContext().getString(R.string.URL_AuthRedirect, URLEncoder.encode(_cardNo), URLEncoder.encode(_password), URLEncoder.encode(_url));
                                // _result is written on this worker thread and read only in the
                                // Runnable posted next, which keeps the write before the read.
                                _result = _httpMgr.doGet(authURL, false);
                                _handler.post(new Runnable() {
                                    public void run() {
                                        // Step2
                                        Pattern dlSecKeyPattern = Pattern.compile(_context.getString(R.string.Pattern_DlSecKey), Pattern.MULTILINE);
                                        // A null response is matched as an empty string, so it
                                        // falls through to the failure callback instead of
                                        // throwing.
                                        Matcher dlSecKeyMatcher = dlSecKeyPattern.matcher(_result != null ? _result : "");
                                        if (dlSecKeyMatcher.find()) {
                                            // Group 1 of the key pattern is the key itself; the
                                            // change URL is the change endpoint, then the theme
                                            // ID, then the key parameter and the key.
                                            String dlSecKey = dlSecKeyMatcher.group(1);
                                            _url = _context.getResources().getString(R.string.URL_ThemeChange)
                                                            + _info.getThemeID()
                                                            + _context.getString(R.string.URL_DlSecKeyParam) + dlSecKey;
                                            // Step 2 starts only after the key has been parsed on
                                            // the Handler thread, because it needs the _url built
                                            // just above.
                                            Thread thread2 = new Thread(
                                                    new Runnable() {
                                                        public void run() {
                                                            _result = _httpMgr.doGet(_url, false);
                                                            _handler.post(new Runnable() {
                                                                public void run() {
                                                                    // Success means the page returned after the change
                                                                    // names this theme as current: the name in group 1
                                                                    // must equal the title exactly. A missing page, a
                                                                    // failed match or any other name counts as failure.
                                                                    if (_result != null) {
                                                                        Pattern nowThemePattern = Pattern.compile(_context.getResources().getString(R.string.Pattern_NowThemeName), Pattern.MULTILINE);
                                                                        Matcher nowThemeMatcher = nowThemePattern.matcher(_result);
                                                                        if (nowThemeMatcher.find()) {
                                                                            String name = nowThemeMatcher.group(1);
                                                                            if (name.equals(_info.getTitle())) {
                                                                                if (_themeChangeListener != null) {
                                                                                    // A confirmed change is reported through
                                                                                    // onThemeRandomChanged in random mode and through
                                                                                    // onThemeChanged otherwise, both with the chosen
                                                                                    // ThemeInfo.
                                                                                    if (_random) {
                                                                                        _themeChangeListener.onThemeRandomChanged(_info);
                                                                                    } else {
                                                                                        _themeChangeListener.onThemeChanged(_info);
                                                                                    }
                                                                                }
                                                                                // Returning here skips the failure callback below,
                                                                                // so the listener gets exactly one call per request
                                                                                // chain.
                                                                                return;
                                                                            }
                                                                        }
                                                                    }
                                                                    // A null ThemeInfo tells the listener that the
                                                                    // change could not be confirmed.
                                                                    if (_themeChangeListener != null) {
                                                                        _themeChangeListener.onThemeChanged(null);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                            );
                                            thread2.start();
                                            // Returning skips the failure call below; the outcome
                                            // is then reported by step 2.
                                            return;
                                        }
                                        // Reached when step 1 returned no download key.
                                        if (_themeChangeListener != null) {
                                            _themeChangeListener.onThemeChanged(null);
                                        }
                                    }
                                });
                            }
                        }
                );
                thread.start();
            }
            break;
        default:
            break;
        }
        
    }

    /**
     * The listener interface for receiving themeChange events.
     */
    public interface ThemeChangeListener extends EventListener{
        
        /**
         * On theme changed.
         *
         * @param info the info
         */
        public void onThemeChanged(ThemeInfo info);
        
        /**
         * On theme random changed.
         *
         * @param info the info
         */
        public void onThemeRandomChanged(ThemeInfo info);
    }
    
    /**
     * The Class ThemePreviewDownloadRunnable.
     */
    class ThemePreviewDownloadRunnable implements Runnable {
        
        /** The _image id. */
        private String _imageID;

        /**
         * Instantiates a new theme preview download runnable.
         *
         * @param imageID the image id
         */
        public ThemePreviewDownloadRunnable(long[] imageID) {
            // The two longs are written in hex, and each part is left-padded with zeros to 8
            // characters. For example {0x1A, 0xABCDEF01} becomes "0000001a" + "abcdef01". A part
            // that needs more than 8 hex digits, such as any negative long, gets no padding and
            // keeps its full length.
            String imageIDHigh = Long.toHexString(imageID[0]);
            String imageIDLow = Long.toHexString(imageID[1]);
            int length = imageIDHigh.length();
            int ct;
            for (ct = 0; ct < 8 - length; ct++) {
                imageIDHigh = "0" + imageIDHigh;
            }
            length = imageIDLow.length();
            for (ct = 0; ct < 8 - length; ct++) {
                imageIDLow = "0" + imageIDLow;
            }
            _imageID = imageIDHigh + imageIDLow;
        }

        /**
         * Every failure in this thread, including a null or non-numeric response and an auth
         * string shorter than ten characters, ends in the empty catch, and the preview then stays
         * as the layout left it.
         */
        public void run() {
            try {
                String id_pass = Dartslive_theme_changerActivity.getInstance().getAuthInfo();
                // The auth string is split by fixed position: characters 0–4 are the user part and
                // characters 5–9 the password part, passed with the host and port 80.
                _httpMgr.setAuthenticator("www.theme-host.example", 80, id_pass.substring(0, 5), id_pass.substring(5, 10));
                String getThemeNoURL = Common.GetString(R.string.URL_GetThemeNo);
                String post = String.format("imageID=%s", _imageID);
                // The server maps the 16-character image ID to a theme number and returns it as
                // text; an empty reply means there is no preview.
                String themeNo = _httpMgr.doPost(getThemeNoURL, post, false);
                if (themeNo.length() > 0) {
                    // The number is zero-padded to three digits for both the remote and the cached
                    // file name, for example 7 becomes "007.jpg" under the preview folder.
                    int no = Integer.valueOf(themeNo);
                    String previewImageURL = String.format("%s%03d.jpg", Common.GetString(R.string.URL_ThemePreviewImage), no);
                    String localFilePath = Utilities.GetDataDirectory(Common.GetContext()) + String.format("preview/%03d.jpg", no);
                    File file = new File(localFilePath);
                    // A preview already cached is shown without a download; a new one is shown
                    // only if downloadFile reports success.
                    if (!file.exists()) {
                        // download preview image
                        if (_httpMgr.downloadFile(previewImageURL, localFilePath)) {
                            // The bitmap is decoded and set on the Handler thread, since the view
                            // may only be changed there.
                            _handler.post(new HandlerPostRunnable(localFilePath));
                        }
                    } else {
                        _handler.post(new HandlerPostRunnable(localFilePath));
                    }
                }
            } catch (Exception e) {
            }
            
        }
        
        /**
         * The Class HandlerPostRunnable.
         */
        private class HandlerPostRunnable implements Runnable {
            
            /** The _preview image path. */
            private String _previewImagePath;

            /**
             * Instantiates a new handler post runnable.
             *
             * @param previewImagePath the preview image path
             */
            HandlerPostRunnable(String previewImagePath) {
                // Holds the local path of a preview file that exists; decoding is left to run().
                _previewImagePath = previewImagePath;
            }
            public void run() {
                // The preview view is made visible only after its bitmap is set, so a missing
                // preview leaves the view as the layout defined it.
                Bitmap bitmap = BitmapFactory.decodeFile(_previewImagePath);
                ((ImageView) _dialogView.findViewById(R.id.imageView_ThemePreview)).setImageBitmap(bitmap);
                ((ImageView) _dialogView.findViewById(R.id.imageView_ThemePreview)).setVisibility(View.VISIBLE);
            }
        }
    }
}
