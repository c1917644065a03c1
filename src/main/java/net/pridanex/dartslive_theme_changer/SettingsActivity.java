/*
 * Drives the settings screen, built from a preference XML, where the user toggles startup
 * auto-update, manages cards, picks the display language, and views version and license info. The
 * launching intent supplies the selected card ID and a flag that is passed on to the card manager
 * dialog. This activity listens for that dialog's new-card and remove-card callbacks, and both
 * paths can change _currentCard and the "current_card" preference. _cardEdited records such a
 * change, and the Back key reports it to the caller as RESULT_OK, otherwise RESULT_CANCELED.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.ArrayList;

import net.pridanex.dartslive_theme_changer.dialog.CardManagerDialog;
import net.pridanex.dartslive_theme_changer.dialog.CardManagerDialog.CardManagerNewCardListener;
import net.pridanex.dartslive_theme_changer.dialog.CardManagerDialog.CardManagerRemoveCardListener;
import net.pridanex.dartslive_theme_changer.dialog.OpenSourceLicenseDialog;

/**
 * 設定画面
 *
 */
public class SettingsActivity extends PreferenceActivity
		implements CardManagerNewCardListener, CardManagerRemoveCardListener {
	/** 共有プリファレンス */
	private volatile SharedPreferences _sharedPref;
	
	/** 選択中カードID */
	private int _currentCard;
	
	/** 再ロードが必要かどうか */
	private boolean _cardEdited = false;
	
	/** 更新ボタン制御フラグ */
	private boolean _prohibitRenewal = false;
	
	/** 広告用ネットワーク */
	private AdNetwork _adNetwork = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// UI構築
		addPreferencesFromResource(R.xml.setting);
		this.setTitle(String.format("%s %s", 
				this.getResources().getText(R.string.app_name), 
				this.getResources().getText(R.string.setting_title)));

		// Must be set before Initialize, which reads it directly and whose listeners write through
		// it.
		_sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent intent = getIntent();
		// Assumes the launching intent carries extras; getInt yields 0 when "currentCard" is
		// absent.
		_currentCard = intent.getExtras().getInt("currentCard");

		// 更新ボタン制御
		_prohibitRenewal = intent.getExtras().getBoolean("prohibitRenewal");

		// Runs after addPreferencesFromResource, because the findPreference lookups in Initialize
		// need the inflated preference tree.
		Initialize();
	}

	@Override
	public void onDestroy() {
		// 広告を破棄
		if (_adNetwork != null) {
			// The banner exists only if ads were visible when Initialize ran, hence the null
			// check.
			_adNetwork.destroy_AdNetwork();
		}

		super.onDestroy();
	}

	/**
	 * 初期化
	 */
	private void Initialize() {
		// 広告表示を開始
		if (Common.IsVisibleAD()) {
			_adNetwork = new AdNetwork(this);
			LinearLayout layout = new LinearLayout(this);
			// A full-screen layout with bottom gravity overlays the banner at the bottom, above
			// the preference list.
			layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			_adNetwork.InitializeBanner(layout);
			LayoutParams wrapParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			addContentView(layout, wrapParam);
		}
		
		// 自動更新
		CheckBoxPreference isBootRenewalCheckBox = (CheckBoxPreference)findPreference("BootRenewal");
		// Defaults to true, so auto-update on startup is on until the user unchecks it.
		boolean isBootRenewal = _sharedPref.getBoolean("IsBootRenewal", true);
		isBootRenewalCheckBox.setChecked(isBootRenewal);
		isBootRenewalCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// 起動時自動更新フラグを設定
				SharedPreferences.Editor editor = _sharedPref.edit();
				// newValue is the checkbox's Boolean, and equals(true) compares it against the
				// autoboxed true. Returning true lets the checkbox update its own checked state.
				editor.putBoolean("IsBootRenewal", (newValue.equals(true) ? true : false));
				editor.commit();

				return true;
			}
		});
		
		// カード管理
		Preference openCardManager = findPreference("OpenCardManager");
		openCardManager.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// This activity registers as both listeners, so the dialog's actions come back
				// through onNewCard and onRemoveCard below.
				CardManagerDialog cardManagerDialog = new CardManagerDialog(SettingsActivity.this, _prohibitRenewal);
				cardManagerDialog.setCardManagerNewCardListener(SettingsActivity.this);
				cardManagerDialog.setCardManagerRemoveCardListener(SettingsActivity.this);
				cardManagerDialog.show();
				
				return false;
			}
		});
		
        // 言語
		ListPreference selectLanguagePreference = (ListPreference)findPreference("SelectLanguage");
		
		String language = _sharedPref.getString("SelectLanguage", "ja");
		// Any stored value other than "ja" shows the English summary.
		if (language.compareTo("ja") == 0) {
			selectLanguagePreference.setSummary(getResources().getString(R.string.setting_language_ja));
        } else {
        	selectLanguagePreference.setSummary(getResources().getString(R.string.setting_language_en));
        }
		
		selectLanguagePreference.setValue(language);
		selectLanguagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object data) {
				if (data instanceof String) {
					String value = (String)data;
					
					// 保存済みの言語設定と比較
					if (_sharedPref.getString("SelectLanguage", "ja").compareTo(value) != 0) {
						// 言語設定を変更
						SharedPreferences.Editor editor = _sharedPref.edit();
						editor.putString("SelectLanguage", value);
						editor.commit();
						
						if (value.compareTo("ja") == 0) {
							preference.setSummary(getResources().getString(R.string.setting_language_ja));
			            } else {
			            	preference.setSummary(getResources().getString(R.string.setting_language_en));
			            }
						
						AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
						// The new language is only saved here and is not applied on screen, so the
						// dialog tells the user a restart applies it.
						alertDialog.setMessage(getResources().getString(R.string.setting_message_reboot_apply));
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alertDialog.setCancelable(true);
						alertDialog.show();
					}
				}
				
				// Returning false stops the ListPreference from persisting the value itself, so
				// the commit above is the only write.
				return false;
			}

		});

		// バージョン表示
		Preference version = findPreference("Version");
		version.setSummary(String.format("%s (%d)\n%s\n%s",
				this.getResources().getString(R.string.version_name), Utilities.getVersionCode(this),
				this.getResources().getString(R.string.copyright),
				this.getResources().getString(R.string.thanks)));
		version.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 統計情報を取得
				Analytics.SendEvent(SettingsActivity.this, "Settings", "Version", "", null);
				
				return false;
			}
		});
		
		// オープンソースライセンス
		Preference license = findPreference("License");
		license.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 統計情報を取得
				Analytics.SendEvent(SettingsActivity.this, "Settings", "OpenSourceLicense", "", null);
				
				// オープンソースライセンス画面を表示
				OpenSourceLicenseDialog opensourceLicenseDialog =
						new OpenSourceLicenseDialog(SettingsActivity.this);
				opensourceLicenseDialog.show();
				
				return false;
			}
		});
		
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent data = new Intent();
			// Sets the result before finishing so the caller learns whether the selected card
			// changed, then still passes the key to super.
			setResult(_cardEdited ? RESULT_OK : RESULT_CANCELED, data);
			finish();
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewCard() {
		// 新規カード登録を表示
		Intent intent = new Intent(this, InputCardInfoActivity.class);
		// Type 1 and request code 1 pair with the requestCode == 1 check in onActivityResult.
		intent.putExtra("type", 1);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onRemoveCard(ArrayList<CardInfo> removeCardList) {
		// 選択中のカードが削除されたかどうかを判断
		boolean removeCurrentCard = false;

		// カード情報を削除
		DBHelper helper = DBHelper.getInstance();
		helper.open();
		// For each removed card, deletes its card_data row by _id and all rows keyed by its
		// card_id in eight related tables. Along the way it notes whether the currently selected
		// card was among those removed.
		for (CardInfo cardInfo : removeCardList) {
			helper.delete("card_data", "_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("theme", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("shop_theme", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("label_info", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("theme_label", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("information", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("last_read_page_data", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("tab_info", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			helper.delete("tab_filter", "card_id = ?", new String[] { String.valueOf(cardInfo.getID()) });
			
			if (!removeCurrentCard && _currentCard == cardInfo.getID()) {
				removeCurrentCard = true;
			}
		}
		
		// Only when the selected card was deleted does this pick the remaining card with the
		// lowest priority value. For example, with priorities 2 and 5 left, the card with priority
		// 2 is chosen; if no cards remain, -1 is used.
		if (removeCurrentCard) {
			// 残っているカードがあれば優先度順の先頭を選択
			Cursor c = helper.query("card_data",
					new String[] { "_id", "card_no", "password" },
					null, null, null, null, "priority asc");
			if (c.moveToFirst()) {
				_currentCard = c.getInt(0);
			} else {
				_currentCard = -1;
			}
			c.close();
			
			SharedPreferences.Editor editor = _sharedPref.edit();
			// Saved under "current_card", a different key from the "currentCard" intent extra read
			// in onCreate.
			editor.putInt("current_card", _currentCard);
			editor.commit();
			
			// Set only when the selection changed, so deleting only unselected cards still returns
			// RESULT_CANCELED on Back.
			_cardEdited = true;
		}
		
		// Closed after the cursor, and on both paths, whether or not a new card was chosen.
		helper.close();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful return from card registration makes the new card's "id" the current card,
		// saves it, and marks the result as edited.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// カードを選択状態にする
			int id = data.getExtras().getInt("id");
			
			SharedPreferences.Editor editor = _sharedPref.edit();
			editor.putInt("current_card", id);
			editor.commit();
			_currentCard = id;
			
			_cardEdited = true;
		}
	}
}
