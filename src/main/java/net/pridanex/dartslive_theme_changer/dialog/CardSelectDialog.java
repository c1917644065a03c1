/*
 * Shows a cancelable dialog that lists the cards stored in the card_data table in ascending
 * priority order. When a card is tapped, it passes that card to a registered listener and then
 * dismisses itself. The constructor fills an ArrayAdapter through getCardList, which turns each
 * row into a CardInfo. Unless the caller prohibits it, a last entry with ID -1 is appended, so the
 * listener can tell a registration request from a real card by its ID.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.CardInfo;
import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.DBHelper;
import net.pridanex.dartslive_theme_changer.R;

/**
 * カード選択ダイアログ
 *
 */
public class CardSelectDialog
        extends AlertDialog
        implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

    /** カード情報選択通知リスナ */
    public interface CardSelectListener extends EventListener {
        /**
         * Receives the tapped row's CardInfo, which can be the ID -1 registration entry; it runs
         * before the dialog dismisses itself.
         */
        void onCardSelect(CardInfo cardInfo);
    }
    /** カード情報選択通知リスナ */
    private CardSelectListener _cardSelectListener;
    /**
     * The listener can be set after construction, because it is only read when a row is tapped;
     * with none set, a tap just dismisses the dialog.
     */
    public void setCardSelectListener( CardSelectListener listener ) {
        _cardSelectListener = listener;
    }

    public CardSelectDialog(Context context, boolean prohibitRenewal) {
        super(context);

        //-----------------------------------------------------
        //	リストビューの作成
        //-----------------------------------------------------
        ListView listView = new ListView(context);

        // Passing 0 as the text view resource ID makes the whole simple_list_item_1 layout act as
        // the TextView, so each row shows the item's toString().
        ArrayAdapter<CardInfo> adapter = new ArrayAdapter<CardInfo>(context, android.R.layout.simple_list_item_1, 0);
        // カードリスト取得
        getCardList(adapter, prohibitRenewal);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setScrollingCacheEnabled(false);

        //-----------------------------------------------------
        //	ダイアログの設定
        //-----------------------------------------------------
        setTitle(Common.GetString(R.string.card_select_title));

        setCancelable(true);
        setOnCancelListener(this);

        setView(listView);
    }

    private void getCardList(ArrayAdapter<CardInfo> adapter, boolean prohibitRenewal) {
        DBHelper dbHelper = DBHelper.getInstance();
        // Initializes the shared helper on first use, so the dialog can load cards even if nothing
        // has created the helper yet.
        if( dbHelper == null ) {
            DBHelper.Initialize(getContext());
            dbHelper = DBHelper.getInstance();
        }

        dbHelper.open();

        Cursor c = dbHelper.query(
                "card_data",
                new String[] {
                        "_id",
                        "card_name",
                        "card_no",
                        "password"
                },
                null,
                null,
                null,
                null,
                "priority asc"
        );

        // Column indices 0 to 3 follow the order of the projection array above, so any change to
        // that array must be matched here.
        for (boolean isExists = c.moveToFirst(); isExists; isExists = c.moveToNext()) {
            CardInfo item = new CardInfo();
            item.setID(c.getInt(0));
            item.setCardName(c.getString(1));
            item.setCardNo(c.getString(2));
            item.setPassword(c.getString(3));
            adapter.add(item);
        }

        // All rows are read before the cursor is closed, and the cursor is closed before the
        // helper, so reads happen while the database is still open.
        c.close();
        dbHelper.close();

        // With prohibitRenewal false, an entry with ID -1 and the registration button text as its
        // name goes below every stored card; it carries no card number or password.
        if (prohibitRenewal == false) {
            CardInfo item = new CardInfo();
            item.setID(-1);
            item.setCardName(Common.GetString(R.string.card_manager_button_regist));
            adapter.add(item);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CardInfo card = (CardInfo) parent.getItemAtPosition(position);
        if (card != null) {
            if (_cardSelectListener != null) {
                _cardSelectListener.onCardSelect(card);
            }

            dismiss();
        }
    }
}
