/*
 * Feeds ThemeInfo items to a list widget, building one ThemeView per row and filling it from the
 * item and from the adapter's own mode. The constructor fixes the mode: shop, catalog (the flagged
 * form with false), or neither (the plain form). SetNowTheme, SetNowPoint and SetSelectMode store
 * state that getView reads each time a row is drawn, so callers change them and then have the list
 * redraw.
 */
package net.pridanex.dartslive_theme_changer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class ThemeArrayAdapter extends ArrayAdapter<ThemeInfo> {

	private Context _context;

	/**
	 * Compared by reference in getView, so only this exact ThemeInfo instance is marked as
	 * current; null marks none.
	 */
	private ThemeInfo _nowTheme;
	private boolean _shop;
	private boolean _catalog;
	/**
	 * Point balance copied onto each shop row; it stays 0 until SetNowPoint is called.
	 */
	private int _nowPoint;
	private boolean _selectMode = false;

	public ThemeArrayAdapter(Context context, int resourceId) {
		super(context, resourceId);

		_context = context;
		_nowTheme = null;
		_shop = false;
		_catalog = false;
	}

	public ThemeArrayAdapter(Context context, boolean isShop, int resourceId) {
		super(context, resourceId);

		_context = context;
		_nowTheme = null;
		_shop = isShop;
		// With this constructor exactly one mode flag is true: true gives shop rows, false gives
		// catalog rows.
		_catalog = !isShop;
	}

	public void SetNowTheme(ThemeInfo nowTheme) {
		_nowTheme = nowTheme;
	}

	public void SetNowPoint(int point) {
		_nowPoint = point;
	}

	public void SetSelectMode(boolean selectMode) {
		_selectMode = selectMode;

		// Clears every item's selection on each mode change, entering or leaving, so earlier
		// selections never reappear.
		for (int ct = 0; ct < this.getCount(); ct++) {
			ThemeInfo theme = getItem(ct);
			theme.SetSelected(false);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeInfo theme = this.getItem(position);

		// Rows are recycled, and a reused view keeps the shop and catalog flags it was built with,
		// so every field below is reassigned each time.
		if (convertView == null) {
			convertView = new ThemeView(_context, _shop, _catalog);
		}

		ThemeView themeView = (ThemeView) convertView;
		themeView.RenewalViewBitmap();

		String filePath = Utilities.GetDataDirectory(_context)
				+ theme.getBitmapFileName();
		// decodeFile returns null when the file is missing or cannot be decoded, and that null is
		// passed on to the view.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		themeView.setThemeBitmap(bitmap);
		themeView._title = theme.getTitle();
		themeView._date = theme.getDate();
		themeView._from = theme.getFrom();
		themeView._type = theme.getTypeString();
		themeView._isNowTheme = (theme == _nowTheme);
		themeView._copyAvailable = theme.IsCopyAvailable();
		themeView._isPowerUp = theme.IsPowerUp();
		themeView._isFavorite = theme.IsLabel(0);
		themeView.setSmallView(theme.isSmallView());
		if (_shop) {
			themeView._shop = true;
			themeView._catalog = false;
			themeView._price = theme.getPrice();
			themeView._nowPoint = _nowPoint;
			themeView._selected = false;
			themeView._newTheme = theme.IsNewTheme();
		} else if (_catalog) {
			themeView._shop = false;
			themeView._catalog = true;
			themeView._copyFlag = theme.getCopyFlag();
			themeView._selected = false;
			themeView._newTheme = theme.IsNewTheme();
		} else {
			themeView._newTheme = theme.IsNewTheme();
		}

		// Overrides the false set by the mode branches above, so selection shows only in select
		// mode.
		if (_selectMode) {
			themeView._selected = theme.IsSelected();
		} else {
			themeView._selected = false;
		}

		// Requests a redraw so a recycled view shows the field values just assigned.
		themeView.invalidate();

		return convertView;
	}

}
