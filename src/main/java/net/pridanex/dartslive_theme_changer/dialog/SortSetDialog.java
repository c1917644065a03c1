/*
 * Shows a dialog for choosing a theme sort key from a single-choice list, plus an ascending or
 * descending radio choice and a by-type check box, all pre-set from the constructor arguments. The
 * shop and library flags pick which pair of list rows is shown. The OK handler maps the checked
 * row back to a ThemeSortType by the same flags, so the two branches must stay in step. The result
 * goes to a listener supplied afterwards through SetSortSetListener; cancel and the negative
 * button report nothing.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeSortType;

public class SortSetDialog extends AlertDialog implements DialogInterface.OnClickListener ,DialogInterface.OnCancelListener{

	public interface SortSetListener extends EventListener
	{
		void onSortSet(ThemeSortType sort,boolean sortOrderAsc,boolean byType);
	};

	/**
	 * Null until SetSortSetListener is called; OK then skips the callback.
	 */
	private SortSetListener _sortSetListener;
	private Context _context;
	private ArrayAdapter<String> _adapter;
	private boolean _library;// true:ライブラリ利用
	private boolean _shop;// true:ストア利用

	/**
	 * ソートダイアログ
	 * @param library true:ライブラリソート
	 * @param shop true:ストアソート
	 */
	public SortSetDialog(Context context, ThemeSortType sort, boolean sortOrderAsc, boolean byType, boolean library, boolean shop) {
		super(context);
		_context = context;
		_adapter = new ArrayAdapter<String>(_context, android.R.layout.simple_list_item_single_choice, 0);
		_library = library;
		_shop = shop;

		//コンフィグインフレータを取得.
		LayoutInflater factory = LayoutInflater.from(context);
		//レイアウト xmlから、Viewを取得.
		View layout = factory.inflate(R.layout.sort_set_dialog, null);

		ListView listView = layout.findViewById(R.id.listView_SortType);
		// Shop takes precedence when both flags are true, so its rows are the ones shown.
		if(_shop)
		{
			_adapter.add(Common.GetString(R.string.name_order));
			_adapter.add(Common.GetString(R.string.coin_order));
		}
		else if(_library)
		{
			_adapter.add(Common.GetString(R.string.name_order));
			_adapter.add(Common.GetString(R.string.id_order));
		}
		else
		{
			_adapter.add(Common.GetString(R.string.acquisition_order));
			_adapter.add(Common.GetString(R.string.name_order));
		}

		CheckBox by_type_check = layout.findViewById(R.id.checkBox_by_type);
		by_type_check.setChecked(byType);

		listView.setAdapter(_adapter);
		if(_shop)
		{
			// Any sort other than Title checks the second row, e.g. Price in the shop list.
			if(sort == ThemeSortType.Title)
			{
				listView.setItemChecked(0, true);
			}
			else
			{
				listView.setItemChecked(1, true);
			}
		}
		else if(_library)
		{
			if(sort == ThemeSortType.Title)
			{
				listView.setItemChecked(0,true);
			}
			else
			{
				listView.setItemChecked(1,true);
			}
		}
		else
		{
			// Here the row comes straight from the enum ordinal, so the row order added above has
			// to follow the enum's declaration order.
			listView.setItemChecked(sort.ordinal(), true);
		}

		RadioGroup radioGroup = layout.findViewById(R.id.radioGroup_SortOrder);
		radioGroup.check(sortOrderAsc ? R.id.radioButton_Asc : R.id.radioButton_Desc);


		//タイトル
		setTitle(Common.GetString(R.string.setting_sort_order));
		//決定ボタン
		setButton(Common.GetString(R.string.setting_title), this);
		//キャンセルボタン
		setButton2(Common.GetString(R.string.common_cancel_half), this);
		setCancelable(true);
		setOnCancelListener(this);
		//アラートダイアログにコンテントビューを設定
		setView(layout);

	}

	//setCancelableがtrueの時のみ呼ばれます.
	public void onCancel(DialogInterface arg0) {
	}

	//////////////////////////////////////////////////////////
	// DialogInterface.OnClickListener
	//////////////////////////////////////////////////////////
	public void onClick(DialogInterface dialog, int whichButton) {
		switch (whichButton) {
		//「はい」の時の処理
		case DialogInterface.BUTTON_POSITIVE:
		{

			// Only the Asc button is read; the radio group keeps the two exclusive, so unchecked
			// Asc means descending.
			boolean sortOrderAsc = ((RadioButton)findViewById(R.id.radioButton_Asc)).isChecked();
			ListView listView = (ListView) findViewById(R.id.listView_SortType);
			// Kept if the checked position matches no case in the shop or library switch, for
			// example -1 when no row is checked.
			ThemeSortType sort = ThemeSortType.Title;
			if(_shop)
			{
				switch(listView.getCheckedItemPosition())
				{
					case 0:
						sort = ThemeSortType.Title;
						break;
					case 1:
						sort = ThemeSortType.Price;
						break;
				}
			}
			else if(_library)
			{
				switch(listView.getCheckedItemPosition())
				{
					case 0:
						sort = ThemeSortType.Title;
						break;
					case 1:
						sort = ThemeSortType.ID;
						break;
				}
			}
			else
			{
				// The raw position goes through ThemeSortType.valueOf, mirroring the ordinal used
				// when the row was pre-checked.
				sort = ThemeSortType.valueOf(listView.getCheckedItemPosition());
			}

			CheckBox by_type_check = findViewById(R.id.checkBox_by_type);
			boolean byType = by_type_check.isChecked();
			if( _sortSetListener != null )
			{
				_sortSetListener.onSortSet(sort, sortOrderAsc,byType);
			}
		}break;

		//「いいえ」の時の処理
		case DialogInterface.BUTTON_NEGATIVE : {

		}break;

		//「中立」の時の処理
		case DialogInterface.BUTTON_NEUTRAL:

			break;
		}
	}

	/**
	 * ソート設定リスナーをセットします。
	 * @param listener リスナー
	 */
	public void SetSortSetListener(SortSetListener listener)
	{
		_sortSetListener = listener;
	}

}
