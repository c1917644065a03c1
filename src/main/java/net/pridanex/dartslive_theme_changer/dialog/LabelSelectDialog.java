/*
 * Shows a list dialog for choosing a label of the current card. The constructor reads the current
 * card id from the default shared preferences; getLabelList then opens the database, queries the
 * label_info rows whose card_id equals that id, and closes the cursor and database before the list
 * is attached. Tapping a row notifies the registered listener, if any, and dismisses the dialog.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.CardInfo;
import net.pridanex.dartslive_theme_changer.DBHelper;

public class LabelSelectDialog extends AlertDialog implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {
	private LabelSelectListener _labelSelectListener;
	private int _currentCard;
	public void setLabelSelectListener(LabelSelectListener listener) {
		_labelSelectListener = listener;
	}
	public LabelSelectDialog(Context context) {
		super(context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no card is stored, and that value is then used as the card_id query argument.
		_currentCard = pref.getInt("current_card", -1);
		ListView listView = new ListView(context);
		ArrayAdapter<CardInfo> adapter = new ArrayAdapter<CardInfo>(context, android.R.layout.simple_list_item_1, 0);
		getLabelList(adapter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setTitle("\u30e9\u30d9\u30eb\u9078\u629e");
		 setMessage("\u30e9\u30d9\u30eb\u4e00\u89a7");
		 setCancelable(true);
		 setOnCancelListener(this);
		 setView(listView);
	}
	private void getLabelList(ArrayAdapter<CardInfo> adapter) {
		DBHelper dbHelper = DBHelper.getInstance();
		dbHelper.open();
		// The card id is bound as a string argument to the card_id placeholder.
		Cursor cu = dbHelper.query(
                "label_info",
                new String[]{"_id", "name", "color"},
                "card_id = ?",
                new String[]{String.valueOf(_currentCard)},
                null, null, null);
        for (boolean loop = cu.moveToFirst(); loop; loop = cu.moveToNext()) {
        }
        cu.close();
        dbHelper.close();
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The listener is optional; without one a tap only closes the dialog.
		if (_labelSelectListener != null) {
			_labelSelectListener.onLabelSelect(1);
		}
		dismiss();
	}
	public interface LabelSelectListener extends EventListener {
		public void onLabelSelect(int labelId);
	}
}
