/*
 * Builds a change-log dialog whose content depends on the version number given to the constructor.
 * For each release block whose threshold is above that number, the constructor appends a header
 * line and its change lines as text views to a container from an inflated layout, with the highest
 * threshold first. A counter records how many blocks were added, and callers read it through
 * IsShow to decide whether the dialog has anything to display. Some entries are registered as
 * click targets, and tapping any of them runs the same handler, which opens a store page through a
 * market URI. The close-button callback is empty, so pressing the button simply dismisses the
 * dialog.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pridanex.dartslive_theme_changer.Common;
import net.pridanex.dartslive_theme_changer.R;

/**
 * An AlertDialog that is its own listener for the dialog button, for cancel and for taps on views.
 * Its single view-click handler serves every registered entry, because it never looks at which
 * view was tapped.
 */
public class ChangeLogDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
		android.view.View.OnClickListener {

	/**
	 * Number of version blocks the constructor appended. It starts at zero and grows by one for
	 * each block whose condition held. IsShow only compares it against zero, so the number of
	 * entries inside a block does not affect it.
	 */
	private int _showCount = 0;

	/**
	 * All content is built here, before show is called. Each if block below tests version against
	 * its own threshold, and the blocks are independent rather than else-if, so a low version
	 * passes many of them and gets every matching block stacked in source order. Thresholds fall
	 * from top to bottom, so newer headers appear above older ones. With version 2350, the 2500
	 * and 2400 blocks run and the rest fail, giving two headers and a _showCount of 2.
	 */
	public ChangeLogDialog(Context context, int version) {
		super(context);
		// Display density scales every margin below from dp to pixels. With density 2.0, the 10,
		// 20, 35 and 5 values become 20, 40, 70 and 10 pixels. The int cast truncates, so density
		// 1.5 turns 35 into 52, not 53.
		float sc = context.getResources().getDisplayMetrics().density;

		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated with no parent, so the root's own layout attributes are not
		// resolved here. The view is attached to the dialog later through setView.
		View layout = inflater.inflate(R.layout.change_log, null);
		// Every text view is appended to this container with addView, so the order of the blocks
		// in this constructor is exactly the order shown on screen.
		LinearLayout linearLayout = (LinearLayout) layout
				.findViewById(R.id.linearLayout1);

		// Highest threshold: this block runs for any version below 2500. A version of 2500 or more
		// adds nothing here, and because every later threshold is lower, it adds nothing anywhere,
		// which leaves IsShow false.
		if (version < 2500) {
			// The count is bumped before any view is built, so the tally equals the number of
			// blocks entered, whatever those blocks contain.
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.8.25");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Header lines sit 10dp in from the left with 10dp of space above, which separates
			// each version block from the one before it.
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_25_01 = new TextView(context);
			change_25_01.setText(Common.GetString(R.string.change_log_25_01));
			LinearLayout.LayoutParams change_25_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Top-level items are indented 20dp, deeper than the 10dp header, with a 5dp right
			// margin. The three indents (10dp header, 20dp item, 35dp sub-item) are what show the
			// nesting.
			change_25_01Params.leftMargin = (int) (20.0f * sc);
			change_25_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_25_01, change_25_01Params);
		}

		// Same pattern with threshold 2400. A version from 2400 to 2499 stops after the previous
		// block, while 2399 and below continue on.
		if (version < 2400) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.7.24");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_24_01 = new TextView(context);
			change_24_01.setText(Common.GetString(R.string.change_log_24_01));
			LinearLayout.LayoutParams change_24_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_24_01Params.leftMargin = (int) (20.0f * sc);
			change_24_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_24_01, change_24_01Params);
		}

		// Threshold 2300. Each block re-declares vnHeader inside its own braces, so the same local
		// names can be reused block after block without clashing.
		if (version < 2300) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.6.23");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_23_01 = new TextView(context);
			change_23_01.setText(Common.GetString(R.string.change_log_23_01));
			LinearLayout.LayoutParams change_23_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_23_01Params.leftMargin = (int) (20.0f * sc);
			change_23_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_23_01, change_23_01Params);
		}

		// Threshold 2200. A block is defined by its threshold, header string and resource ids; a
		// new block must sit above the older ones to keep the highest threshold first.
		if (version < 2200) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.5.22");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_22_01 = new TextView(context);
			change_22_01.setText(Common.GetString(R.string.change_log_22_01));
			LinearLayout.LayoutParams change_22_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_22_01Params.leftMargin = (int) (20.0f * sc);
			change_22_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_22_01, change_22_01Params);
		}

		// Threshold 2100. Only the header string and the string resource id differ from the blocks
		// around it.
		if (version < 2100) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.4.21");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_21_01 = new TextView(context);
			change_21_01.setText(Common.GetString(R.string.change_log_21_01));
			LinearLayout.LayoutParams change_21_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_21_01Params.leftMargin = (int) (20.0f * sc);
			change_21_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_21_01, change_21_01Params);
		}

		// Threshold 2000. Each block's header and items are new TextView objects created with the
		// context passed to the constructor.
		if (version < 2000) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.3.20");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_20_01 = new TextView(context);
			change_20_01.setText(Common.GetString(R.string.change_log_20_01));
			LinearLayout.LayoutParams change_20_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_20_01Params.leftMargin = (int) (20.0f * sc);
			change_20_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_20_01, change_20_01Params);
		}

		// Threshold 1900. Like the other single-item blocks, it adds exactly two views to the
		// container.
		if (version < 1900) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.2.19");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_19_01 = new TextView(context);
			change_19_01.setText(Common.GetString(R.string.change_log_19_01));
			LinearLayout.LayoutParams change_19_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_19_01Params.leftMargin = (int) (20.0f * sc);
			change_19_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_19_01, change_19_01Params);
		}

		// Threshold 1800, and the first block with more than one item: three 20dp items plus one
		// 35dp sub-item. The sub-item is placed right after the item it belongs under, since
		// position comes only from addView order.
		if (version < 1800) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.1.18");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_18_01 = new TextView(context);
			change_18_01.setText(Common.GetString(R.string.change_log_18_01));
			LinearLayout.LayoutParams change_18_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_18_01Params.leftMargin = (int) (20.0f * sc);
			change_18_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_18_01, change_18_01Params);

			TextView change_18_01_01 = new TextView(context);
			change_18_01_01.setText(Common
					.GetString(R.string.change_log_18_01_01));
			LinearLayout.LayoutParams change_18_01_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The 35dp left margin marks this as a sub-item of the line added just above it.
			change_18_01_01Params.leftMargin = (int) (35.0f * sc);
			change_18_01_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_18_01_01, change_18_01_01Params);

			TextView change_18_02 = new TextView(context);
			change_18_02.setText(Common.GetString(R.string.change_log_18_02));
			LinearLayout.LayoutParams change_18_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_18_02Params.leftMargin = (int) (20.0f * sc);
			change_18_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_18_02, change_18_02Params);

			TextView change_18_03 = new TextView(context);
			change_18_03.setText(Common.GetString(R.string.change_log_18_03));
			LinearLayout.LayoutParams change_18_03Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_18_03Params.leftMargin = (int) (20.0f * sc);
			change_18_03Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_18_03, change_18_03Params);
		}

		// Threshold 1700, the lowest of the four-digit thresholds. It adds three items, and each
		// of the first two is followed by its own 35dp sub-item.
		if (version < 1700) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.7.0.17");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_17_01 = new TextView(context);
			change_17_01.setText(Common.GetString(R.string.change_log_17_01));
			LinearLayout.LayoutParams change_17_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_17_01Params.leftMargin = (int) (20.0f * sc);
			change_17_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_17_01, change_17_01Params);

			TextView change_17_01_01 = new TextView(context);
			change_17_01_01.setText(Common
					.GetString(R.string.change_log_17_01_01));
			LinearLayout.LayoutParams change_17_01_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_17_01_01Params.leftMargin = (int) (35.0f * sc);
			change_17_01_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_17_01_01, change_17_01_01Params);

			TextView change_17_02 = new TextView(context);
			change_17_02.setText(Common.GetString(R.string.change_log_17_02));
			LinearLayout.LayoutParams change_17_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_17_02Params.leftMargin = (int) (20.0f * sc);
			change_17_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_17_02, change_17_02Params);

			TextView change_17_02_01 = new TextView(context);
			change_17_02_01.setText(Common
					.GetString(R.string.change_log_17_02_01));
			LinearLayout.LayoutParams change_17_02_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_17_02_01Params.leftMargin = (int) (35.0f * sc);
			change_17_02_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_17_02_01, change_17_02_01Params);

			TextView change_17_03 = new TextView(context);
			change_17_03.setText(Common.GetString(R.string.change_log_17_03));
			LinearLayout.LayoutParams change_17_03Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_17_03Params.leftMargin = (int) (20.0f * sc);
			change_17_03Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_17_03, change_17_03Params);
		}

		// Thresholds drop from 1700 straight to 20 here. Versions from 20 through 1699 get the
		// nine blocks above and none of those below. A version of 15, for example, also passes the
		// 20, 17 and 16 checks, for twelve blocks in all.
		if (version < 20) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.5.2.16");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_16_01 = new TextView(context);
			change_16_01.setText(Common.GetString(R.string.change_log_16_01));
			LinearLayout.LayoutParams change_16_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_16_01Params.leftMargin = (int) (20.0f * sc);
			change_16_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_16_01, change_16_01Params);

			TextView change_16_02 = new TextView(context);
			change_16_02.setText(Common.GetString(R.string.change_log_16_02));
			LinearLayout.LayoutParams change_16_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_16_02Params.leftMargin = (int) (20.0f * sc);
			change_16_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_16_02, change_16_02Params);

			TextView change_16_03 = new TextView(context);
			change_16_03.setText(Common.GetString(R.string.change_log_16_03));
			LinearLayout.LayoutParams change_16_03Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_16_03Params.leftMargin = (int) (20.0f * sc);
			change_16_03Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_16_03, change_16_03Params);
		}

		if (version < 17) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.5.1.14");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_14_01 = new TextView(context);
			change_14_01.setText(Common.GetString(R.string.change_log_14_01));
			LinearLayout.LayoutParams change_14_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_14_01Params.leftMargin = (int) (20.0f * sc);
			change_14_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_14_01, change_14_01Params);
		}

		// Threshold 16, with two items and a clickable 35dp sub-item under the second.
		if (version < 16) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.5.0.13");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_13_01 = new TextView(context);
			change_13_01.setText(Common.GetString(R.string.change_log_13_01));
			LinearLayout.LayoutParams change_13_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_13_01Params.leftMargin = (int) (20.0f * sc);
			change_13_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_13_01, change_13_01Params);

			TextView change_13_02 = new TextView(context);
			change_13_02.setText(Common.GetString(R.string.change_log_13_02));
			LinearLayout.LayoutParams change_13_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_13_02Params.leftMargin = (int) (20.0f * sc);
			change_13_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_13_02, change_13_02Params);

			TextView change_13_02_01 = new TextView(context);
			change_13_02_01.setText(Common
					.GetString(R.string.change_log_13_02_01));
			// Registering this entry routes taps on it to onClick(View), which opens the store
			// page regardless of what this line says.
			change_13_02_01.setOnClickListener(this);
			LinearLayout.LayoutParams change_13_02_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_13_02_01Params.leftMargin = (int) (35.0f * sc);
			change_13_02_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_13_02_01, change_13_02_01Params);
		}

		// Threshold 15. From this block down, items are literals set directly on the views rather
		// than looked up through Common.GetString.
		if (version < 15) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.4.0.12");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_12_01 = new TextView(context);
			change_12_01.setText("・テーマカタログを追加しました。");
			LinearLayout.LayoutParams change_12_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_12_01Params.leftMargin = (int) (20.0f * sc);
			change_12_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_12_01, change_12_01Params);

			TextView change_12_02 = new TextView(context);
			change_12_02.setText("現状で把握できているテーマを一覧表示します。\n＊全テーマを網羅できている訳ではありません。");
			// Tapping this sub-item also opens the store page, as the view handler ignores which
			// view was clicked.
			change_12_02.setOnClickListener(this);
			LinearLayout.LayoutParams change_12_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_12_02Params.leftMargin = (int) (35.0f * sc);
			change_12_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_12_02, change_12_02Params);

			TextView change_12_03 = new TextView(context);
			change_12_03.setText("・テーマ購入機能は利用することができなくなったので、封印しました。");
			LinearLayout.LayoutParams change_12_03Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_12_03Params.leftMargin = (int) (20.0f * sc);
			change_12_03Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_12_03, change_12_03Params);
		}

		// Threshold 14, the block with the most clickable lines. Three entries here share the
		// single view-click handler.
		if (version < 14) {
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.3.3.11");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_11_01 = new TextView(context);
			change_11_01.setText("・スタッツ・レーティング(翌日推定)・アワード数等を確認できるアプリを公開しました。");
			LinearLayout.LayoutParams change_11_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_11_01Params.leftMargin = (int) (20.0f * sc);
			change_11_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_11_01, change_11_01Params);

			TextView change_11_02 = new TextView(context);
			change_11_02.setText("上記アプリとの連携機能を追加しました。");
			change_11_02.setOnClickListener(this);
			LinearLayout.LayoutParams change_11_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_11_02Params.leftMargin = (int) (35.0f * sc);
			change_11_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_11_02, change_11_02Params);

			TextView change_11_02_01 = new TextView(context);
			change_11_02_01.setText("[Dartslive Rating Chcek]");
			change_11_02_01.setOnClickListener(this);
			// Blue text is the only color override in the dialog, setting this bracketed line
			// apart. The line below is clickable too but keeps the default color.
			change_11_02_01.setTextColor(Color.BLUE);
			LinearLayout.LayoutParams change_11_02_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_11_02_01Params.leftMargin = (int) (35.0f * sc);
			change_11_02_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_11_02_01, change_11_02_01Params);

			TextView change_11_02_02 = new TextView(context);
			change_11_02_02.setText("Google playでチェックする");
			change_11_02_02.setOnClickListener(this);
			LinearLayout.LayoutParams change_11_02_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_11_02_02Params.leftMargin = (int) (35.0f * sc);
			change_11_02_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_11_02_02, change_11_02_02Params);

			TextView change_11_03 = new TextView(context);
			// This plain item and the 35dp note after it register no click listener, so taps on
			// them do nothing.
			change_11_03.setText("・バグ修正");
			LinearLayout.LayoutParams change_11_03Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_11_03Params.leftMargin = (int) (20.0f * sc);
			change_11_03Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_11_03, change_11_03Params);

			TextView change_11_03_01 = new TextView(context);
			change_11_03_01
					.setText("特定の操作で必ず落ちるなどの状態になってしまった場合、申し訳ないですが一旦データの削除を行ってみてください。");
			LinearLayout.LayoutParams change_11_03_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_11_03_01Params.leftMargin = (int) (35.0f * sc);
			change_11_03_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_11_03_01, change_11_03_01Params);
		}

		// Threshold 13. The next block tests 11, so a version of 11 or 12 stops after this block.
		if (version < 13) {
			// 1.3.2
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.3.2.10");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_10_01 = new TextView(context);
			change_10_01.setText("・フィルタ処理の最適化を行いました。");
			LinearLayout.LayoutParams change_10_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_10_01Params.leftMargin = (int) (20.0f * sc);
			change_10_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_10_01, change_10_01Params);

			TextView change_10_02 = new TextView(context);
			change_10_02.setText("・カード名に「<>」の文字が含まれる場合に、正しく表示されなかったのを修正しました。");
			LinearLayout.LayoutParams change_10_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_10_02Params.leftMargin = (int) (20.0f * sc);
			change_10_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_10_02, change_10_02Params);
		}

		// Threshold 11. The sub-item joins three lines with \n inside one TextView rather than
		// using separate views.
		if (version < 11) {
			// 1.3.1
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.3.1.9");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_09_01 = new TextView(context);
			change_09_01.setText("・タブの編集機能を追加しました。");
			LinearLayout.LayoutParams change_09_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_09_01Params.leftMargin = (int) (20.0f * sc);
			change_09_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_09_01, change_09_01Params);

			TextView change_09_01_01 = new TextView(context);
			change_09_01_01
					.setText("タブ毎にフィルターを個別に設定しておくことが出来ます。\n"
							+ "追加後のタブを編集するには、タブを長押ししてください。\n"
							+ "メインタブとお気に入りタブは固定となり、編集・削除はできません。");
			LinearLayout.LayoutParams change_09_01_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_09_01_01Params.leftMargin = (int) (35.0f * sc);
			change_09_01_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_09_01_01, change_09_01_01Params);
		}

		// Threshold 8, skipping 9 and 10, so a version from 8 to 10 stops after the block above.
		if (version < 8) {
			// 1.3.0
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.3.0.7");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change_07_01 = new TextView(context);
			change_07_01.setText("・テーマのパワーアップ機能を追加しました。\n"
					+ "・お気に入り機能を追加しました。");
			LinearLayout.LayoutParams change_07_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_07_01Params.leftMargin = (int) (20.0f * sc);
			change_07_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_07_01, change_07_01Params);

			TextView change_07_01_01 = new TextView(context);
			change_07_01_01.setText("上記、共に設定したいテーマを長押しで表示されるメニューから利用できます。\n"
					+ "お気に入りは公式サイトで設定できるものとは連動しない、アプリ独自のものです。");
			LinearLayout.LayoutParams change_07_01_01_Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_07_01_01_Params.leftMargin = (int) (35.0f * sc);
			change_07_01_01_Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_07_01_01, change_07_01_01_Params);

			TextView change_07_02 = new TextView(context);
			change_07_02.setText("・複数選択モード追加");
			LinearLayout.LayoutParams change_07_02Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_07_02Params.leftMargin = (int) (20.0f * sc);
			change_07_02Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_07_02, change_07_02Params);

			TextView change_07_02_01 = new TextView(context);
			change_07_02_01.setText("画面上部のボタンでon/offが可能です。\n"
					+ "お気に入りの一括設定に利用できます。");
			LinearLayout.LayoutParams change_07_02_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_07_02_01Params.leftMargin = (int) (35.0f * sc);
			change_07_02_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_07_02_01, change_07_02_01Params);

			TextView change_07_03 = new TextView(context);
			change_07_03.setText("・タブ機能追加");
			LinearLayout.LayoutParams change_07_03Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_07_03Params.leftMargin = (int) (20.0f * sc);
			change_07_03Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_07_03, change_07_03Params);

			TextView change_07_03_01 = new TextView(context);
			change_07_03_01.setText("メニューから「タブの表示・非表示」でon/offできます。\n"
					+ "現状ではタブの設定は固定になってます。");
			LinearLayout.LayoutParams change_07_03_01Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change_07_03_01Params.leftMargin = (int) (35.0f * sc);
			change_07_03_01Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change_07_03_01, change_07_03_01Params);
		}

		// Lowest threshold, 7. Any version of 6 or below receives every block in the constructor:
		// 18 headers, and a _showCount of 18.
		if (version < 7) {
			// 1.1.0
			_showCount++;

			TextView vnHeader = new TextView(context);
			vnHeader.setText("Ver1.1.0.6");
			LinearLayout.LayoutParams vnHeaderParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vnHeaderParams.leftMargin = (int) (10.0f * sc);
			vnHeaderParams.topMargin = (int) (10.0f * sc);
			linearLayout.addView(vnHeader, vnHeaderParams);

			TextView change1 = new TextView(context);
			change1.setText("・テーマ購入機能を追加しました。");
			LinearLayout.LayoutParams change1Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change1Params.leftMargin = (int) (20.0f * sc);
			change1Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change1, change1Params);

			TextView change2 = new TextView(context);
			change2.setText("メニューから「テーマ購入」を選ぶことで利用できます。\n"
					+ "ポイントを利用して購入可能で、未所持のテーマがリスト表示されます。");
			LinearLayout.LayoutParams change2Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			change2Params.leftMargin = (int) (35.0f * sc);
			change2Params.rightMargin = (int) (5.0f * sc);
			linearLayout.addView(change2, change2Params);

		}

		// Dialog setup runs last, after the container is filled. setView hands over the inflated
		// root, so the views added above appear in the dialog's content area.
		setTitle("最近の変更点");
		// The close button uses this as its listener. AlertDialog dismisses itself after the
		// listener returns, so the empty onClick below still closes the dialog.
		setButton("閉じる", this);
		// Being cancelable means the back key also dismisses the dialog, without going through the
		// button listener.
		setCancelable(true);
		setView(layout);
	}

	/**
	 * Empty body; nothing in this class reacts to cancellation.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
	}

	/**
	 * Handler for the close button. It is empty because AlertDialog itself performs the dismissal.
	 */
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}

	/**
	 * Shared by every entry registered with setOnClickListener(this). The View argument is never
	 * examined, so all of those entries open the same page.
	 */
	@Override
	public void onClick(View v) {
		// Open the rating check app's store page
		Uri uri = Uri
				.parse("market://details?id=net.pridanex.dartslive_rating_check");
		// ACTION_VIEW with a market URI lets the system pick the app that handles such links. If
		// none is installed, startActivity throws ActivityNotFoundException out of this handler.
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK together with MULTIPLE_TASK starts the store in a fresh task of its own rather
		// than on top of the owner's back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Dialog fills in getOwnerActivity when it is constructed with an Activity context, so the
		// constructor's context must be an Activity for this call to reach startActivity.
		getOwnerActivity().startActivity(i);
	}

	/**
	 * Callers check this before show(). It returns false when version was 2500 or higher, since
	 * then no block ran and the container is empty.
	 */
	public boolean IsShow() {
		return _showCount > 0;
	}
}
