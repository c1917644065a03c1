/*
 * Builds the dialog that adds or edits a tab: its title, its filter list and whether the filters
 * combine by OR or AND. The constructor clones each of the tab's filters into a working list and
 * shows their text in a single-choice list. The Add and Edit buttons open a nested
 * FilterSetDialog, which builds one filter from its form and hands it back through AddFilter.
 * Delete removes the checked row. Only the OK button copies the working list, title and search
 * type into the tab and notifies the registered TabEditedListener, so cancelling discards every
 * change.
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
import net.pridanex.dartslive_theme_changer.TabManager;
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
 * Serves as its own listener for the three filter buttons, the OK and Cancel buttons and
 * cancellation.
 */
public class TabEditDialog extends AlertDialog
        implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private Context _context;
    /**
     * Tab being edited; it receives the new title and search type only when OK is pressed.
     */
    private TabManager.TabInfo _tabInfo;
    /**
     * List obtained from the tab, replaced by the working list when OK is pressed.
     */
    private ArrayList<FilterBase> _filterList;
    /**
     * Working copy of the filters. It stays the same length and order as _adapterRows, so one list
     * position names both a filter and its row.
     */
    private ArrayList<FilterBase> _editFilterList;
    /**
     * Read from the tab at construction, then overwritten from the radio buttons when OK is
     * pressed.
     */
    private FilterListDialog.SearchType _searchType;
    private ArrayAdapter<String> _adapter;
    /** The rows of _adapter, so that a row can be removed by its position. */
    private ArrayList<String> _adapterRows;
    /**
     * Passed unchanged to the listener and used to pick the dialog title.
     */
    private boolean _newTab;
    private TabEditedListener _tabEditedListener;

    /**
     * newTab only changes the title text and the flag given to the listener; the tab's current
     * values prefill the form either way.
     */
    public TabEditDialog(Context context, TabManager.TabInfo tabInfo, boolean newTab) {
        super(context);
        _context = context;
        _tabInfo = tabInfo;
        _filterList = tabInfo.GetFilterList();
        _editFilterList = new ArrayList<FilterBase>();
        _adapterRows = new ArrayList<String>();
        // ArrayAdapter keeps the passed list as its backing store, so _adapter.add appends to
        // _adapterRows and a row can later be removed through that list by index.
        _adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_single_choice, 0, _adapterRows);
        _newTab = newTab;

        _searchType = tabInfo.GetSearchType();

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.tab_edit_dialog, null);
        ListView listView = (ListView) root.findViewById(R.id.listView_Filter);
        root.findViewById(R.id.button_add_filter).setOnClickListener(this);
        root.findViewById(R.id.button_delete_filter).setOnClickListener(this);
        root.findViewById(R.id.button_edit_filter).setOnClickListener(this);

        EditText editText_TabName = (EditText) root.findViewById(R.id.editText_TabName);
        editText_TabName.setText(tabInfo.GetTitle());

        // Clones are edited instead of the tab's own filters, so Cancel leaves the tab's filters
        // as they were.
        for (FilterBase item : _filterList) {
            _editFilterList.add(item.clone());
            _adapter.add(item.toString());
        }
        listView.setAdapter(_adapter);

        RadioGroup radioGroup_SearchType = (RadioGroup) root.findViewById(R.id.radioGroup_SearchType);
        // Any search type other than OR checks the AND button.
        radioGroup_SearchType.check((_searchType == FilterListDialog.SearchType.OR)
                ? R.id.radioButton_OR
                : R.id.radioButton_AND);

        if (newTab) {
            setTitle(Common.GetString(R.string.add_tab));
        }
        else {
            setTitle(Common.GetString(R.string.edit_tab));
        }

        setButton(Common.GetString(R.string.common_ok), this);
        setButton2(Common.GetString(R.string.common_cancel), this);
        setCancelable(true);
        setOnCancelListener(this);

        setView(root);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts. Cancel and back dismiss the dialog with nothing copied.
        switch (which) {
            case BUTTON_POSITIVE:
                // findViewById on the dialog finds the inflated view because the dialog is showing
                // by the time a button is pressed.
                RadioButton radioButton_OR = (RadioButton ) findViewById(R.id.radioButton_OR);
                if (radioButton_OR.isChecked()) {
                    _searchType = FilterListDialog.SearchType.OR;
                }
                else {
                    _searchType = FilterListDialog.SearchType.AND;
                }
                // The list is cleared before copying, so the result matches the working list
                // exactly, including rows that were deleted.
                _filterList.clear();

                for (FilterBase filter : _editFilterList) {
                    _filterList.add(filter);
                }
                // The working list is emptied after the copy, leaving the moved filter objects
                // held by _filterList alone.
                _editFilterList.clear();

                EditText editText_TabName = (EditText) findViewById(R.id.editText_TabName);
                _tabInfo.SetTitle(editText_TabName.getText().toString());
                _tabInfo.SetSearchType(_searchType);

                if (_tabEditedListener != null) {
                    _tabEditedListener.onTabEdit(_tabInfo, _newTab);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add_filter: {
                // An edit index of -1 tells AddFilter to append rather than replace.
                FilterSetDialog dialog = new FilterSetDialog(_context, this, null, -1);
                dialog.show();
                break;
            }
            case R.id.button_delete_filter: {
                ListView listView = (ListView) findViewById(R.id.listView_Filter);
                // INVALID_POSITION means no row is checked, and then the button does nothing.
                int checkedItem = listView.getCheckedItemPosition();
                if (checkedItem != AdapterView.INVALID_POSITION) {
                    // Removes the same position from both lists to keep them aligned.
                    _editFilterList.remove(checkedItem);
                    _adapterRows.remove(checkedItem);
                    _adapter.notifyDataSetChanged();
                    // Clears the checked position so it cannot point at the row that moved into
                    // the deleted slot.
                    listView.clearChoices();
                }
                break;
            }
            case R.id.button_edit_filter: {
                ListView listView = (ListView) findViewById(R.id.listView_Filter);
                int checkedItem = listView.getCheckedItemPosition();
                if (checkedItem != AdapterView.INVALID_POSITION) {
                    FilterBase currentItem = _editFilterList.get(checkedItem);
                    // The checked position travels with the child dialog and comes back to
                    // AddFilter as editIndex.
                    FilterSetDialog dialog = new FilterSetDialog(_context, this, currentItem, listView.getCheckedItemPosition());
                    dialog.show();
                }
                break;
            }
        }
    }

    /**
     * With editIndex -1 a non-null filter is appended and null is ignored. Otherwise the row at
     * editIndex is removed and, if the filter is non-null, the new one is inserted in its place.
     * For example, editing row 2 and clearing its title yields null, so row 2 is simply removed.
     */
    private void AddFilter(FilterBase filter, int editIndex) {
        if (editIndex == -1) {
            if (filter != null) {
                _editFilterList.add(filter);
                _adapter.add(filter.toString());
            }
        }
        else {
            _editFilterList.remove(editIndex);
            _adapterRows.remove(editIndex);
            if (filter != null) {
                _editFilterList.add(editIndex, filter);
                _adapter.insert(filter.toString(), editIndex);
            }
        }

        _adapter.notifyDataSetChanged();
    }

    public void SetTabEditedListener(TabEditedListener listener) {
        _tabEditedListener = listener;
    }

    public interface TabEditedListener extends EventListener {
        void onTabEdit(TabManager.TabInfo tabInfo, boolean newTab);
    }

    /**
     * Inner dialog with one input panel per filter kind. The spinner picks the kind and shows only
     * its panel. On the positive button, DecisionFilter reads that panel and passes the result to
     * the parent.
     */
    public class FilterSetDialog extends AlertDialog implements DialogInterface.OnClickListener,DialogInterface.OnCancelListener {

        private TabEditDialog _parent;
        private Context _context;
        /**
         * Spinner position of the chosen filter kind. It starts at 0 and is updated by the
         * selection listener.
         */
        private int _selectedIndex;
        /**
         * Position of the row being edited, or -1 when adding.
         */
        private int _editIndex;

        public FilterSetDialog(Context context, TabEditDialog parent, FilterBase filter, int editIndex) {
            super(context);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Card ID stored in preferences, with -1 when none is set. That card is left out of
            // the other-card list.
            int currentCardID = preferences.getInt("current_card", -1);
            _context = context;
            _parent = parent;
            _editIndex = editIndex;

            LayoutInflater inflater = LayoutInflater.from(context);

            View root = inflater.inflate(R.layout.filter_set_dialog, null);

            DBHelper helper = DBHelper.getInstance();
            helper.open();
            // Distinct query, so each source name appears once in the autocomplete, in ascending
            // order.
            Cursor cur = helper.query(true, "theme", new String[]{"fromname"}, null, null, null, null, "fromname asc", null);

            AutoCompleteTextView FromText = (AutoCompleteTextView) root.findViewById(R.id.autoCompleteTextView_ThemeFrom);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(_context, android.R.layout.simple_dropdown_item_1line);

            // moveToFirst returns false on an empty result, so no suggestions are added and the
            // loop is skipped.
            boolean isExists = cur.moveToFirst();
            while (isExists) {
                adapter.add(cur.getString(0));
                isExists = cur.moveToNext();
            }

            cur.close();
            FromText.setAdapter(adapter);

            ArrayAdapter<String> filterSpinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            filterSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            filterSpinnerAdapter.add(Common.GetString(R.string.filter_type_name));
            filterSpinnerAdapter.add(Common.GetString(R.string.filter_type_theme_type));
            filterSpinnerAdapter.add(Common.GetString(R.string.filter_type_from));
            filterSpinnerAdapter.add(Common.GetString(R.string.filter_type_copy_available));
            filterSpinnerAdapter.add(Common.GetString(R.string.filter_type_other_card));
            filterSpinnerAdapter.add(Common.GetString(R.string.filter_type_favorites));

            Spinner spinner_FilterType = (Spinner) root.findViewById(R.id.spinner_FilterType);
            spinner_FilterType.setAdapter(filterSpinnerAdapter);
            // Selecting position 0 first matches the default _selectedIndex of 0.
            spinner_FilterType.setSelection(0);
            spinner_FilterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View selectedView, int position, long id) {
                    // Records the kind so DecisionFilter knows which panel to read.
                    _selectedIndex = position;

                    // Order must match the spinner entries above and the cases in DecisionFilter:
                    // name, theme type, from, copy available, other card, favorites.
                    int[] ids = new int[]{

                            R.id.linearLayout_FilterThemeName,
                            R.id.linearLayout_FilterThemeType,
                            R.id.linearLayout_FilterThemeFrom,
                            R.id.linearLayout_FilterCopyAvailable,
                            R.id.linearLayout_FilterCard,
                            R.id.linearLayout_FilterFavorite,
                    };
                    for (int i = 0; i < ids.length; ++i) {
                        LinearLayout layout = (LinearLayout) root.findViewById(ids[i]);
                        if (i == position) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        else {
                            layout.setVisibility(View.GONE);
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // ThemeType Spinner
            Spinner spinner = (Spinner) root.findViewById(R.id.spinner_Filter_ThemeType);
            spinner.setSelection(1);

            // Other Card Spinner
            cur = helper.query(
                    "card_data",
                    new String[]{"_id", "card_name"},
                    null, null, null, null, null, null);

            Spinner spinnerCard = (Spinner) root.findViewById(R.id.spinner_Filter_Card);
            ArrayAdapter<CardInfo> cardSpinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            cardSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            isExists = cur.moveToFirst();
            while (isExists) {
                // Rows whose ID equals the current card are skipped, so the spinner lists only
                // other cards.
                if (cur.getInt(0) != currentCardID) {
                    CardInfo item = new CardInfo();
                    item.setID(cur.getInt(0));
                    item.setCardName(cur.getString(1));
                    cardSpinnerAdapter.add(item);
                }

                isExists = cur.moveToNext();
            }
            cur.close();
            // The helper is closed only after both cursors have been read and closed.
            helper.close();
            spinnerCard.setAdapter(cardSpinnerAdapter);

            // When editing, the kind spinner and that kind's panel are prefilled from the existing
            // filter.
            if (filter != null) {

                if (filter instanceof FilterTitle) {
                    spinner_FilterType.setSelection(0);

                    EditText edittext = (EditText) root.findViewById(R.id.editText_Filter_ThemeName);
                    edittext.setText(((FilterTitle)filter).GetTitle());

                    CheckBox checkbox = (CheckBox) root.findViewById(R.id.checkBox_Filter_ThemeName_NotIncludes);
                    checkbox.setChecked(((FilterTitle)filter).IsNotIncludes());
                }
                else if (filter instanceof FilterType) {
                    spinner_FilterType.setSelection(1);

                    // Subtracts one from the ordinal. DecisionFilter adds one to the position
                    // before calling ThemeType.valueOf.
                    spinner.setSelection(((FilterType)filter).getThemeType().ordinal() - 1);
                }
                else if (filter instanceof FilterFrom) {
                    spinner_FilterType.setSelection(2);

                    FromText.setText(((FilterFrom)filter).GetFromName());
                }
                else if (filter instanceof FilterCopyAvailable) {
                    spinner_FilterType.setSelection(3);
                }
                else if (filter instanceof FilterCard) {
                    FilterCard f = (FilterCard) filter;

                    spinner_FilterType.setSelection(4);

                    // Matches the stored card by ID. If no item matches, no selection is made
                    // here.
                    for (int i = 0; i < cardSpinnerAdapter.getCount(); i++) {
                        if (cardSpinnerAdapter.getItem(i).getID() == f.GetCardID()) {
                            spinnerCard.setSelection(i);
                            break;
                        }
                    }
                }
                else if (filter instanceof FilterFavorite) {
                    spinner_FilterType.setSelection(5);
                }
                else if (filter instanceof FilterLess) {
                    spinner_FilterType.setSelection(2);

                    EditText edittext = (EditText) root.findViewById(R.id.editText_FilterLess);
                    edittext.setText(String.valueOf(((FilterLess)filter).GetPoint()));
                }
                else if (filter instanceof FilterMore) {
                    spinner_FilterType.setSelection(3);

                    EditText edittext = (EditText) root.findViewById(R.id.editText_FilterMore);
                    edittext.setText(String.valueOf(((FilterMore)filter).GetPoint()));
                }
            }

            setTitle(Common.GetString(R.string.filter));
            setButton(Common.GetString(R.string.setting_title), this);
            setButton2(Common.GetString(R.string.common_cancel_half), this);
            setCancelable(true);
            setOnCancelListener(this);

            setView(root);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    DecisionFilter();
                    break;
            }
        }

        /**
         * Builds at most one filter from the panel picked by _selectedIndex, then always calls
         * AddFilter, even with null.
         */
        private void DecisionFilter() {

            FilterBase filter = null;

            switch (_selectedIndex) {
                case 0: {
                    EditText edittext = (EditText) findViewById(R.id.editText_Filter_ThemeName);
                    String title = edittext.getText().toString();

                    CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox_Filter_ThemeName_NotIncludes);

                    // An empty title gives null: no row is added, or the edited row is removed.
                    if (title.length() > 0) {
                        filter = new FilterTitle(title, checkbox.isChecked());
                    }
                    break;
                }

                case 1: {
                    Spinner spinner = (Spinner) findViewById(R.id.spinner_Filter_ThemeType);
                    // The spinner position plus one is passed to ThemeType.valueOf, mirroring the
                    // offset used when prefilling.
                    filter = new FilterType(ThemeType.valueOf(spinner.getSelectedItemPosition() + 1));
                    break;
                }

                case 2: {
                    AutoCompleteTextView autocomplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_ThemeFrom);
                    String fromStr = autocomplete.getText().toString();
                    if (fromStr.length() > 0) {
                        filter = new FilterFrom(fromStr);
                    }
                    break;
                }

                case 3:
                    filter = new FilterCopyAvailable();
                    break;

                case 4: {
                    Spinner spinner = (Spinner) findViewById(R.id.spinner_Filter_Card);
                    CardInfo item = (CardInfo) spinner.getSelectedItem();
                    // getSelectedItem returns null when the card list is empty, for example when
                    // the current card is the only one.
                    if (item != null) {
                        filter = new FilterCard(item.getID(), item.getCardName());
                    }
                    break;
                }

                case 5:
                    filter = new FilterFavorite();
                    break;

                default:
                    break;
            }

            // With null and an edit index, AddFilter removes that row.
            _parent.AddFilter(filter, _editIndex);
        }
    }

    /**
     * Adapter that shows each filter's toString text in a plain TextView.
     */
    private class FilterArrayAdapter extends ArrayAdapter<FilterBase> {
        private Context _context;

        public FilterArrayAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_single_choice, 0);
            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterBase item = getItem(position);

            // A recycled view is reused. A new TextView is created only when none is given.
            if (convertView == null) {
                convertView = new TextView(_context);
            }

            ((TextView)convertView).setText(item.toString());

            return convertView;
        }
    }
}
