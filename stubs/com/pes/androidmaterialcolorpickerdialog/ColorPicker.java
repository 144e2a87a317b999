// Stand-in for the colour-picker dialog library (not served by any registry here): alpha, red,
// green and blue sliders, a preview of the colour and a button that hands the chosen ARGB
// colour to the callback.
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar[] channels = new SeekBar[4];
    private final int[] initial;
    private View preview;
    private ColorPickerCallback callback;
    private boolean autoClose;

    public ColorPicker(Activity activity, int alpha, int red, int green, int blue) {
        super(activity);
        initial = new int[]{alpha, red, green, blue};
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }

    /** Closes the dialog once a colour is chosen. */
    public void enableAutoClose() {
        autoClose = true;
    }

    private int chosenColor() {
        return Color.argb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress(), channels[3].getProgress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built in code with only a preview, four sliders and a Select button. The
        // library's dialog also shows the colour as a hex code that can be typed in, which this
        // stub lacks.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(getContext());
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(getContext());
            channels[i].setMax(255);
            channels[i].setProgress(initial[i]);
            channels[i].setOnSeekBarChangeListener(this);
            layout.addView(channels[i]);
        }
        Button select = new Button(getContext());
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onColorChosen(chosenColor());
                }
                if (autoClose) {
                    dismiss();
                }
            }
        });
        layout.addView(select);
        setContentView(layout);
        preview.setBackgroundColor(chosenColor());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(chosenColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
