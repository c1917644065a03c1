/*
 * Shows a titled message rendered from HTML, with links that respond to taps, and an optional
 * not-show-again checkbox whose result the caller reads through isNotShowAgain. The force,
 * version_up and user_open flags decide which buttons appear, whether the checkbox is shown and
 * whether the dialog can be cancelled. A given onClickListener receives the button clicks;
 * otherwise this dialog's own empty handler does, and the button only closes it.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;

public class MessageDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener {
	/**
	 * Stays false whenever the checkbox is hidden; when the checkbox is shown it starts true and,
	 * after each click on it, follows its checked state.
	 */
	private boolean _notShowAgain;
	@Override
	public void onClick(DialogInterface arg0, int arg1) {	
	}
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	public MessageDialog(Context context, String title, String message, boolean force, boolean version_up, boolean user_open, DialogInterface.OnClickListener onClickListener) {
		super(context);
		_notShowAgain = false;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.message_dialog, null);
		TextView textView = (TextView)v.findViewById(R.id.textView_message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(message));
	    setTitle(title);
	    // Forced or user-opened messages hide the checkbox, so isNotShowAgain returns false for
	    // them.
	    if (force || user_open) {
	    	v.findViewById(R.id.checkBox_not_show_again).setVisibility(View.GONE);
	    }else {
	    	v.findViewById(R.id.checkBox_not_show_again).setOnClickListener(this);
	    	_notShowAgain = true;
	    }
	    // A version-up message gets a version-up positive button and the notice wording on the
	    // checkbox; when forced it has no negative button and cannot be cancelled, so it closes
	    // only through its button.
	    if (version_up) {
	    	CheckBox cb = (CheckBox)v.findViewById(R.id.checkBox_not_show_again);
	    	cb.setText(Common.GetString(R.string.common_not_show_again_notice));
	    	setButton(DialogInterface.BUTTON_POSITIVE, Common.GetString(R.string.common_version_up), onClickListener == null ? this : onClickListener);
	    	if (force) {
	    		setCancelable(false);
	    	}else {
	    		setButton(DialogInterface.BUTTON_NEGATIVE, Common.GetString(R.string.common_cancel), onClickListener == null ? this : onClickListener);
	    		setCancelable(true);
	    	}
	    }else {
	    	// Any other message has a single close button and can be cancelled.
	    	setButton(Common.GetString(R.string.common_close), onClickListener == null ? this : onClickListener);
	    	setCancelable(true);
	    }
	    setView(v);
    }
	public boolean isNotShowAgain() {
		return _notShowAgain;
	}
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.checkBox_not_show_again) {
			CheckBox checkBox = (CheckBox)view;
			_notShowAgain = checkBox.isChecked();
		}
	}
}
