/*
 * Serves app assets for matching request URLs, keeps links to allowed HTTPS hosts inside the
 * WebView, hands other links to external apps, and sends any waiting deep link after each page
 * load. The activity is shared state here: this class reads and clears its pendingDeepLinkView and
 * starts external intents through it.
 */
package app.proximity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.peltefen.cafe.MainActivity;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class AppWebViewClient extends WebViewClient {
    public final WebViewAssetLoader assetHandlers;
    /**
     * Hosts are lowercased before lookup, so an entry with uppercase letters here can never match.
     */
    public final Set allowedHosts;
    public final MainActivity activity;

    public AppWebViewClient(WebViewAssetLoader assetHandlers, LinkedHashSet allowedHosts, MainActivity activity) {
        this.assetHandlers = assetHandlers;
        this.allowedHosts = allowedHosts;
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.notifyWebPermissionsUpdated();
        final String pendingView = activity.pendingDeepLinkView;
        if (pendingView != null) {
            // The field is cleared before dispatch, so a deep link is sent once even though
            // onPageFinished runs on every page load.
            activity.pendingDeepLinkView = null;
            activity.dispatchDeepLinkToWeb(pendingView);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final Uri url = request.getUrl();
        // The loader's handlers are tried in order and the first match returns. A matching asset
        // that cannot be opened gives an empty response that is not null, so the WebView does not
        // fetch the URL itself; no match returns null and the WebView loads the request normally.
        return assetHandlers.shouldInterceptRequest(url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final Uri url = request.getUrl();
        final String scheme = url.getScheme();
        String hostLower = "";
        String schemeLower;
        if (scheme != null) {
            // Locale.ROOT keeps lowercasing independent of the device language.
            schemeLower = scheme.toLowerCase(Locale.ROOT);
        } else {
            schemeLower = "";
        }
        final String host = url.getHost();
        if (host != null) {
            hostLower = host.toLowerCase(Locale.ROOT);
        }
        // Allowed HTTPS hosts stay in the WebView; anything else is handed to an external app
        if (schemeLower.equals("https") && allowedHosts.contains(hostLower)) {
            return false;
        }
        // If no app can open the URL, the failure is ignored, and true is still returned so the
        // WebView does not load it.
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", url));
        } catch (Exception unused) {
        }
        return true;
    }
}
