/*
 * Keeps only favourite themes, meaning those with label ID 0, checked either on the ThemeInfo in
 * memory or in SQL against theme_label.
 */
package net.pridanex.dartslive_theme_changer.filter;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;

/**
 * お気に入りのテーマのみ表示かどうか。
 */
public class FilterFavorite extends FilterBase
{
	public FilterFavorite()
	{
		super(FilterKind.Favorite);
	}

	@Override
	public FilterBase clone()
	{
		return new FilterFavorite();
	}

	@Override
	public String toString()
	{
		return Common.GetString(R.string.filter_type_favorites);
	}

	@Override
	public boolean Filter(ThemeInfo info)
	{
		// ラベルID 0 がお気に入り
		return info.IsLabel(0);
	}

	@Override
	public String getSQL()
	{
		// The theme_label row must match by both card and theme sequence number, so the same label
		// on another card's theme does not count.
		return "exists( select * from theme_label where A.card_id = theme_label.card_id and A.seq = theme_label.theme_seq and theme_label.label_id = 0 )";
	}
}
