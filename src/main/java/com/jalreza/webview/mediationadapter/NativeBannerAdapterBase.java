/*
 * Provides the shared base for native banner adapters that render an ad creative inside a hidden
 * WebView. fetch must run first: it builds and configures the WebView, sizes it from the adsizeW
 * and adsizeH parameters, and picks the HTML template from the nntmpl parameter or a size-matched
 * default. load then fills the page skeleton in html with the values of a NativeBannerItem,
 * installs a WebViewClient that turns page events into NativeBannerListener calls, and loads the
 * page. getAdView hands out the WebView for display and destroy releases it; both see null before
 * fetch and after destroy.
 */
package com.jalreza.webview.mediationadapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;

import java.util.Map;

/**
 * ネイティブバナー用アダプター基底クラス
 */
public abstract class NativeBannerAdapterBase extends AdapterBase {

    /**
     * Navigations to exactly this URL are reported as ad clicks by shouldOverrideUrlLoading; the
     * match is an exact string comparison, so a trailing slash or a query string is not
     * recognised.
     */
    protected static final String NATIVE_BANNER_HANDLER_CLICK_URL = "http://ad-stir.com/nativebanner/click";
    /**
     * Navigations to exactly this URL are reported as opt-out clicks, using the same exact
     * comparison.
     */
    protected static final String NATIVE_BANNER_HANDLER_OPTOUT_URL = "http://ad-stir.com/nativebanner/optout";
    /**
     * Default template for 320x50. It is used when nntmpl is absent or empty and for any size that
     * has no default of its own. It carries placeholders such as %%TITLE%% and %%CLICK_URL%%, and
     * the page script passes it to the renderer together with the creative values.
     */
    private static final String DEFAULT_TEMPLATE_320x50        = "<style>.adstir_native_wrapper_sdk_default_banner_320x50{display:inline-block;position:relative;vertical-align:middle;background-color:#fff;width:320px;height:50px;margin:0;padding:0;font-family:-apple-system,BlinkMacSystemFont,'Helvetica Neue','Hiragino Sans','Hiragino Kaku Gothic ProN','游ゴシック  Medium',meiryo,sans-serif;overflow:hidden;box-sizing:border-box}.adstir_native_wrapper_sdk_default_banner_320x50 *{margin:0;padding:0}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_icon{float:left;margin:5px 10px 5px 5px;width:40px;height:40px;overflow:hidden}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_icon img{width:40px;height:40px}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info{vertical-align:bottom}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_text{float:left;margin:7px 0 7px 0;width:170px;height:36px}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_text .adstir_native_title{overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:13px;font-weight:700}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_text .adstir_native_rating{padding-left:2px;color:#ccc;font-size:11px}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_button_area{margin:8px 5px 10px 5px;float:left;width:85px;text-align:center}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_button_area .adstir_native_button{font-size:13px;font-weight:700;background-color:#66a031;border-radius:3px;color:#fff;line-height:32px;box-shadow:0 3px 0 #5d912d;text-shadow:0 1px 1px rgba(0,0,0,.4);overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info::after{clear:both}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_link{position:absolute;top:0;left:0;width:100%;height:100%}</style><div class=adstir_native_wrapper_sdk_default_banner_320x50><div class=adstir_native_info><div class=adstir_native_icon><img src=%%ICON%%></div><div class=adstir_native_text><p class=adstir_native_title>%%TITLE%%<p class=adstir_native_rating>★%%RATING%%</div><div class=adstir_native_button_area><div class=adstir_native_button>%%CTA%%</div></div></div><a class=adstir_native_link href=%%CLICK_URL%%></a></div>";
    /**
     * Default template for 320x100, chosen only when the parsed size is exactly 320 by 100.
     */
    private static final String DEFAULT_TEMPLATE_320x100       = "<style>.adstir_native_wrapper_sdk_default_banner_320x100{display:inline-block;position:relative;vertical-align:middle;background-color:#fff;width:320px;height:100px;margin:0;padding:0;font-family:-apple-system,BlinkMacSystemFont,'Helvetica Neue','Hiragino Sans','Hiragino Kaku Gothic ProN','游ゴシック  Medium',meiryo,sans-serif;overflow:hidden;box-sizing:border-box}.adstir_native_wrapper_sdk_default_banner_320x100 *{margin:0;padding:0}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_icon{float:left;margin:10px;width:80px;height:80px;overflow:hidden}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_icon img{width:80px;height:80px}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info{vertical-align:bottom}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_text{float:left;margin:10px 10px 0 0;width:210px;height:36px}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_text .adstir_native_title{overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:13px;font-weight:700}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_text .adstir_native_rating{padding-left:2px;color:#ccc;font-size:11px}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_button_area{margin:9px 10px 13px 0;float:left;width:210px;height:32px;text-align:center}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_button_area .adstir_native_button{position:absolute;bottom:13px;right:10px;width:85px;font-size:13px;font-weight:700;background-color:#66a031;border-radius:3px;color:#fff;line-height:32px;box-shadow:0 3px 0 #5d912d;text-shadow:0 1px 1px rgba(0,0,0,.4);overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info::after{clear:both}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_link{position:absolute;top:0;left:0;width:100%;height:100%}</style><div class=adstir_native_wrapper_sdk_default_banner_320x100><div class=adstir_native_info><div class=adstir_native_icon><img src=%%ICON%%></div><div class=adstir_native_text><p class=adstir_native_title>%%TITLE%%<p class=adstir_native_rating>★%%RATING%%</div><div class=adstir_native_button_area><div class=adstir_native_button>%%CTA%%</div></div></div><a class=adstir_native_link href=%%CLICK_URL%%></a></div>";
    /**
     * Default template for 300x250, the only default that also shows the %%IMAGE%% value as a
     * contained background image.
     */
    private static final String DEFAULT_TEMPLATE_300x250       = "<style>.adstir_native_wrapper_sdk_default_banner_300x250{display:inline-block;position:relative;vertical-align:middle;background-color:#fff;width:300px;height:250px;margin:0;padding:0;font-family:-apple-system,BlinkMacSystemFont,'Helvetica Neue','Hiragino Sans','Hiragino Kaku Gothic ProN','游ゴシック  Medium',meiryo,sans-serif;overflow:hidden;box-sizing:border-box}.adstir_native_wrapper_sdk_default_banner_300x250 *{margin:0;padding:0}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_image{margin:5px 5px 0 5px;width:290px;height:164px;background-image:url(%%IMAGE%%);background-position:center;background-repeat:no-repeat;background-size:contain}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_icon{float:left;margin:10px 10px 11px 5px;width:60px;height:60px;overflow:hidden}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_icon img{width:60px;height:60px}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info{vertical-align:bottom}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_text{float:left;margin:22px 0 17px 0;width:130px;height:42px}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_text .adstir_native_title{overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:13px;font-weight:700}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_text .adstir_native_rating{padding-left:2px;color:#ccc;font-size:11px}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_button_area{margin:24px 5px 25px 5px;float:left;width:85px;text-align:center}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_button_area .adstir_native_button{font-size:13px;font-weight:700;background-color:#66a031;border-radius:3px;color:#fff;line-height:32px;box-shadow:0 3px 0 #5d912d;text-shadow:0 1px 1px rgba(0,0,0,.4);overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info::after{clear:both}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_link{position:absolute;top:0;left:0;width:100%;height:100%}</style><div class=adstir_native_wrapper_sdk_default_banner_300x250><div class=adstir_native_image></div><div class=adstir_native_info><div class=adstir_native_icon><img src=%%ICON%%></div><div class=adstir_native_text><p class=adstir_native_title>%%TITLE%%<p class=adstir_native_rating>★%%RATING%%</div><div class=adstir_native_button_area><div class=adstir_native_button>%%CTA%%</div></div></div><a class=adstir_native_link href=%%CLICK_URL%%></a></div>";

