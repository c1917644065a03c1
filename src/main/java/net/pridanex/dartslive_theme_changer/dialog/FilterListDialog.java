/*
 * Edits a list of search filters in a dialog, working on copies until the user confirms. The
 * constructor clones each filter of the caller's list into a working list and shows their text as
 * single-choice rows. The add and edit buttons open the inner FilterSetDialog, which builds one
 * filter from its inputs and hands it back through AddFilter; delete removes the checked row. The
 * positive button copies the working list into the caller's list and reports the AND/OR choice,
 * neutral empties the caller's list and reports, and negative changes nothing.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.CardInfo;
import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.DBHelper;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeType;
import net.pridanex.dartslive_theme_changer.filter.FilterBase;
import net.pridanex.dartslive_theme_changer.filter.FilterCard;
import net.pridanex.dartslive_theme_changer.filter.FilterCopyAvailable;
import net.pridanex.dartslive_theme_changer.filter.FilterFavorite;
import net.pridanex.dartslive_theme_changer.filter.FilterFrom;
import net.pridanex.dartslive_theme_changer.filter.FilterLess;
import net.pridanex.dartslive_theme_changer.filter.FilterMore;
import net.pridanex.dartslive_theme_changer.filter.FilterTitle;
import net.pridanex.dartslive_theme_changer.filter.FilterType;

/**
 * The owner passes in its own filter list, and this dialog changes that same list object only on
 * the positive or neutral button, so the owner reads the result in onChangeFilter.
 */
