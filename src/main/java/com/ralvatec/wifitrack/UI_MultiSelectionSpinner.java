/*
 * A spinner whose only adapter row is the comma-joined text of the checked items. A tap opens a
 * dialog over a copy of the checks, and only OK writes that copy back, refreshes the row and calls
 * the listener. items and selected are parallel arrays, and setItems keeps them the same length.
 */
package com.ralvatec.wifitrack;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.Arrays;

/**
 * A spinner that opens a multi-choice list. It shows the selected items joined by ", " and tells
 * its listener when the choice is confirmed.
 */
public class UI_MultiSelectionSpinner extends AppCompatSpinner {

    public interface OnItemsSelectedListener {
        void onItemsSelected(boolean[] selected);
    }

    private String[] items = new String[0];
    /**
     * Index i holds the checked state of items[i]; both arrays are empty until setItems.
     */
    private boolean[] selected = new boolean[0];
    private OnItemsSelectedListener listener;
    private final ArrayAdapter<String> displayAdapter;

    public UI_MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(displayAdapter);
    }

    public void setItems(String[] items) {
        this.items = items;
        // Whenever items change, nothing starts checked, so earlier choices are lost.
        selected = new boolean[items.length];
        updateDisplay();
    }

    /** Selects only the item at index. */
    @Override
    public void setSelection(int index) {
        Arrays.fill(selected, false);
        // index must lie within items, or this throws ArrayIndexOutOfBoundsException after the
        // fill has already cleared every check.
        selected[index] = true;
        updateDisplay();
    }

    public void setOnItemsSelectedListener(OnItemsSelectedListener listener) {
        this.listener = listener;
    }

    public String getSelectedItemsAsString() {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (selected[i]) {
                // The separator goes only before the second and later entries: with A and C
                // checked out of A, B, C the result is "A, C", and with none checked it is an
                // empty string.
                joined.append(joined.length() > 0 ? ", " : "").append(items[i]);
            }
        }
        return joined.toString();
    }

    @Override
    public boolean performClick() {
        // Because the dialog works on a copy, Cancel or dismissing it leaves selected unchanged.
        final boolean[] choice = selected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, choice, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        choice[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets this same array, and a later dialog replaces it rather
                        // than editing the one the listener holds.
                        selected = choice;
                        updateDisplay();
                        if (listener != null) {
                            listener.onItemsSelected(selected);
                        }
                    }
                })
                .show();
        return true;
    }

    private void updateDisplay() {
        // The adapter keeps exactly one row, which the spinner shows as its closed text.
        displayAdapter.clear();
        displayAdapter.add(getSelectedItemsAsString());
    }
}
