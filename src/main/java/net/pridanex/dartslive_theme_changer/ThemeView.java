/*
 * Draws one theme tile: a theme image, an optional new badge, and text rows whose content depends
 * on the mode chosen at construction (small, shop, catalog or the default list). The pixel size is
 * computed from fixed dp constants times screen density and stored in Width and Height, which
 * onMeasure reports and setSmallView recomputes when the mode changes. Callers fill the public
 * fields (title, type, price, flags) and set the theme bitmap, and onDraw then renders everything
 * straight onto the canvas. Four overlay images are decoded from assets and shared through static
 * fields by all instances.
 */
package net.pridanex.dartslive_theme_changer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;

/**
 * テーマ表示用のクラス
 */
public class ThemeView extends View {
    /**
     * When true, onDraw finishes by drawing a selection frame around the tile.
     */
    public boolean _selected;    // 選択中か

    private Bitmap _viewBitmap = null;

    /**
     * Owned by this view: setThemeBitmap recycles the previous one when a new one is set.
     */
    private Bitmap _themeBitmap;    // テーマの画像データ

    public boolean _isNowTheme;    // 今使っているテーマか
    /**
     * The static overlay images are shared by every instance; each is decoded on construction only
     * while it is still null, so a failed load leaves it null and the next constructor tries
     * again.
     */
    private static Bitmap _nowThemeImage = null;

    public boolean _smallView = false;

    public boolean _shop;    // Shopの画面か
    public boolean _catalog;    // カタログか

    // 以下、ショップ、カタログ用情報
    public String _title;
    public String _type;
    public String _date;
    public String _from;
    public int _price;
    public boolean _newTheme;    // 新しいテーマか
    private static Bitmap _newIconImage = null;

    private static final boolean COPY_INFO = false;

    public int _copyFlag;
    public int _nowPoint;
    public boolean _isPowerUp;
    public boolean _isFavorite;
    public boolean _copyAvailable;
    private static Bitmap _powerupImage = null;
    private static Bitmap _favoriteImage = null;

    /**
     * Sizes in dp, multiplied by display density to get pixels; at density 2.0 the default tile is
     * 220 by 268 pixels, shop and catalog tiles are 220 by 240, and small tiles are 140 by 140.
     */
    public static final int OriginalWidth = 110;
    public static final int OriginalHeight = 134;
    public static final int SmallWidth = 70;
    public static final int SmallHeight = 70;
    public static final int OriginalHeightCatalog = 120;
    public static final int OriginalHeightShop = 120;

    /**
     * Pixel size derived from the dp constants; onMeasure and all drawing positions use it.
     */
    public int Width;
    public int Height;

    /**
     * onDraw sets this to true at the start of every call, so its drawing block always runs.
     */
    private boolean _renewalViewBitmap;    // 再描画が必要か

    /**
     * テーマをセットする
     *
     * @param theme 張り付けるテーマ
     */
    public void setThemeBitmap(Bitmap theme) {
        // Recycling frees the old pixels, so a bitmap previously handed to this view must not be
        // drawn elsewhere after it is replaced.
        if (_themeBitmap != null) {
            _themeBitmap.recycle();
            _themeBitmap = null;
        }

        _themeBitmap = theme;
    }

    /**
     * コンストラクタ
     *
     * @param context       カレントコンテキスト
     * @param shop
     * @param catalog
     */
    public ThemeView(Context context, boolean shop, boolean catalog) {
        // Delegates with the new badge and small mode both off.
        this(context, shop, catalog, false, false);
    }

    public ThemeView(Context context, boolean shop, boolean catalog, boolean newTheme) {
        this(context, shop, catalog, newTheme, false);
    }

