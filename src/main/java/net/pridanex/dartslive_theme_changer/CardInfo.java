/*
 * Mutable holder for one card entry: an id, a checked flag, a display name, and two separate
 * number-and-password pairs, plain and raw. Each field is set and read on its own, with no
 * validation and no conversion between the pairs.
 */
package net.pridanex.dartslive_theme_changer;

public class CardInfo {
    private int _id;
    private boolean _checked;
    private String _cardName;
    private String _cardNo;
    private String _password;
    private String _rawCardNo;
    private String _rawPassword;

    public CardInfo() {

    }

    public void setID(int id) {
        _id = id;
    }

    public int getID() {
        return _id;
    }

    public void setChecked(boolean checked) {
        _checked = checked;
    }

    public boolean isChecked() {
        return _checked;
    }

    public void setCardName(String cardName) {
        _cardName = cardName;
    }

    public String getCardName() {
        return _cardName;
    }

    public void setCardNo(String cardNo) {
        _cardNo = cardNo;
    }

    public String getCardNo() {
        return _cardNo;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getPassword() {
        return _password;
    }

    public void setRawCardNo(String cardNo) {
        _rawCardNo = cardNo;
    }

    public String getRawCardNo() {
        return _rawCardNo;
    }

    public void setRawPassword(String password) {
        _rawPassword = password;
    }

    public String getRawPassword() {
        return _rawPassword;
    }

    @Override
    public String toString() {
        // Returns only the card name, so any view that renders this object through toString shows
        // the name, or null if none was set.
        return _cardName;
    }
}