    final protected static String html
            = "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width:device-width\" /><style>body{margin:0;padding:0}</style><script src=\"https://js.ad-stir.com/js/adstir_sdk_native_renderer.js\"></script><script>var crtv = {title: \"@TITLE@\",description: \"@DESCRIPTION@\",icon: \"@ICON@\",image: \"@IMAGE@\",cta: \"@CTA@\",rating: \"@RATING@\",advertiser: \"@ADVERTISER@\",clickUrl: \"@CLICK_URL@\",optoutUrl: \"@OPTOUT_URL@\"};var tmpl = (function () {/*\n@TEMPLATE@\n*/}).toString().match(/\\/\\*\\n((.|[\\n])+)\\n\\*\\//)[1];var html = AdstirNative.renderNativeTemplate(crtv, tmpl);window.addEventListener('load', function(){var target = document.getElementById('target');target.innerHTML = html;});</script></head><body><div id=\"target\"></div></body></html>";

    /**
     * Created in fetch and set to null in destroy; getAdView returns it as is, so callers get null
     * outside that span.
     */
    private WebView webview;
    /**
     * Template chosen in fetch and inserted unescaped by load.
     */
    private String nntmpl;

    public NativeBannerAdapterBase( Map<String, String> params ) {
        super( params );
    }

    /**
     * 広告表示用のWebViewを返す
     */
    @Override
    public ViewGroup getAdView() {
        return this.webview;
    }