    /**
     * コンストラクタ
     *
     * @param context       カレントコンテキスト
     */
    public ThemeView(Context context, boolean shop, boolean catalog, boolean newTheme, boolean smallView) {
        super(context);

        _shop = shop;
        _catalog = catalog;
        _newTheme = newTheme;
        _smallView = smallView;

        // サイズを設定
        float density = getResources().getDisplayMetrics().density;    // 現在のスクリーン密度

        // The int cast truncates, so fractional densities round down: 110 dp at density 1.5 gives
        // 165 pixels.
        int width = (int)(OriginalWidth * density);    // テーマのオリジナルの幅
        int height = (int)(OriginalHeight * density);    // テーマのオリジナルの高さを設定する

        // Small mode takes priority over shop and catalog, and shop wins over catalog when both
        // are true.
        if (_smallView) {
            height = (int)(SmallHeight * density);
            width = (int)(SmallWidth * density);
        } else {
            if (shop)
                height = (int)(OriginalHeightShop * density);
            else if (_catalog)
                height = (int)(OriginalHeightCatalog * density);
        }

        Width = width;
        Height = height;

        // The field is still null at this point in a new instance, so each construction allocates
        // one ARGB bitmap at the tile size.
        if (_viewBitmap == null) {
            // 明示的にBitmapのメモリを確保する
            _viewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        _renewalViewBitmap = true;

        // Each stream is closed after decoding; an exception skips the remaining loads and is
        // ignored, leaving those statics null.
        try {
            if (_nowThemeImage == null) {
                InputStream is = getResources().getAssets().open("NowThemeCheck.png");
                _nowThemeImage = BitmapFactory.decodeStream(is);
                is.close();
            }

            if (_powerupImage == null) {
                InputStream is = getResources().getAssets().open("powerup.png");
                _powerupImage = BitmapFactory.decodeStream(is);
                is.close();
            }

            if (_favoriteImage == null) {
                InputStream is = getResources().getAssets().open("favorite.png");
                _favoriteImage = BitmapFactory.decodeStream(is);
                is.close();
            }

            if (_newIconImage == null) {
                InputStream is = getResources().getAssets().open("new_icon.png");
                _newIconImage = BitmapFactory.decodeStream(is);
                is.close();
            }

        } catch (Exception e) {
            // エラーを握りつぶす
        }
    }

    /**
     * Repeats the constructor's size calculation for the new mode and applies it at once with
     * setMeasuredDimension, so the new size is reported before the next layout pass. The view
     * bitmap is reallocated only when its dimensions differ.
     */
    public void setSmallView(boolean smallView) {
        _smallView = smallView;

        // サイズを設定
        float density = getResources().getDisplayMetrics().density;    // 現在のスクリーン密度

        int width = (int)(OriginalWidth * density);    // テーマのオリジナルの幅
        int height = (int)(OriginalHeight * density);    // テーマのオリジナルの高さを設定する

        if (_smallView) {
            height = (int)(SmallHeight * density);
            width = (int)(SmallWidth * density);
        } else {
            if (_shop)
                height = (int)(OriginalHeightShop * density);
            else if (_catalog)
                height = (int) (OriginalHeightCatalog * density);
        }

        if (Width != width)
            Width = width;

        if (Height != height)
            Height = height;

        if (getMeasuredHeight() != Height || getMeasuredWidth() != Width) {
            setMeasuredDimension(Width, Height);
        }

        // 明示的にBitmapのメモリを確保する
        if (_viewBitmap != null && (_viewBitmap.getHeight() != height || _viewBitmap.getWidth() != width))
            _viewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 再描画のためのBitmapを作り直す
     */
    public void RenewalViewBitmap() {
        _renewalViewBitmap = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Canvas drawCanvas = canvas;
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        float density = getResources().getDisplayMetrics().density;    // 現在のスクリーン密度

        // Forcing the flag means every frame is rebuilt from the current fields, so changed
        // titles, flags or bitmaps appear on the next invalidate.
        _renewalViewBitmap = true;    // 毎回再描画

        if (_renewalViewBitmap) {
            // Base image height in dp. In non-small mode it is replaced by the theme bitmap's
            // height when one is set, and the text rows are placed from it.
            int imageHeight;    // 画像の高さ
            if (_smallView)
                imageHeight = 60;
            else
                imageHeight = 90;

            // Top offset in pixels: 2 dp for small, shop and catalog tiles, 18 dp for the default
            // list tile, whose power-up and favorite icons are drawn from the top edge.
            int height = 0;
            if (_smallView)
                height = (int)(2 * density);
            else if (_shop || _catalog)
                height = (int)(2 * density);
            else
                height = (int)(18 * density);

            // テーマを表示
            if (_themeBitmap != null) {
                // Centers horizontally: with Width 220 at density 2.0 and a 90-pixel-wide bitmap,
                // left = (220 - 180) / 2 = 20. Small mode instead draws the image as a fixed 60 dp
                // square.
                int left = 0;
                if (_smallView)
                    left = (int)((Width - imageHeight * density) / 2); // 画像を中央にする
                else {
                    left = (int)((Width - _themeBitmap.getWidth() * density) / 2);    // 画像を中央にする
                    imageHeight = _themeBitmap.getHeight();
                }

                BitmapDrawable bitmapDrawable = new BitmapDrawable(_themeBitmap);
                if (_smallView)
                    bitmapDrawable.setBounds(new Rect(left, height, (int)(imageHeight * density) + left, (int)(imageHeight * density) + height));
                else
                    bitmapDrawable.setBounds(new Rect(left, height, (int)(_themeBitmap.getWidth() * density) + left, (int)(imageHeight * density) + height));
                bitmapDrawable.draw(drawCanvas);

                // The badge is drawn over the top of the theme image with the same centering and
                // only when a theme bitmap is set. In non-small mode imageHeight then holds the
                // badge's height, which the text rows below are placed from.
                if (_newTheme) {
                    if (_smallView)
                        left = (int)((Width - imageHeight * density) / 2); // 画像を中央にする
                    else {
                        left = (int)((Width - _newIconImage.getWidth() * density) / 2); // 画像を中央にする
                        imageHeight = _newIconImage.getHeight();
                    }

                    bitmapDrawable = new BitmapDrawable(_newIconImage);
                    if (_smallView)
                        bitmapDrawable.setBounds(new Rect(left, height, (int)(imageHeight * density) + left, (int)(imageHeight * density) + height));
                    else
                        bitmapDrawable.setBounds(new Rect(left, height, (int)(_newIconImage.getWidth() * density) + left, (int)(imageHeight * density) + height));
                    bitmapDrawable.draw(drawCanvas);
                }
            }

            // テーマ名を表示
            if (_smallView) {
                // 今使っているテーマか
                if (!_shop && !_catalog) {
                    // In small mode only the current-theme mark is drawn, and only outside shop
                    // and catalog views; no text appears.
                    if (_isNowTheme && _nowThemeImage != null)
                        drawCanvas.drawBitmap(_nowThemeImage, new Rect(0, 0, _nowThemeImage.getWidth(), _nowThemeImage.getHeight()), new Rect(0, height, (int) (_nowThemeImage.getWidth() * density), (int) (_nowThemeImage.getHeight() * density) + height), paint);
                }
            } else if (_shop) {
                // ショップの時
                paint.setColor(getResources().getColor(R.color.Black));
                // _title must be set here. Titles wider than 110 dp step down through sizes 10, 9,
                // 8 and 7 dp and stop at the first size that fits; if none fits, they are drawn at
                // 7 dp.
                paint.setTextSize(12 * density);    // 文字の大きさ
                float titleLength = paint.measureText(_title);

                if (titleLength > OriginalWidth * density) {
                    // 文字が横幅におさまらない場合は大きさを変える
                    for (int textSize = 10; textSize > 6; --textSize) {
                        paint.setTextSize(textSize * density);
                        titleLength = paint.measureText(_title);

                        if (titleLength <= OriginalWidth * density)    // 横幅に収まったらやめる
                            break;
                    }
                } else
                    paint.setTextSize(12 * density);    // 文字の大きさ

                // The baseline is 12 dp below the image's drawn height, imageHeight times density.
                drawCanvas.drawText(_title, (Width - paint.measureText(_title)) / 2, (imageHeight + 12) * density, paint);

                // 値段を表示
                if (_price >= 0) {
                    String priceString = String.format("%d Coin", _price);
                    float priceLength = paint.measureText(priceString);
                    paint.setColor(getResources().getColor(R.color.Orange));
                    // (Width - 3dp - length) / 2 + 3dp centers the text shifted right by 1.5 dp:
                    // with Width 220, density 2 and a length of 60, x = (220 - 6 - 60) / 2 + 6 =
                    // 83 instead of 80.
                    drawCanvas.drawText(priceString, (Width - 3 * density - priceLength) / 2 + 3 * density, (imageHeight + 24) * density, paint);
                }
            } else if (_catalog) {
                // テーマ名を表示
                paint.setColor(getResources().getColor(R.color.Black));
                paint.setTextSize(12 * density);    // 文字の大きさ

                float titleLength = paint.measureText(_title);
                if (titleLength > OriginalWidth * density) {
                    // 文字が横幅におさまらない場合は大きさを変える
                    for (int textSize = 10; textSize > 6; --textSize) {
                        paint.setTextSize(textSize * density);
                        titleLength = paint.measureText(_title);

                        if (titleLength <= OriginalWidth * density)    // 横幅に収まったらやめる
                            break;
                    }
                } else
                    paint.setTextSize(12 * density);    // 文字の大きさ
                drawCanvas.drawText(_title, (Width - paint.measureText(_title)) / 2, (imageHeight + 12) * density, paint);

                // The catalog shows _type in the price's place, with the same offset and the
                // title's final text size; _type must be set.
                float typeLength = paint.measureText(_type);
                paint.setColor(getResources().getColor(R.color.Orange));
                drawCanvas.drawText(_type, (Width - 3 * density - typeLength) / 2 + 3 * density, (imageHeight + 24) * density, paint);
            } else {
                // テーマ名を表示
                paint.setColor(getResources().getColor(R.color.Black));
                paint.setTextSize(12 * density);    // 文字の大きさ

                float titleLength = paint.measureText(_title);
                if (titleLength > OriginalWidth * density) {
                    // 文字が横幅におさまらない場合は大きさを変える
                    for (int textSize = 10; textSize > 6; --textSize) {
                        paint.setTextSize(textSize * density);
                        titleLength = paint.measureText(_title);

                        if (titleLength <= OriginalWidth * density)    // 横幅に収まったらやめる
                            break;
                    }
                } else
                    paint.setTextSize(12 * density);    // 文字の大きさ

                // Only the default layout adds the top offset to its text baselines, matching the
                // image that was drawn 18 dp down.
                drawCanvas.drawText(_title, (Width - paint.measureText(_title)) / 2, (imageHeight + 12) * density + height, paint);

                // テーマのタイプを表示
                paint.setTextSize(10 * density);
                float typeLength = paint.measureText(_type);
                paint.setColor(getResources().getColor(R.color.Orange));
                // Without the trailing + 3dp, this centers the text shifted left by 1.5 dp, in 10
                // dp text 22 dp below the image.
                drawCanvas.drawText(_type, (Width - 3 * density - typeLength) / 2, (imageHeight + 22) * density + height, paint);

                // 今使っているテーマか
                if (_isNowTheme && _nowThemeImage != null)
                    drawCanvas.drawBitmap(_nowThemeImage, new Rect(0, 0, _nowThemeImage.getWidth(), _nowThemeImage.getHeight()), new Rect(0, height, (int) (_nowThemeImage.getWidth() * density), (int) (_nowThemeImage.getHeight() * density) + height), paint);

                // パワーアップ、お気に入りのアイコンを付加する
                int placeWidth = (int)(5 * density);
                if (_isPowerUp) {
                    drawCanvas.drawBitmap(_powerupImage, new Rect(0, 0, _powerupImage.getWidth(), _powerupImage.getHeight()), new Rect(placeWidth, 0, (int) (_powerupImage.getWidth() * density) + placeWidth, (int) (_powerupImage.getHeight() * density)), paint);
                    placeWidth += (int) ((_powerupImage.getWidth() + 2) * density);
                }

                if (_isFavorite) {
                    drawCanvas.drawBitmap(_favoriteImage, new Rect(0, 0, _favoriteImage.getWidth(), _favoriteImage.getHeight()), new Rect(placeWidth, 0, (int) (_favoriteImage.getWidth() * density) + placeWidth, (int) (_favoriteImage.getHeight() * density)), paint);
                    placeWidth += (int) ((_favoriteImage.getWidth() + 2) * density);
                }
            }

            _renewalViewBitmap = false;    // 再描画が終わった
        }

        // 選択状態の場合は枠を描く
        if (_selected) {
            // A 4 dp stroke inset horizontally by its own thickness. Android centers a stroke on
            // the edge, so half of the top and bottom lines falls outside the view.
            int rectThickness = (int) (4 * density);    // 四角の太さ

            paint.setColor(0xff00c060);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(rectThickness);
            drawCanvas.drawRect(new Rect(rectThickness, 0, Width - rectThickness, Height), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size super computes is replaced with Width and Height, so the parent's measure specs
        // have no effect on the tile size.
        setMeasuredDimension(Width, Height);
    }
}
