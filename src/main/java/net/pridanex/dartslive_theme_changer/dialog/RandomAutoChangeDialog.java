/*
 * Shows a dialog for two whole-number settings, an interval and a duration, each in a text field
 * with minus and plus buttons. The constructor loads the stored values from the activity's shared
 * preferences under AutoRandomInterval and AutoRandomDuration. The same object listens to the step
 * buttons and to the dialog buttons. Step clicks change only the field text. OK parses both
 * fields, writes them back under the same keys and hands them to the listener, while cancel just
 * dismisses.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.Dartslive_theme_changerActivity;
import net.pridanex.dartslive_theme_changer.R;

public class RandomAutoChangeDialog extends AlertDialog
		implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,View.OnClickListener{

	public interface RandomAutoChangeDialogListener extends EventListener
	{
		void onSet(int Interval, int Duration);
	};

	/**
	 * May be null; the OK handler checks it before calling onSet.
	 */
	private RandomAutoChangeDialogListener _listener;
	private final View _dialogView;
	/**
	 * Fallbacks used when nothing is stored yet and whenever a field's text does not parse as an
	 * int.
	 */
	private static final int DefaultInterval = 2;
	private static final int DefaultDuration = 180;

	public RandomAutoChangeDialog(Context context, RandomAutoChangeDialogListener listener) {
		super(context);
		_listener = listener;

		//コンフィグインフレータを取得.
		LayoutInflater factory = LayoutInflater.from(context);
		//レイアウト xmlから、Viewを取得.
		_dialogView = factory.inflate(R.layout.random_auto_change_dialog, null);

		// These keys must match the ones written in the OK handler, or saved values would never be
		// read back here.
		int Interval = Dartslive_theme_changerActivity.getInstance().getSharedPref().getInt("AutoRandomInterval", DefaultInterval);
		int Duration = Dartslive_theme_changerActivity.getInstance().getSharedPref().getInt("AutoRandomDuration", DefaultDuration);

		EditText editTextInterval = _dialogView.findViewById(R.id.editText_interval);
		editTextInterval.setText(String.valueOf(Interval));
		// All four step buttons share this object as listener; onClick(View) tells them apart by
		// view id.
		_dialogView.findViewById(R.id.button_interval_minus).setOnClickListener(this);
		_dialogView.findViewById(R.id.button_interval_plus).setOnClickListener(this);

		EditText editTextDuration = _dialogView.findViewById(R.id.editText_duration);
		editTextDuration.setText(String.valueOf(Duration));
		_dialogView.findViewById(R.id.button_duration_minus).setOnClickListener(this);
		_dialogView.findViewById(R.id.button_duration_plus).setOnClickListener(this);

		//タイトル
		setTitle(Common.GetString( R.string.message_auto_random_change_title ) );
		//表示するメッセージ
		setMessage(Common.GetString(R.string.message_auto_random_change_summary));
		//決定ボタン
		setButton(Common.GetString(R.string.common_ok), this);
		//キャンセルボタン
		setButton2(Common.GetString(R.string.common_cancel), this);
		// Back cancels the dialog, which routes to onCancel and dismisses without saving.
		setCancelable(true);
		setOnCancelListener(this);
		//アラートダイアログにコンテントビューを設定
		setView(_dialogView);
	}

	//setCancelableがtrueの時のみ呼ばれます.
	public void onCancel(DialogInterface arg0) {
		//ダイアログを閉じる.
		dismiss();
	}

	//////////////////////////////////////////////////////////
	// View.OnClickListener
	//////////////////////////////////////////////////////////
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.button_interval_minus : {
				EditText editTextInterval = _dialogView.findViewById(R.id.editText_interval);

                // Empty or non-numeric text makes Integer.valueOf throw, and the catch resets the
                // field to the default instead of stepping.
                try {
					int num = Integer.valueOf(editTextInterval.getText().toString());
					// Floor of 1: for example the text "1" becomes 0 here and is raised back to 1.
					if (--num <= 0) {
						num = 1;
					}
					editTextInterval.setText(String.valueOf(num));
				}
				catch(Exception e)
				{
					editTextInterval.setText(String.valueOf(DefaultInterval));
				}

			} break;

			case R.id.button_interval_plus : {
				EditText editTextInterval = _dialogView.findViewById(R.id.editText_interval);

				try {
					int num = Integer.valueOf(editTextInterval.getText().toString());
					// Ceiling of 99: "98" steps to 99, and "99" would become 100, so it is held at
					// 99.
					if (++num >= 99) {
						num = 99;
					}
					editTextInterval.setText(String.valueOf(num));
				}
				catch(Exception e)
				{
					editTextInterval.setText(String.valueOf(DefaultInterval));
				}
			} break;

			case R.id.button_duration_minus : {
				EditText editTextDuration = _dialogView.findViewById(R.id.editText_duration);

				try {
					int num = Integer.valueOf(editTextDuration.getText().toString());
					// Same floor of 1 as the interval.
					if (--num <= 0) {
						num = 1;
					}
					editTextDuration.setText(String.valueOf(num));
				}
				catch(Exception e)
				{
					// The reset uses the duration default, 180, not the interval one.
					editTextDuration.setText(String.valueOf(DefaultDuration));
				}
			} break;

			case R.id.button_duration_plus : {
				EditText editTextDuration = _dialogView.findViewById(R.id.editText_duration);

				try {
					int num = Integer.valueOf(editTextDuration.getText().toString());
					// Duration caps at 999 rather than 99, so "999" stays at 999.
					if (++num >= 999) {
						num = 999;
					}
					editTextDuration.setText(String.valueOf(num));
				}
				catch(Exception e)
				{
					editTextDuration.setText(String.valueOf(DefaultDuration));
				}
			} break;
		}
	}

	//////////////////////////////////////////////////////////
	// DialogInterface.OnClickListener
	//////////////////////////////////////////////////////////
	public void onClick(DialogInterface dialog, int whichButton) {
		switch (whichButton) {

			//「はい」の時の処理
			case DialogInterface.BUTTON_POSITIVE:
			{
				// These starting values are replaced in both paths below.
				int Interval = DefaultInterval;
				int Duration = DefaultDuration;

				try {
					EditText editTextInterval = _dialogView.findViewById(R.id.editText_interval);
					EditText editTextDuration = _dialogView.findViewById(R.id.editText_duration);
					// If either parse throws, control jumps to the catch before the preference
					// writes. Nothing is saved, and both values fall back to the defaults
					// together, even when only one field was bad.
					Interval = Integer.valueOf(editTextInterval.getText().toString());
					Duration = Integer.valueOf(editTextDuration.getText().toString());

					SharedPreferences.Editor editor = Dartslive_theme_changerActivity.getInstance().getSharedPref().edit();
					editor.putInt("AutoRandomInterval", Interval);
					editor.putInt("AutoRandomDuration", Duration);
					// commit writes synchronously, so the values are stored before the listener is
					// told.
					editor.commit();
				}
				catch(Exception e)
				{
					Interval = DefaultInterval;
					Duration = DefaultDuration;
				}

				if( _listener != null )
				{
                    // Zero or negative text is saved as typed but raised to 1 before it reaches
                    // the listener, e.g. a duration of "0" arrives as 1.
                    if (Interval <= 0) {
                        Interval = 1;
                    }
                    if (Duration <= 0) {
                        Duration = 1;
                    }
					_listener.onSet(Interval, Duration);
				}

				//ダイアログを閉じる.
				dismiss();
			} break;

			//「いいえ」の時の処理
			case DialogInterface.BUTTON_NEGATIVE :
			{
				//ダイアログを閉じる.
				dismiss();
			} break;

			//「中立」の時の処理
			case DialogInterface.BUTTON_NEUTRAL :
			{
			} break;
		}
	}

	public class NumberTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
