package net.pridanex.dartslive_theme_changer.filter;

public enum FilterKind
{
	Unknown, // 不明
	ThemeTitle, // テーマ名を含む
	ThemeType, // テーマの種別
	FromName, // テーマ入手先を含む
	CopyAvailable, // 複製可能なテーマのみ
	OtherCard, // ○のカードを持っていない/持っているテーマ
	Favorite, // お気に入りテーマのみ
	Label, // ○のラベルをつけたテーマのみ
	PriceLess, // ○PT以下のテーマ
	PriceMore, // ○PT以上のテーマ
	/**
	 * The ordinal order matters to valueOf(int), so new values belong at the end.
	 */
	;

	/**
	 * 序数から種類を返す。範囲外ならUnknown。
	 */
	public static FilterKind valueOf(int index)
	{
		FilterKind[] values = values();
		// Example: index 3 gives FromName, and index -1 or 10 gives Unknown.
		return index >= 0 && index < values.length ? values[index] : Unknown;
	}
}
