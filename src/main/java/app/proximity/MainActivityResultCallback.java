/*
 * Routes an activity result to one of two MainActivity handlers, chosen by a kind code fixed at
 * construction.
 */
package app.proximity;

import androidx.activity.result.ActivityResultCallback;

import com.peltefen.cafe.MainActivity;

import java.util.Map;

public final class MainActivityResultCallback implements ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainActivityResultCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Kind 0 expects a Map result for the proximity permissions. Every other kind expects a
        // Boolean for the voice assistant, and a result of any other type makes the cast throw.
        switch (this.kind) {
            case 0:
                MainActivity.onProximityPermissionsResult(this.activity, (Map) result);
                return;
            default:
                MainActivity.onVoiceAssistantPermissionResult(this.activity, (Boolean) result);
                return;
        }
    }
}
