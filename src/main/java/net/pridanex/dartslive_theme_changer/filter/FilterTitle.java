/*
 * Matches themes whose title contains a search string, or lacks it when notIncludes is set. Both
 * the title and the search text are first folded to half-width lower case, so width and case do
 * not matter.
 */
package net.pridanex.dartslive_theme_changer.filter;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.Utilities;

/**
 * テーマ名が特定の文字列をふくむテーマかどうか
 */
public class FilterTitle extends FilterBase
{
	private String _title;
	private boolean _notIncludes;
	private String _hankaku_filter;

	public FilterTitle(String title, boolean notIncludes)
	{
		super(FilterKind.ThemeTitle);
		_title = title;
		_notIncludes = notIncludes;
		// The search text is folded once here and reused by Filter and getSQL, and clone rebuilds
		// it from the raw _title.
		_hankaku_filter = Utilities.toHalf(_title).toLowerCase();
	}

	@Override
	public FilterBase clone()
	{
		return new FilterTitle(_title, _notIncludes);
	}

	@Override
	public String toString()
	{
		return String.format("%s%s%s", Common.GetString(R.string.filter_type_name_title1), _title,
				_notIncludes ? Common.GetString(R.string.filter_type_name_title3) : Common
						.GetString(R.string.filter_type_name_title2));
	}

	@Override
	public boolean Filter(ThemeInfo info)
	{
		// 大文字小文字および半角に統一する
		String hankaku_title = Utilities.toHalf(info.getTitle()).toLowerCase();

		// 指定されたテーマ名を含むか（「含まない」なら含まないか）で判定する
		return (hankaku_title.indexOf(_hankaku_filter) != -1) != _notIncludes;
	}

	/**
	 * テーマ名を返す
	 * 
	 * @return テーマ名
	 */
	public String GetTitle()
	{
		return _title;
	}

	/**
	 * 「含まない」か
	 * 
	 * @return 「含まない」ならtrue
	 */
	public boolean IsNotIncludes()
	{
		return _notIncludes;
	}

	@Override
	public String getSQL()
	{
		// This compares with the name_half column, which must hold the same folded form. Single
		// quotes are doubled so the text stays inside the SQL string literal.
		return _notIncludes ? "A.name_half NOT LIKE '%" + _hankaku_filter.replace("'", "''") + "%'" : "A.name_half LIKE '%"
				+ _hankaku_filter.replace("'", "''") + "%'";
	}
}