    /**
     * WebViewの解放処理
     */
    @Override
    protected void destroy() {
        if ( null != this.webview ) {
            // Stops loading and detaches both clients before destroying, so no pending page
            // callback reaches the listener after release; nulling the field afterwards makes a
            // second destroy call do nothing.
            this.webview.stopLoading();
            this.webview.setWebChromeClient( null );
            this.webview.setWebViewClient( null );
            this.webview.destroy();
            this.webview = null;
        }
    }

    /**
     * WebViewの初期化処理
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void fetch( Activity activity ) {
        // The application context is used, so the WebView does not hold the activity itself. The
        // view stays GONE until onPageFinished reports a load without a prior error.
        this.webview = new WebView( activity.getApplicationContext() );
        this.webview.setVisibility( View.GONE );
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older versions skip the
        // call.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            this.webview.getSettings().setMediaPlaybackRequiresUserGesture( false );
        }
        this.webview.getSettings().setJavaScriptEnabled( true );
        this.webview.getSettings().setSupportMultipleWindows( true );
        this.webview.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );

        // スクロールバー非表示
        this.webview.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
        this.webview.setHorizontalScrollBarEnabled( false );
        this.webview.setVerticalScrollBarEnabled( false );

        // ドラッグ（スクロール）操作を無効化
        this.webview.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // Consumes only move events, so the page cannot be dragged or scrolled. Down and
                // up events still reach the WebView, so taps on the ad link keep working.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        } );
        // Fully transparent, so the host layout shows through any area the template leaves
        // unpainted.
        this.webview.setBackgroundColor( Color.argb( 0, 0, 0, 0 ) );
        this.webview.getSettings().setSupportZoom( true );
        this.webview.getSettings().setAppCacheEnabled( true );
        this.webview.getSettings().setAppCacheMaxSize( 1024 * 1024 * 1 );

        // WebViewのサイズ指定
        int widthDip = 320;
        int heightDip = 50;
        Map<String, String> params = getParameters();
        // Each size parameter is parsed separately. A missing or non-numeric value throws
        // NumberFormatException (Integer.parseInt throws it for null too), which leaves the
        // default in place. If adsizeW is "300" and adsizeH is "x", width becomes 300 and height
        // stays 50, a pair with no default template.
        try {
            widthDip = Integer.parseInt( params.get( "adsizeW" ) );
            heightDip = Integer.parseInt( params.get( "adsizeH" ) );
        } catch ( final NumberFormatException e ) {
            Log.d( "Ad size is not correct." );
        }

        // テンプレート取得
        this.nntmpl = params.get( "nntmpl" );
        // A template from the parameters is used whatever the size; otherwise the exact dp size
        // selects a default. For example, 300x250 picks DEFAULT_TEMPLATE_300x250, while 300x50
        // falls through to the 320x50 template even though the view is laid out at 300x50 dp.
        if( this.nntmpl == null || "".equals(this.nntmpl) ){
            // テンプレート指定なしの場合はサイズに応じたデフォルトテンプレート
            if( widthDip == 320 && heightDip == 50  ){
                this.nntmpl = DEFAULT_TEMPLATE_320x50;
            }else if( widthDip == 320 && heightDip == 100 ){
                this.nntmpl = DEFAULT_TEMPLATE_320x100;
            }else if( widthDip == 300 && heightDip == 250 ){
                this.nntmpl = DEFAULT_TEMPLATE_300x250;
            }else{
                // 該当なし、320x50のデフォルトテンプレート。
                this.nntmpl = DEFAULT_TEMPLATE_320x50;
            }
        }

        // The dp size is converted to pixels through Dip.dipToPx with the activity and set as
        // FrameLayout parameters, which the host container applies.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( Dip.dipToPx( activity, widthDip ), Dip.dipToPx( activity, heightDip ) );
        this.webview.setLayoutParams( layoutParams );
    }

    /**
     * HTMLテンプレートをロードする処理
     */
    protected void load( final NativeBannerItem item, final NativeBannerListener listener ) {
        String html = NativeBannerAdapterBase.html;
        html = replaceWithJsStringEscape( html, "@TITLE@", item.getTitle() );
        html = replaceWithJsStringEscape( html, "@DESCRIPTION@", item.getDescription() );
        html = replaceWithJsStringEscape( html, "@ICON@", item.getIcon() );
        html = replaceWithJsStringEscape( html, "@IMAGE@", item.getImage() );
        html = replaceWithJsStringEscape( html, "@CTA@", item.getCta() );
        html = replaceWithJsStringEscape( html, "@RATING@", item.getRating() );
        html = replaceWithJsStringEscape( html, "@ADVERTISER@", item.getAdvertiser() );
        html = replaceWithJsStringEscape( html, "@CLICK_URL@", item.getClickUrl() );
        html = replaceWithJsStringEscape( html, "@OPTOUT_URL@", item.getOptoutUrl() );
        html = replaceRaw( html, "@TEMPLATE@", this.nntmpl );

        // A new client is installed on every load, so the failed flag starts out false for each
        // load.
        this.webview.setWebViewClient( new WebViewClient() {
            // 読み込みエラー（サブリソースを含む）を通知済み
            private boolean failed;

            /**
             * ロード完了
             */
            @Override
            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished( view, url );
                // If an error was reported before the page finished, the view stays hidden and no
                // success callbacks are sent for this page.
                if ( failed ) {
                    return;
                }
                // The view is made visible only at this point, and onAdLoad and onDisplayed are
                // called back to back in that order.
                NativeBannerAdapterBase.this.webview.setVisibility( View.VISIBLE );
                listener.onAdLoad();
                listener.onDisplayed();
            }

            // The platform calls this overload from API 23 on, for errors on the main page and on
            // subresources alike. The flag limits onAdLoadFailed to one call per load.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!failed) {
                    failed = true;
                    listener.onAdLoadFailed();
                }
            }

