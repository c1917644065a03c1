package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.pridanex.dartslive_theme_changer.R;

/**
 * Shows the notices of the open-source libraries the app uses. The message area scrolls, so the
 * whole text fits in a plain AlertDialog.
 */
public class OpenSourceLicenseDialog extends AlertDialog {

	public OpenSourceLicenseDialog(Context context) {
		super(context);
		setTitle(context.getString(R.string.pref_license));
		setMessage(context.getString(R.string.open_source_license_text));
		setCancelable(true);
		setButton(BUTTON_POSITIVE, context.getString(R.string.common_close), (DialogInterface.OnClickListener) null);
	}
}
