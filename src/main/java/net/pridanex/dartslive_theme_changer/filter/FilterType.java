/*
 * Keeps themes whose ThemeType equals one chosen type, compared by identity in memory and by
 * ordinal in SQL.
 */
package net.pridanex.dartslive_theme_changer.filter;

import net.pridanex.dartslive_theme_changer.ThemeInfo;
import net.pridanex.dartslive_theme_changer.ThemeType;

/**
 * テーマの種類が特定の種類とあっているかどうか
 */
public class FilterType extends FilterBase
{
	private ThemeType _type;
	
	public FilterType(ThemeType type)
	{
		super(FilterKind.ThemeType);
		_type = type;
	}

	@Override
	public FilterBase clone()
	{
		return new FilterType(_type);
	}

	@Override
	public String toString()
	{
		return _type.getStringValue();
	}
	
	@Override
	public boolean Filter(ThemeInfo info)
	{
		return info.getType() == _type;
	}

	/**
	 * テーマ種別を返す
	 * @return テーマ種別
	 */
	public ThemeType getThemeType()
	{
		return _type;
	}

	@Override
	public String getSQL()
	{
		// This assumes the type column stores ThemeType ordinals, so reordering the enum constants
		// changes which rows match.
		return "A.type = " + _type.ordinal();
	}
}
