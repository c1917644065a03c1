/*
 * Sort keys for theme lists; valueOf(int) maps an ordinal back to a key and returns Acquire when
 * it is out of range.
 */
package net.pridanex.dartslive_theme_changer;

public enum ThemeSortType {
	Acquire,
	Title,
	ID,
	FromName,
	Price;

	public static ThemeSortType valueOf(int ordinal) {
		ThemeSortType[] values = values();
		return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : Acquire;
	}
}
