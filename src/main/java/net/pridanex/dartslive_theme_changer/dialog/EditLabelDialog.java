/*
 * Shows a cancelable list dialog with OK and Cancel buttons for the card whose ID is stored under
 * the current_card preference. The constructor reads that ID, and then getLabelList queries the
 * label_info rows whose card_id matches it. Tapping a row passes its list position to
 * LabelSelectListener and dismisses the dialog.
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

/**
 * ラベル編集ダイアログ
 */
public class EditLabelDialog
        extends AlertDialog
        implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener,
                   DialogInterface.OnClickListener {

    /** ラベル選択通知リスナ */
    public interface LabelSelectListener extends EventListener {
        /**
         * Receives the tapped row's position in the list, not a database ID.
         */
        void onLabelSelect(int index);
    }
    /** ラベル選択通知リスナ */
    private LabelSelectListener _labelSelectListener;
    public void setLabelSelectListener( LabelSelectListener listener ) {
        _labelSelectListener = listener;
    }

    /** 現在のカード */
    private int _currentCard;

    /**
     * コンストラクタ
     * @param context       コンテキスト
     */
    public EditLabelDialog(Context context) {
        super(context);

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        _currentCard = shared.getInt("current_card", -1);

        //-----------------------------------------------------
        //	リストビューの作成
        //-----------------------------------------------------
        ListView listView = new ListView(context);

        ArrayAdapter<CardInfo> adapter = new ArrayAdapter<CardInfo>(context, android.R.layout.simple_list_item_1, 0);
        // ラベル一覧取得
        getLabelList(adapter);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        //-----------------------------------------------------
        //	ダイアログの設定
        //-----------------------------------------------------
        setTitle("ラベルの編集");
        // Both buttons are handled by onClick(DialogInterface, int), and AlertDialog closes itself
        // after either one.
        setButton("OK", this);
        setButton2("キャンセル", this);

        setCancelable(true);
        setOnCancelListener(this);

        setView(listView);
    }

    private void getLabelList(ArrayAdapter<CardInfo> adapter) {
        // Calls open on the shared instance directly, without the lazy initialization
        // CardSelectDialog does, so DBHelper.Initialize must have run before this dialog is
        // created.
        DBHelper dbHelper = DBHelper.getInstance();
        dbHelper.open();

        // The card ID is bound to the ? placeholder as a string selection argument instead of
        // being concatenated into the clause.
        Cursor c = dbHelper.query(
                "label_info",
                new String[]{
                        "_id",
                        "name",
                        "color"
                },
                "card_id = ?",
                new String[]{
                    String.valueOf(_currentCard)
                },
                null,
                null,
                null
        );

        for (boolean isExists = c.moveToFirst(); isExists; isExists = c.moveToNext()) {
        }

        // The cursor is closed before the helper, so the database stays open for as long as the
        // cursor is in use.
        c.close();
        dbHelper.close();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, a tap only dismisses the dialog.
        if (_labelSelectListener != null) {
            _labelSelectListener.onLabelSelect(position);
        }

        dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
