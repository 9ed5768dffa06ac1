/*
 * Text watcher that copies a text field into the combo view's chip, formatting it through
 * ChipTextInputComboView.a.
 */
package com.google.android.material.timepicker;

import android.text.Editable;
import android.text.TextUtils;

import m1.j_2;

public final class a_2 extends j_2 {

    public final ChipTextInputComboView d;

    public a_2(ChipTextInputComboView chipTextInputComboView) {
        this.d = chipTextInputComboView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        boolean isEmpty = TextUtils.isEmpty(editable);
        ChipTextInputComboView chipTextInputComboView = this.d;
        // Empty input shows a formatted "00" rather than a blank chip.
        if (isEmpty) {
            chipTextInputComboView.d.setText(ChipTextInputComboView.a(chipTextInputComboView, "00"));
            return;
        }
        String formatted = ChipTextInputComboView.a(chipTextInputComboView, editable);
        // Typed text that formats to nothing falls back to the same "00" as empty input.
        if (TextUtils.isEmpty(formatted)) {
            formatted = ChipTextInputComboView.a(chipTextInputComboView, "00");
        }
        chipTextInputComboView.d.setText(formatted);
    }
}
