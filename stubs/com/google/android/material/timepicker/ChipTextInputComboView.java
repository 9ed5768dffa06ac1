/*
 * Stands in for timepicker.ChipTextInputComboView, the time picker's hour or minute field: here
 * only its chip d, a text view. a formats typed text as a two-digit number in the view's locale
 * ("7" gives "07"), or gives null when the text is not a number.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

public final class ChipTextInputComboView extends FrameLayout {

    public final TextView d;

    public ChipTextInputComboView(Context context) {
        super(context);
        this.d = new TextView(context);
        addView(this.d);
    }

    public static String a(ChipTextInputComboView view, CharSequence text) {
        Locale locale = view.getResources().getConfiguration().getLocales().get(0);
        try {
            return String.format(locale, "%02d", Integer.valueOf(Integer.parseInt(String.valueOf(text))));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
