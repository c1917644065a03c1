/*
 * Lets the user build an RGB colour with three seek bars and six plus/minus buttons, showing each
 * channel's value and a sample swatch. All controls share _currentColor. Seek bar changes go
 * through SeekBarChangeListener, which rewrites one channel's byte and refreshes that channel's
 * label and the swatch. The buttons only move a seek bar, so they trigger the same path. Only the
 * OK button passes the final value to ColorSelectListener, and the alpha byte of the initial
 * colour is kept as it is throughout.
 */
package net.pridanex.dartslive_theme_changer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.EventListener;

import net.pridanex.dartslive_theme_changer.R;

/**
 * 色選択ダイアログ
 */
public class ColorPickerDialog
        extends AlertDialog
        implements DialogInterface.OnClickListener, View.OnClickListener {

    /** 色変更種別 */
    private enum ColorType {
        /**
         * Selects which byte of the packed colour a label, seek bar or listener works on: RED is
         * bits 16-23, GREEN bits 8-15 and BLUE bits 0-7.
         */
        RED, GREEN, BLUE
    }

    /** 色選択通知リスナ */
    public interface ColorSelectListener extends EventListener {

        /**
         * 選択された色を通知する
         * @param color 色
         */
        void onColorSelect(int color);
    }

    /** 色選択通知リスナ */
    private ColorSelectListener _colorSelectListener = null;
    /**
     * 色選択通知リスナを設定する
     * @param listener 色選択リスナ
     */
    public void SetColorSelectListener(ColorSelectListener listener ) {
        _colorSelectListener = listener;
    }

    /** ダイアログビュー */
    private View _dialogView;
    /** 現在の色 */
    private int _currentColor = -1;

    /**
     * コンストラクタ
     * @param context   コンテキスト
     * @param color     初期選択色
     */
    public ColorPickerDialog(Context context, int color) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        _dialogView = inflater.inflate(R.layout.dialog_color_picker, null);
        setView(_dialogView);

        // Must be assigned before the label and swatch refreshes below, because they read it.
        _currentColor = color;

        // The labels and swatch are refreshed directly here because each seek bar gets its
        // listener only after its setProgress call, so those first calls trigger no callback.
        RenewalSeekText(ColorType.RED);
        RenewalSeekText(ColorType.GREEN);
        RenewalSeekText(ColorType.BLUE);
        RenewalSampleColor();

        SeekBar seekBarR = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarR);
        // Masking before the shift keeps the result in 0..255 even though >> keeps the sign; for
        // 0xFF336699 this gives red 0x33 = 51, and the lines below give green 102 and blue 153.
        seekBarR.setProgress((_currentColor & 0x00FF0000) >> 16);
        seekBarR.setOnSeekBarChangeListener(new SeekBarChangeListener(ColorType.RED));

        SeekBar seekBarG = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarG);
        seekBarG.setProgress((_currentColor & 0x0000FF00) >> 8);
        seekBarG.setOnSeekBarChangeListener(new SeekBarChangeListener(ColorType.GREEN));

        SeekBar seekBarB = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarB);
        seekBarB.setProgress((_currentColor & 0x000000FF));
        seekBarB.setOnSeekBarChangeListener(new SeekBarChangeListener(ColorType.BLUE));

        _dialogView.findViewById(R.id.button_MinusR).setOnClickListener(this);
        _dialogView.findViewById(R.id.button_MinusG).setOnClickListener(this);
        _dialogView.findViewById(R.id.button_MinusB).setOnClickListener(this);
        _dialogView.findViewById(R.id.button_PlusR).setOnClickListener(this);
        _dialogView.findViewById(R.id.button_PlusG).setOnClickListener(this);
        _dialogView.findViewById(R.id.button_PlusB).setOnClickListener(this);

        setTitle(context.getResources().getString(R.string.color_select));
        // Both buttons are handled by onClick(DialogInterface, int), and AlertDialog dismisses
        // itself after either one.
        setButton(context.getResources().getString(R.string.common_ok), this);
        setButton2(context.getResources().getString(R.string.common_cancel), this);
        setCancelable(true);
    }

    /**
     * シークバーの説明テキストを更新する
     * @param colorType シークバーの種別
     */
    private void RenewalSeekText(ColorType colorType) {
        TextView label;
        int colorPart;
        int resourceID;

        switch( colorType ) {
            case RED:
                label = (TextView) _dialogView.findViewById(R.id.colorPickerTextR);
                colorPart = (_currentColor & 0x00FF0000) >> 16;
                resourceID = R.string.color_seek_label_red;
                break;
            case GREEN:
                label = (TextView) _dialogView.findViewById(R.id.colorPickerTextG);
                colorPart = (_currentColor & 0x0000FF00) >> 8;
                resourceID = R.string.color_seek_label_green;
                break;
            case BLUE:
                label = (TextView) _dialogView.findViewById(R.id.colorPickerTextB);
                colorPart = (_currentColor & 0x000000FF);
                resourceID = R.string.color_seek_label_blue;
                break;

            default:
                return;
        }

        // Shows the channel both as two hex digits and as three zero-padded decimal digits, so a
        // value of 10 reads "0A (010)".
        label.setText(String.format("%s %02X (%03d)",
                getContext().getResources().getString(resourceID),
                colorPart,
                colorPart));
    }

    /**
     * サンプルの背景色を更新する
     */
    private void RenewalSampleColor() {
        TextView sample;
        sample = (TextView) _dialogView.findViewById(R.id.colorPickerViewer);
        sample.setBackgroundColor(_currentColor);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button reports a colour; Cancel, the back key and taps outside the
        // dialog close it without calling the listener.
        if( which == DialogInterface.BUTTON_POSITIVE ) {
            if( _colorSelectListener != null ) {
                _colorSelectListener.onColorSelect(_currentColor);
            }
        }
    }

    @Override
    public void onClick(View view) {
        SeekBar seekBar = null;
        boolean isPlus = true;
        // Maps each button to its channel's seek bar and a direction; any other view leaves
        // seekBar null, and nothing changes.
        switch( view.getId() ) {
            case R.id.button_MinusR: {
                seekBar = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarR);
                isPlus = false;
                break;
            }

            case R.id.button_PlusR: {
                seekBar = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarR);
                isPlus = true;
                break;
            }

            case R.id.button_MinusG: {
                seekBar = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarG);
                isPlus = false;
                break;
            }

            case R.id.button_PlusG: {
                seekBar = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarG);
                isPlus = true;
                break;
            }

            case R.id.button_MinusB: {
                seekBar = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarB);
                isPlus = false;
                break;
            }

            case R.id.button_PlusB: {
                seekBar = (SeekBar) _dialogView.findViewById(R.id.colorPickerSeekBarB);
                isPlus = true;
                break;
            }
        }

        if( seekBar != null ) {
            int progress = seekBar.getProgress();

            // Keeps the step within 0..0xFF, so plus at 255 and minus at 0 leave the progress
            // unchanged.
            if ( isPlus && progress < 0xFF ) {
                progress++;
            }
            else if ( isPlus == false && progress > 0 ) {
                progress--;
            }

            // Changing the progress fires SeekBarChangeListener, which updates _currentColor, the
            // label and the swatch; this method never changes the colour itself.
            seekBar.setProgress(progress);
        }
    }

    /** 色シークバー変更時のリスナ処理 */
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        private ColorType _colorType;

        /**
         * コンストラクタ
         * @param colorType シークバーの種別
         */
        public SeekBarChangeListener(ColorType colorType) {
            _colorType = colorType;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for user drags and for programmatic setProgress calls alike, so the button path
            // and the drag path share one update.
            RenewalControl(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // nop
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // nop
        }

        /**
         * 表示関係を更新する
         * @param seekBar 更新元シークバー
         */
        private void RenewalControl(SeekBar seekBar) {
            // Clears the channel's byte and ORs in the progress shifted into place; for example,
            // green at 0x80 turns 0xFF336699 into 0xFF338099. This relies on progress staying
            // within 0..255, since a larger value would spill into the neighbouring byte.
            int value = seekBar.getProgress();

            switch (_colorType) {
                case RED:
                    _currentColor &= ~0x00FF0000;
                    _currentColor |= value << 16;
                    break;

                case GREEN:
                    _currentColor &= ~0x0000FF00;
                    _currentColor |= value << 8;
                    break;

                case BLUE:
                    _currentColor &= ~0x000000FF;
                    _currentColor |= value;
                    break;
            }

            // Only the changed channel's label is refreshed, while the swatch always shows the
            // whole colour.
            RenewalSeekText(_colorType);
            RenewalSampleColor();
        }
    }
}
