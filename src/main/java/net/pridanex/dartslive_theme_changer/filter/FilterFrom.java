package net.pridanex.dartslive_theme_changer.filter;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.Utilities;

/**
 * テーマ入手先が特定の文字列をふくむテーマかどうか
 */
public class FilterFrom extends FilterBase
{
	private String _fromName;
	private String _hankaku_filter;

	public FilterFrom(String fromName)
	{
		super(FilterKind.FromName);
		_fromName = fromName;
		// Normalised once here so each Filter() call only normalises the theme side.
		_hankaku_filter = Utilities.toHalf(_fromName).toLowerCase();
	}

	@Override
	public FilterBase clone()
	{
		return new FilterFrom(_fromName);
	}

	@Override
	public String toString()
	{
		return String.format("%s%s%s", Common.GetString(R.string.filter_type_from_title1), _fromName,
				Common.GetString(R.string.filter_type_from_title2));
	}

	/**
	 * Case-insensitive after both sides go through toHalf. An empty filter string matches every
	 * theme, because indexOf("") is 0.
	 */
	@Override
	public boolean Filter(ThemeInfo info)
	{
		// 大文字小文字および半角に統一する
		String hankaku_from = Utilities.toHalf(info.getFrom()).toLowerCase();
		
		// 指定された入手先を含むかで判定する
		return hankaku_from.indexOf(_hankaku_filter) != -1;
	}

	/**
	 * 入手先名を返す
	 * 
	 * @return 入手先名
	 */
	public String GetFromName()
	{
		return _fromName;
	}

	@Override
	public String getSQL()
	{
		// Compares against the fromname_half column, so that column must hold the same toHalf and
		// lower-case form. Single quotes are doubled, and \, % and _ are escaped so they match
		// literally, as in Filter().
		return "A.fromname_half LIKE '%" + _hankaku_filter.replace("'", "''").replace("\\", "\\\\")
				.replace("%", "\\%").replace("_", "\\_") + "%' ESCAPE '\\'";
	}
}
