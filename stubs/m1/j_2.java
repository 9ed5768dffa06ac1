/*
 * Stands in for m1.j_2, the shipped build's TextWatcherAdapter: a TextWatcher whose before and
 * on-change callbacks do nothing, so a subclass writes only afterTextChanged.
 */
package m1;

import android.text.TextWatcher;

public abstract class j_2 implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