public class FilterListDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private Context _context;
	private ArrayList<FilterBase> _filterList;
	/**
	 * Working copies shown in the list view; index i here matches row i of _adapterRows, because
	 * every add, remove and insert touches both lists at the same position.
	 */
	private ArrayList<FilterBase> _editFilterList;
	private ArrayAdapter<String> _adapter;
	/**
	 * Backing list of _adapter: removing from it directly changes the adapter's rows without
	 * notifying the view, hence notifyDataSetChanged after such removals.
	 */
	private ArrayList<String> _adapterRows;
	private SearchType _searchType;
	/**
	 * When true the inner dialog offers name, theme type, price less and price more; when only
	 * _catalog is true, name, theme type and card; otherwise name, theme type, from name, card and
	 * favorites.
	 */
	private boolean _shop;
	private boolean _catalog;
	private ChangeFilterListener _changeFilterListener;
	/**
	 * Called after the positive or neutral button has changed the caller's list, with the search
	 * type then in effect.
	 */
	public interface ChangeFilterListener extends EventListener {
		void onChangeFilter(SearchType searchType);
	}
	public enum SearchType {
        OR,
        AND
	}
	public FilterListDialog(Context context, ArrayList<FilterBase> list, SearchType type, boolean shop, boolean catalog) {
		super(context);
		_context = context;
		_filterList = list;
		_editFilterList = new ArrayList<FilterBase>();
		_adapterRows = new ArrayList<String>();
		// Text view id 0 makes ArrayAdapter treat each inflated row view itself as the TextView.
		_adapter = new ArrayAdapter<String>(_context, android.R.layout.simple_list_item_single_choice, 0, _adapterRows);
		_searchType = type;
		_shop = shop;
		_catalog = catalog;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.filter_list_dialog, null);
		ListView listView = (ListView)v.findViewById(R.id.listView_Filter);
		v.findViewById(R.id.button_add_filter).setOnClickListener(this);
		v.findViewById(R.id.button_delete_filter).setOnClickListener(this);
		v.findViewById(R.id.button_edit_filter).setOnClickListener(this);
		for (FilterBase fb : _filterList) {
			// Cloning lets the user add, delete or replace filters without touching the caller's
			// list until the positive button, so a cancel leaves that list as it was.
			_editFilterList.add(fb.clone());
			_adapter.add(fb.toString());
		}
		listView.setAdapter(_adapter);
		RadioGroup rg = (RadioGroup)v.findViewById(R.id.radioGroup_SearchType);
		rg.check(_searchType == SearchType.OR ? R.id.radioButton_OR : R.id.radioButton_AND);
		 setTitle(Common.GetString(R.string.filter_setting));
		 // setButton, setButton2 and setButton3 register the positive, negative and neutral
		 // buttons handled in onClick(DialogInterface, int).
		 setButton(Common.GetString(R.string.setting_title), this);
		 setButton2(Common.GetString(R.string.common_cancel_half), this);
		 setButton3(Common.GetString(R.string.filter_clear), this);
		 setCancelable(true);
		 setOnCancelListener(this);
		 setView(v);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// The radio group is read only here, on commit; AND is chosen whenever OR is not
			// checked.
			RadioButton rb = (RadioButton)findViewById(R.id.radioButton_OR);
			if (rb.isChecked()) {
				_searchType = SearchType.OR;
			}else {
				_searchType = SearchType.AND;
			}
			// The caller's list is refilled with the working objects themselves, not fresh clones,
			// and the working list is then emptied.
			_filterList.clear();
			for (FilterBase fb : _editFilterList) {
				_filterList.add(fb);
			}
			_editFilterList.clear();
			if (_changeFilterListener != null) {
				_changeFilterListener.onChangeFilter(_searchType);
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			// Drops every filter from the caller's list but keeps the search type given to the
			// constructor, without reading the radio buttons; the working list is left as it was.
			_filterList.clear();
			if (_changeFilterListener != null) {
				_changeFilterListener.onChangeFilter(_searchType);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_add_filter:
			// Edit index -1 tells AddFilter to append instead of replacing a row.
			FilterSetDialog filterSetDialog = new FilterSetDialog(_context, this, null, -1);
			filterSetDialog.show();
			break;
		case R.id.button_delete_filter:
			{
				ListView listView = (ListView)findViewById(R.id.listView_Filter);
				// INVALID_POSITION when no row is checked, in which case the button does nothing.
				int index = listView.getCheckedItemPosition();
				if (index != ListView.INVALID_POSITION) {
					_editFilterList.remove(index);
					// Removes by position, so of two filters with the same text the checked row
					// goes, as in the working list.
					_adapterRows.remove(index);
					_adapter.notifyDataSetChanged();
					// Clears the check so the old position does not select the row that slid into
					// the removed one's place.
					listView.clearChoices();
				}
			}
			break;
		case R.id.button_edit_filter:
			{
				ListView listView = (ListView)findViewById(R.id.listView_Filter);
				int index = listView.getCheckedItemPosition();
				if (index != ListView.INVALID_POSITION) {
					// The working copy is passed only to prefill the inputs; on confirm AddFilter
					// swaps a newly built filter in at the same index.
					FilterBase fb = _editFilterList.get(index);
					FilterSetDialog filterSetDialog2 = new FilterSetDialog(_context, this, fb, listView.getCheckedItemPosition());
					filterSetDialog2.show();
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Non-static inner class, so it reads the outer _shop and _catalog flags, which decide both
	 * the spinner entries and how DecisionFilter maps _selectedIndex back to a filter kind.
	 */
	public class FilterSetDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private Context _context;
		private FilterListDialog _parent;
		private int _editIndex;
		/**
		 * Spinner position of the filter kind, set by the selection listener; 0, the name kind,
		 * until that listener first runs.
		 */
		private int _selectedIndex;
		public FilterSetDialog(Context context, FilterListDialog parent, FilterBase fb, int editIndex) {
			super(context);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Id of the card left out of the card spinner outside catalog mode; -1 when none is
			// stored.
			int cardId = pref.getInt("current_card", -1);		
			_context = context;
			_parent = parent;
			_editIndex = editIndex;
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.filter_set_dialog, null);
			DBHelper dbHelper = DBHelper.getInstance();
			dbHelper.open();
			// Fills the autocomplete for the from-name filter with the theme table's fromname
			// values, sorted ascending.
			Cursor cu = dbHelper.query(true, "theme", new String[]{"fromname"}, null, null, null, null, "fromname asc", null);
			AutoCompleteTextView at = (AutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView_ThemeFrom);
			ArrayAdapter<CharSequence> autoCompleteAdapter = new ArrayAdapter<CharSequence>(_context, android.R.layout.simple_dropdown_item_1line);
			for (boolean loop = cu.moveToFirst() ; loop; loop = cu.moveToNext()) {
				autoCompleteAdapter.add(cu.getString(0));
			}
			cu.close();
			at.setAdapter(autoCompleteAdapter);
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAdapter.add(Common.GetString(R.string.filter_type_name));
			spinnerAdapter.add(Common.GetString(R.string.filter_type_theme_type));
			
			// Entry order must match the ids arrays in onItemSelected and the switch cases in
			// DecisionFilter; in shop mode, for example, position 2 is price less, shown by
			// linearLayout_FilterLess and built as FilterLess.
			if (_shop) {
				spinnerAdapter.add(Common.GetString(R.string.filter_type_price_less));
				spinnerAdapter.add(Common.GetString(R.string.filter_type_price_more));
			}else if (_catalog) {
				spinnerAdapter.add(Common.GetString(R.string.filter_type_other_card));
			}else {
				spinnerAdapter.add(Common.GetString(R.string.filter_type_from));
				spinnerAdapter.add(Common.GetString(R.string.filter_type_other_card));
				spinnerAdapter.add(Common.GetString(R.string.filter_type_favorites));
			}
			Spinner spinnerFilterType = (Spinner)v.findViewById(R.id.spinner_FilterType);
			spinnerFilterType.setAdapter(spinnerAdapter);
			spinnerFilterType.setSelection(0);
			spinnerFilterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> listView, View view, int position, long id) {
					// Stored for DecisionFilter, which reads the inputs of this kind when the
					// positive button is pressed.
					_selectedIndex = position;
					// Show only the input layout for the selected filter type
					if (_shop) {
						int ids[] = {R.id.linearLayout_FilterThemeName, R.id.linearLayout_FilterThemeType,
								R.id.linearLayout_FilterLess, R.id.linearLayout_FilterMore};
						for (int i=0; i<ids.length; i++) {
							LinearLayout linearLayout = (LinearLayout)v.findViewById(ids[i]);
							if (i == position) {
								linearLayout.setVisibility(View.VISIBLE);
							}else {
								linearLayout.setVisibility(View.GONE);
							}
						}
					}else if (_catalog) {
						int ids[] = {R.id.linearLayout_FilterThemeName, R.id.linearLayout_FilterThemeType,
								R.id.linearLayout_FilterCard};
						for (int i=0; i<ids.length; i++) {
							LinearLayout linearLayout = (LinearLayout)v.findViewById(ids[i]);
							if (i == position) {
								linearLayout.setVisibility(View.VISIBLE);
							}else {
								linearLayout.setVisibility(View.GONE);
							}
						}
					}else {
						int ids[] = {R.id.linearLayout_FilterThemeName, R.id.linearLayout_FilterThemeType,
								R.id.linearLayout_FilterThemeFrom, R.id.linearLayout_FilterCard, R.id.linearLayout_FilterFavorite};
						for (int i=0; i<ids.length; i++) {
							LinearLayout linearLayout = (LinearLayout)v.findViewById(ids[i]);
							if (i == position) {
								linearLayout.setVisibility(View.VISIBLE);
							}else {
								linearLayout.setVisibility(View.GONE);
							}
						}						
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}});
			Spinner spinnerThemeType = (Spinner)v.findViewById(R.id.spinner_Filter_ThemeType);
			// The theme type spinner starts on its second entry, position 1.
			spinnerThemeType.setSelection(1);
			cu = dbHelper.query("card_data",
	                	new String[]{"_id", "card_name"},
	                	null, null,
	                	null, null, null, null);
			Spinner spinnerCard = (Spinner)v.findViewById(R.id.spinner_Filter_Card);
			ArrayAdapter<CardInfo> cardAdapter = new ArrayAdapter<CardInfo>(context, android.R.layout.simple_spinner_item);
			cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (boolean nextCu = cu.moveToFirst(); nextCu; nextCu = cu.moveToNext()) {
				// Outside catalog mode the current card is left out, so a card filter can only
				// name another card; in catalog mode every card is listed.
				if (_catalog || cu.getInt(0) != cardId) {
					CardInfo ci = new CardInfo();
					ci.setID(cu.getInt(0));
					ci.setCardName(cu.getString(1));
					cardAdapter.add(ci);
				}
			}
			cu.close();
			// Both queries ran on one open DBHelper, which is closed only after the second cursor
			// is closed.
			dbHelper.close();
			spinnerCard.setAdapter(cardAdapter);
			// fb is non-null only when editing; the type checks pick the spinner position for the
			// filter's kind in the current mode and then prefill that kind's inputs.
			if (fb != null) {
				if (fb instanceof FilterTitle) {
					spinnerFilterType.setSelection(0);
					EditText editText = (EditText)v.findViewById(R.id.editText_Filter_ThemeName);
					editText.setText(((FilterTitle)fb).GetTitle());
					CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBox_Filter_ThemeName_NotIncludes);
					checkBox.setChecked(((FilterTitle)fb).IsNotIncludes());
				}else if (fb instanceof FilterType){
					spinnerFilterType.setSelection(1);
					// DecisionFilter saves position p as ThemeType.valueOf(p + 1), so loading
					// subtracts one: ordinal 3 selects position 2.
					spinnerThemeType.setSelection(((FilterType)fb).getThemeType().ordinal() - 1);
				}else if (fb instanceof FilterFrom){
					spinnerFilterType.setSelection(2);
					at.setText(((FilterFrom)fb).GetFromName());
				}else if (fb instanceof FilterCopyAvailable){
					spinnerFilterType.setSelection(3);
				}else if (fb instanceof FilterCard){
					FilterCard fc = (FilterCard)fb;
					// Card is position 2 in catalog mode and 3 otherwise; if the stored card id is
					// not in cardAdapter, such as the excluded current card, the card spinner
					// keeps its first entry.
					spinnerFilterType.setSelection(_catalog ? 2 : 3);
					for (int i=0; i<cardAdapter.getCount(); i++) {
						CardInfo ci = cardAdapter.getItem(i);
						if (ci.getID() == fc.GetCardID()) {
							spinnerCard.setSelection(i);
							break;
						}
					}
				}else if (fb instanceof FilterFavorite){
					spinnerFilterType.setSelection(4);
				}else if (fb instanceof FilterLess){
					// Positions 2 and 3 match the price less and price more entries offered in
					// shop mode.
					spinnerFilterType.setSelection(2);
					EditText editText = (EditText)v.findViewById(R.id.editText_FilterLess);
					editText.setText(String.valueOf(((FilterLess)fb).GetPoint()));
				}else if (fb instanceof FilterMore){
					spinnerFilterType.setSelection(3);
					EditText editText = (EditText)v.findViewById(R.id.editText_FilterMore);
					editText.setText(String.valueOf(((FilterMore)fb).GetPoint()));
				}
			}
			 setTitle(Common.GetString(R.string.filter));
			 setButton(Common.GetString(R.string.setting_title), this);
			 setButton2(Common.GetString(R.string.common_cancel_half), this);
			 setCancelable(true);
			 setOnCancelListener(this);
			 setView(v);
		 }
		@Override
		public void onCancel(DialogInterface dialog) {
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Only the positive button builds a filter; negative and cancel leave the working
				// list as it was.
				DecisionFilter();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				
				break;
			default:
				break;
			}
		}
		/**
		 * Builds a filter from the inputs of the kind at _selectedIndex and passes it to
		 * AddFilter; fb stays null when a text field is empty or no card is selected. With edit
		 * index -1 a null fb adds nothing, and with a row index it removes that row, so clearing
		 * the text while editing deletes the filter.
		 */
		private void DecisionFilter() {
			FilterBase fb = null;
			if (_shop) {
				switch (_selectedIndex) {
				case 0:
				{
					 EditText editText = (EditText)findViewById(R.id.editText_Filter_ThemeName);
					 String text = editText.getText().toString();
					 CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_Filter_ThemeName_NotIncludes);
					 if (text.length() > 0) {
						 fb = new FilterTitle(text, checkBox.isChecked());
					 }
					 // Shop-mode name and theme type hand off here and return, so the call at the
					 // end runs only for the other kinds; AddFilter runs once per confirm either
					 // way.
					 _parent.AddFilter(fb, _editIndex);
				}
					return;
				case 1:
				{
					Spinner spinner = (Spinner)findViewById(R.id.spinner_Filter_ThemeType);
					fb = new FilterType(ThemeType.valueOf(spinner.getSelectedItemPosition() + 1));
					_parent.AddFilter(fb, _editIndex);
				}
					return;
				case 2:
				{
					EditText editText = (EditText)findViewById(R.id.editText_FilterLess);
					String text = editText.getText().toString();
					if (text.length() > 0) {
						// Non-empty text is read as an int bound, so "500" gives FilterLess(500).
						fb = new FilterLess(Integer.parseInt(text));
					}
				}
					break;
				case 3:
				{	
					EditText editText = (EditText)findViewById(R.id.editText_FilterMore);
					String text = editText.getText().toString();
					if (text.length() > 0) {
						fb = new FilterMore(Integer.parseInt(text));
					}
				}
					break;
				default:
					break;
				}
			}else if (_catalog) {
				switch (_selectedIndex) {
				case 0:
				{
					 EditText editText = (EditText)findViewById(R.id.editText_Filter_ThemeName);
					 String text = editText.getText().toString();
					 CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_Filter_ThemeName_NotIncludes);
					 if (text.length() > 0) {
						 fb = new FilterTitle(text, checkBox.isChecked());
					 }
				}
					break;
				case 1:
				{
					Spinner spinner = (Spinner)findViewById(R.id.spinner_Filter_ThemeType);
					fb = new FilterType(ThemeType.valueOf(spinner.getSelectedItemPosition() + 1));
				}
					break;
				case 2:
					Spinner spinner = (Spinner)findViewById(R.id.spinner_Filter_Card);
					// getSelectedItem returns null when the card adapter is empty, leaving fb
					// null.
					CardInfo ci = (CardInfo)spinner.getSelectedItem();
					if (ci != null) {
						fb = new FilterCard(ci.getID(), ci.getCardName());
					}
					break;
				default:
					break;
				}
			}else {
				switch (_selectedIndex) {
				case 0:
				{
					 EditText editText = (EditText)findViewById(R.id.editText_Filter_ThemeName);
					 String text = editText.getText().toString();
					 CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_Filter_ThemeName_NotIncludes);
					 if (text.length() > 0) {
						 fb = new FilterTitle(text, checkBox.isChecked());
					 }
				}
					break;
				case 1:
				{
					Spinner spinner = (Spinner)findViewById(R.id.spinner_Filter_ThemeType);
					fb = new FilterType(ThemeType.valueOf(spinner.getSelectedItemPosition() + 1));
				}
					break;
				case 2:
				{
					AutoCompleteTextView at = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_ThemeFrom);
					String from = at.getText().toString();
					if (from.length() > 0) {
						fb = new FilterFrom(from);
					}
				}
					break;
				case 3:
				{
					Spinner spinner = (Spinner)findViewById(R.id.spinner_Filter_Card);
					CardInfo ci = (CardInfo)spinner.getSelectedItem();
					if (ci != null) {
						fb = new FilterCard(ci.getID(), ci.getCardName());
					}
				}
					break;
				case 4:
					// Favorites needs no input, so this kind yields a filter on every confirm.
					fb = new FilterFavorite();
					break;
				default:
					break;
				}
			}
			_parent.AddFilter(fb, _editIndex);
		}
	}
	/**
	 * editIndex -1 appends fb unless it is null. Any other index names a row of the working list:
	 * that row is removed from both lists and fb, if present, is inserted at the same position.
	 * Editing row 1 of three leaves three rows with the new filter second, or two rows if fb is
	 * null.
	 */
	private void AddFilter(FilterBase fb, int editIndex) {
		if (editIndex == -1) {
			if (fb != null) {
				_editFilterList.add(fb);
				_adapter.add(fb.toString());
			}
		}else {
			_editFilterList.remove(editIndex);
			// Removes the adapter row by position, like the delete button does.
			_adapterRows.remove(editIndex);
			if (fb != null) {
				_editFilterList.add(editIndex, fb);
				// Inserting at editIndex keeps row order; after the removal the list size is at
				// least editIndex, which insert accepts.
				_adapter.insert(fb.toString(), editIndex);
			}
		}
		// One notify covers both the direct _adapterRows removal and the adapter's own add or
		// insert.
		_adapter.notifyDataSetChanged();
	}
	/**
	 * Without a listener the positive and neutral buttons still change the caller's list, but
	 * nobody is told.
	 */
	public void SetChangeFilterListener(ChangeFilterListener changeFilterListener) {
		_changeFilterListener = changeFilterListener;
	}
	private class FilterArrayAdapter extends ArrayAdapter<FilterBase> {
		private Context _context;
		public FilterArrayAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_single_choice, 0);
			_context = context;
		}
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			FilterBase fb = getItem(position);
			if (convertView == null) {
                convertView = new TextView(_context);
            }
			TextView textView = (TextView)convertView;
			textView.setText(fb.toString());
			return convertView;
		}
	}
}
