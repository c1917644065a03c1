/*
 * Enumerates the theme categories, each bound to a fixed integer code from 0 to 14, and converts
 * between those codes, the category labels and localized strings. valueOf(int) maps a code back to
 * its constant. stringValueOf maps Japanese or English category labels to a constant.
 * getStringValue goes the other way, through string resources reached via Common.GetContext().
 * stringValueOf accepts no label for All or MAX.
 */
package net.pridanex.dartslive_theme_changer;

import android.content.Context;

/**
 * テーマのタイプ
 */
public enum ThemeType {
    All(0),
    Welcome(1),
    Picture(2),
    TouchLive(3),
    Movie(4),
    Campaign(5),
    Special(6),
    Player(7),
    RichBasic(8),
    Shop(9),
    App(10),
    AppCP(11),
    MovieCP(12),
    PictureCP(13),

    /**
     * MAX carries 14, one past the last real category; valueOf(14) returns it, while
     * getStringValue falls to the default branch and returns null for it.
     */
    MAX(14);

    /**
     * Code fixed per constant by the constructor; lookups in valueOf(int) compare this value, not
     * the ordinal.
     */
    private int intValue;

    private ThemeType(int value) {
        intValue = value;
    }

    /**
     * intの値を取得する
     *
     * @return テーマのintの値
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * intの値からテーマのタイプを取得する
     *
     * @param value テーマのintの値
     * @return テーマのタイプ
     */
    public static ThemeType valueOf(int value) {
        // Linear scan over every constant; an unmatched code such as -1 or 15 falls through to
        // null, so callers must handle a null result.
        for (ThemeType type : ThemeType.values()) {
            if (type.getIntValue() == value)
                return type;
        }

        return null;
    }

    /**
     * ストリングの値からテーマのタイプを取得する
     *
     * @param value 日本語か英語版のテーマのタイプ
     * @return テーマのタイプ
     */
    public static ThemeType stringValueOf(String value) {
        // Matching is exact and case-sensitive, and value must not be null because value.equals
        // then throws NullPointerException. Any unlisted label, including "All", returns null, and
        // the English player label only matches with the typographic apostrophe exactly as
        // written.
        if (value.equals("Welcome"))
            return ThemeType.Welcome;
        else if (value.equals("Picture"))
            return ThemeType.Picture;
        else if (value.equals("TouchLive"))
            return ThemeType.TouchLive;
        else if (value.equals("Movie"))
            return ThemeType.Movie;
        else if (value.equals("キャンペーン") || value.equals("Campaign"))
            return ThemeType.Campaign;
        else if (value.equals("スペシャル") || value.equals("Special"))
            return ThemeType.Special;
        else if (value.equals("プレイヤー") || value.equals("Player’s"))
            return ThemeType.Player;
        else if (value.equals("リッチベーシック") || value.equals("Rich Basic"))
            return ThemeType.RichBasic;
        else if (value.equals("ショップ")  || value.equals("Shop"))
            return ThemeType.Shop;
        else if (value.equals("App"))
            return ThemeType.App;
        else if (value.equals("App(CP)"))
            return ThemeType.AppCP;
        else if (value.equals("Movie(CP)"))
            return ThemeType.MovieCP;
        else if (value.equals("Picture(CP)"))
            return ThemeType.PictureCP;
        return null;
    }

    /**
     * テーマのタイプからストリングを取得する
     *
     * @return 言語に応じたストリング
     */
    public String getStringValue() {
        Context context = Common.GetContext();

        // Each category maps to its own string resource, so the label follows the device language.
        switch (this) {
        case All:
            return context.getString(R.string.theme_type_all);
        case Welcome:
            return context.getString(R.string.theme_type_welcom);
        case Picture:
            return context.getString(R.string.theme_type_picture);
        case TouchLive:
            return context.getString(R.string.theme_type_touchlive);
        case Movie:
            return context.getString(R.string.theme_type_movie);
        case Campaign:
            return context.getString(R.string.theme_type_campaign);
        case Special:
            return context.getString(R.string.theme_type_special);
        case Player:
            return context.getString(R.string.theme_type_player);
        case RichBasic:
            return context.getString(R.string.theme_type_richbasic);
        case Shop:
            return context.getString(R.string.theme_type_shop);
        case App:
            return context.getString(R.string.theme_type_app);
        case AppCP:
            return context.getString(R.string.theme_type_app_cp);
        case MovieCP:
            return context.getString(R.string.theme_type_movie_cp);
        case PictureCP:
            return context.getString(R.string.theme_type_picture_cp);
        default:
            return null;
        }
    }
}
