/*
 * Abstract base for theme list filters: each subclass gets a fixed FilterKind at construction,
 * tests one ThemeInfo in memory through Filter, and gives the same condition as an SQL WHERE
 * fragment through getSQL.
 */
package net.pridanex.dartslive_theme_changer.filter;

import net.pridanex.dartslive_theme_changer.ThemeInfo;

public abstract class FilterBase
{
	/**
	 * The constructor always overwrites this, so Unknown appears only if a subclass passes it.
	 */
	private FilterKind _kind = FilterKind.Unknown;

	protected FilterBase(FilterKind kind)
	{
		_kind = kind;
	}

	/**
	 * フィルターの種類を返す
	 * @return フィルターの種類
	 */
	public FilterKind getKind()
	{
		return _kind;
	}

	/**
	 * フィルターを適用する。
	 * @param info 対象とするテーマ情報
	 * @return 表示させるか
	 */
	public abstract boolean Filter(ThemeInfo info);

	@Override
	public abstract FilterBase clone();

	/**
	 * フィルター条件をSQLに変換する。
	 * @return WHERE句。but、「WHERE」は含まない。
	 */
	public abstract String getSQL();
	
	@Override
	public abstract String toString();
}
