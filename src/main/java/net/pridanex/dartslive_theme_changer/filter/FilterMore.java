/*
 * Keeps themes whose price is at or above a fixed point value, with the bound included, both in
 * memory and as an SQL condition on A.price.
 */
package net.pridanex.dartslive_theme_changer.filter;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;

/**
 * ○PT以上のテーマかどうか。
 */
public class FilterMore extends FilterBase
{
	private int _point;

	public FilterMore(int point)
	{
		super(FilterKind.PriceMore);
		_point = point;
	}

	@Override
	public FilterBase clone()
	{
		return new FilterMore(_point);
	}

	@Override
	public String toString()
	{
		return String.format("%s %d %s", Common.GetString(R.string.filter_type_price_more_title1), _point,
				Common.GetString(R.string.filter_type_price_more_title2));
	}

	@Override
	public boolean Filter(ThemeInfo info)
	{
		// The bound is inclusive: with _point 500, a price of 500 passes and 499 does not.
		return info.getPrice() >= _point;
	}

	/**
	 * ポイント値を返す
	 *
	 * @return ポイント値
	 */
	public int GetPoint()
	{
		return _point;
	}

	@Override
	public String getSQL()
	{
		// %d writes the int without quotes; for 300 the fragment is A.price >= 300.
		return String.format("A.price >= %d",_point);
	}
}