            /**
             * クリック
             */
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Returning true for every URL keeps the WebView from navigating anywhere. Only
                // the two handler URLs produce callbacks; any other URL, including null, is
                // dropped without notice.
                if ( null != url ) {
                    if ( url.equals( NATIVE_BANNER_HANDLER_CLICK_URL ) ) {
                        listener.onAdClicked();
                    } else if ( url.equals( NATIVE_BANNER_HANDLER_OPTOUT_URL ) ) {
                        listener.onOptoutClicked();
                    }
                }
                return true;
            }
        } );
        // The filled page is loaded as UTF-8 HTML. The renderer script and any image URLs are
        // fetched when the page loads, and onPageFinished follows once loading ends.
        this.webview.loadDataWithBaseURL( "", html, "text/html", "UTF-8", null );
    }

    /**
     * 置換処理（テンプレートはJavaScriptのコメント内に置かれ原文のまま読み戻されるため、エスケープしない）
     */
    private String replaceRaw( String self, String target, String replace ) {
        // Null is treated as an empty string; String.replace substitutes every occurrence of the
        // marker, literally rather than as a regex.
        if ( replace == null ) {
            replace = "";
        }
        return self.replace( target, replace );
    }

    /**
     * 置換処理（置換後の文字列をJavaScript文字列リテラル用にエスケープ）
     */
    private String replaceWithJsStringEscape( String self, String target, String replace ) {
        // Null fields of the item become empty strings, so the page receives an empty literal
        // rather than the text null.
        if ( replace == null ) {
            replace = "";
        }
        final StringBuilder sb = new StringBuilder( replace.length() + 16 );
        for ( int i = 0; i < replace.length(); i++ ) {
            final char c = replace.charAt( i );
            switch ( c ) {
                case '\\': sb.append( "\\\\" ); break;
                case '"': sb.append( "\\\"" ); break;
                case '\'': sb.append( "\\'" ); break;
                case '\n': sb.append( "\\n" ); break;
                case '\r': sb.append( "\\r" ); break;
                default:
                    if ( c < 0x20 || c == '<' || c == '>' || c == '&' || c == '@' || c == '\u2028' || c == '\u2029' ) {
                        sb.append( String.format( "\\u%04x", (int) c ) );
                    } else {
                        sb.append( c );
                    }
            }
        }
        // Every occurrence of the marker receives the same escaped text.
        return self.replace( target, sb.toString() );
    }

    /**
     * ネットワーク用Listener
     */
    public interface NativeBannerListener {
        /**
         * Called from onPageFinished when no error was reported first, immediately before
         * onDisplayed.
         */
        public void onAdLoad();

        /**
         * Called at most once per load, on the first main-page or subresource error the WebView
         * reports.
         */
        public void onAdLoadFailed();

        public void onDisplayed();

        /**
         * Called when the page navigates to NATIVE_BANNER_HANDLER_CLICK_URL; the WebView itself
         * stays on the ad.
         */
        public void onAdClicked();

        /**
         * Called when the page navigates to NATIVE_BANNER_HANDLER_OPTOUT_URL, also without leaving
         * the ad.
         */
        public void onOptoutClicked();
    }

    /**
     * ネットワーク間でデータ受け渡し用（テンプレートに反映するタグを集約）
     */
    public class NativeBannerItem {
        /**
         * Plain holder with no validation. Any field left unset stays null and reaches the page as
         * an empty string. As a non-static inner class, an instance needs an enclosing adapter, as
         * in adapter.new NativeBannerItem().
         */
        private String title;
        private String description;
        private String icon;
        private String image;
        private String cta;
        /**
         * Kept as a string and inserted as given after escaping, with no numeric check.
         */
        private String rating;
        private String advertiser;
        /**
         * Filled into the page's clickUrl value; a tap is reported to the listener only if it
         * leads to the click handler URL.
         */
        private String clickUrl;
        private String optoutUrl;

        public void setTitle( String title ) {
            this.title = title;
        }

        public void setDescription( String description ) {
            this.description = description;
        }

        public void setIcon( String icon ) {
            this.icon = icon;
        }

        public void setImage( String image ) {
            this.image = image;
        }

        public void setCta( String cta ) {
            this.cta = cta;
        }

        public void setRating( String rating ) {
            this.rating = rating;
        }

        public void setAdvertiser( String advertiser ) {
            this.advertiser = advertiser;
        }

        public void setClickUrl( String clickUrl ) {
            this.clickUrl = clickUrl;
        }

        public void setOptoutUrl( String optoutUrl ) {
            this.optoutUrl = optoutUrl;
        }

        /**
         * Each getter returns the stored reference unchanged; load reads each of them once per
         * call.
         */
        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return this.icon;
        }

        public String getImage() {
            return this.image;
        }

        public String getCta() {
            return this.cta;
        }

        public String getRating() {
            return this.rating;
        }

        public String getAdvertiser() {
            return this.advertiser;
        }

        public String getClickUrl() {
            return this.clickUrl;
        }

        public String getOptoutUrl() {
            return this.optoutUrl;
        }
    }
}
