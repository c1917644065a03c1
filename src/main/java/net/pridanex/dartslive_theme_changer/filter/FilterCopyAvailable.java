/*
 * Keeps only themes marked as copyable, in memory through IsCopyAvailable and in SQL through the
 * copy_available column of the outer table aliased A.
 */
package net.pridanex.dartslive_theme_changer.filter;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;

/**
 * 複製可能なテーマのみ表示かどうか。
 */
public class FilterCopyAvailable extends FilterBase
{
	public FilterCopyAvailable()
	{
		super(FilterKind.CopyAvailable);
	}

	@Override
	public FilterBase clone()
	{
		return new FilterCopyAvailable();
	}

	@Override
	public String toString()
	{
		return Common.GetString(R.string.filter_type_copy_available_title);
	}

	@Override
	public boolean Filter(ThemeInfo info)
	{
		return info.IsCopyAvailable();
	}

	@Override
	public String getSQL()
	{
		// Only rows whose value equals exactly 1 match.
		return "A.copy_available = 1";
	}
}
