// Stand-in for the colour-picker dialog library's callback (not served by any registry here).
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
