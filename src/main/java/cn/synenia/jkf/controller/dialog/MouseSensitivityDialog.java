/*
 * Shows the stored mouse sensitivity on a seek bar, echoes each change in a text label, and saves
 * the chosen value to app settings once the user lets go of the bar. The views are looked up and
 * the stored value is loaded in onCreate, which must run before any listener callback can reach
 * these fields.
 */
package cn.synenia.jkf.controller.dialog;

import app.settings.AppSettings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.attrs.LayoutIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

public class MouseSensitivityDialog extends AppCompatDialog implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;

    private TextView valueText;

    private AppSettings config;

    public MouseSensitivityDialog(Context context) {
        super(context, StyleableIds.dialogTheme);
    }

    private void findViews(View decorView) {
        seekBar = decorView.findViewById(ViewIds.sensitivitySeekBar);
        valueText = decorView.findViewById(ViewIds.sensitivityValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogMouseSensitivity);
        findViews(getWindow().getDecorView());
        config = AppSettings.getInstance(getContext());
        seekBar.setProgress(config.getMouseSensitivity());
        // The label is filled from getProgress rather than from the stored value, so it shows the
        // number after the bar has clamped it to its range. The listener is attached only
        // afterwards, which is why this first label update is done by hand.
        valueText.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        valueText.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        config.setMouseSensitivity(this.seekBar.getProgress());
    }
}
