package net.pridanex.dartslive_theme_changer.filter;

import android.database.Cursor;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.DBHelper;
import net.pridanex.dartslive_theme_changer.R;
import net.pridanex.dartslive_theme_changer.ThemeInfo;

/**
 * Uses the same kind and display text as FilterCard, so code that switches on getKind() handles it
 * as FilterCard.
 */
public class FilterCardCatalog extends FilterBase
{
	private int _cardID;
	private String _cardName;

	public FilterCardCatalog(int cardID, String cardName)
	{
		super(FilterKind.OtherCard);
		_cardID = cardID;
		_cardName = cardName;
	}

	@Override
	public FilterBase clone()
	{
		return new FilterCardCatalog(_cardID, _cardName);
	}

	@Override
	public String toString()
	{
		return "「" + _cardName + "」\n" + Common.GetString(R.string.filter_type_other_card_title);
	}

	/**
	 * Like getSQL(), returns true only when the given card has no theme row with the same two image
	 * keys.
	 */
	@Override
	public boolean Filter(ThemeInfo info)
	{
		DBHelper db = DBHelper.getInstance();
		db.open();
		// A theme passes when the card has no theme row with both of its image keys.
		Cursor c = db.query("theme", null, "card_id = ? and image_id_key1 = ? and image_id_key2 = ?",
				new String[] { String.valueOf(_cardID), String.valueOf(info.getImageIdKey()[0]), String.valueOf(info.getImageIdKey()[1]) }, null,
				null, null);
		boolean notOwned = c.getCount() == 0;
		c.close();
		db.close();
		return notOwned;
	}

	/**
	 * カード名を返す
	 * 
	 * @return カード名
	 */
	public String GetCardName()
	{
		return _cardName;
	}

	/**
	 * カードIDを返す
	 * 
	 * @return カードID
	 */
	public int GetCardID()
	{
		return _cardID;
	}

	@Override
	public String getSQL()
	{
		return "not exists( select * from theme as B where B.card_id = " + _cardID
				+ " and A.image_id_key1 = B.image_id_key1 and A.image_id_key2 = B.image_id_key2)";
	}
}
