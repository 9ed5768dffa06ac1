/*
 * Forwards a dialog button click to MainActivity, using the action code set at construction to
 * pick the handler.
 */
package app.proximity;

import android.content.DialogInterface;

import com.peltefen.cafe.MainActivity;

public final class MainActivityClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Action 0 goes to the permission dialog handler and every other value to the battery
        // dialog handler. The dialog and the clicked button pass through unchanged.
        switch (this.action) {
            case 0:
                MainActivity.onPermissionDialogClick(this.activity, dialogInterface, which);
                return;
            default:
                MainActivity.onBatteryDialogClick(this.activity, dialogInterface, which);
                return;
        }
    }
}
