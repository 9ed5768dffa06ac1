/*
 * Answers the page's geolocation prompts, granting location only to origins whose host is in a
 * fixed allow set.
 */
package app.proximity;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class GeolocationChromeClient extends WebChromeClient {
    public final Set<String> allowedHosts;

    public GeolocationChromeClient(LinkedHashSet<String> allowedHosts) {
        this.allowedHosts = allowedHosts;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "callback");
        String host = null;
        try {
            String parsedHost = Uri.parse(origin).getHost();
            if (parsedHost != null) {
                String lowerCase = parsedHost.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                host = lowerCase;
            }
        } catch (Exception ignored) {
        }
        // If reading the host fails or yields none, host stays null and the origin is denied. The
        // final false tells WebView not to retain the decision.
        callback.invoke(origin, host != null && this.allowedHosts.contains(host), false);
    }
}
