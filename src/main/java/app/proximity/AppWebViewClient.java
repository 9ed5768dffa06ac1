/*
 * Serves app assets for matching request URLs, keeps links to allowed HTTPS hosts inside the
 * WebView, hands other links to external apps, and sends any waiting deep link after each page
 * load. The activity is shared state here: this class reads and clears its pendingDeepLinkView and
 * starts external intents through it.
 */
package app.proximity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltefen.cafe.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class AppWebViewClient extends WebViewClient {
    public final S0.e_2 assetHandlers;
    /**
     * Hosts are lowercased before lookup, so an entry with uppercase letters here can never match.
     */
    public final Set allowedHosts;
    public final MainActivity activity;

    public AppWebViewClient(S0.e_2 assetHandlers, LinkedHashSet allowedHosts, MainActivity activity) {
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
        // Entries are tried in order and the first match returns, so an earlier, broader prefix
        // shadows later ones.
        final Iterator it = assetHandlers.d.iterator();
        while (true) {
            if (!it.hasNext()) {
                // No entry matched. Returning null lets the WebView load the request normally.
                return null;
            }
            final n0.b_2 entry = (n0.b_2) it.next();
            final String prefix = entry.c;
            // An entry applies only to its scheme, authority and path prefix
            final n0.a_2 handler;
            // Plain http passes only when the entry's a flag is set. Any scheme other than http or
            // https is rejected.
            if (url.getScheme().equals("http") && !entry.a
                    || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                    || !url.getAuthority().equals(entry.b) || !url.getPath().startsWith(prefix)) {
                handler = null;
            } else {
                handler = entry.d;
            }
            if (handler != null) {
                final String path = url.getPath();
                // With prefix "/assets/", the path "/assets/img/logo.svgz" becomes
                // "img/logo.svgz". With prefix "/assets" it becomes "/img/logo.svgz", and the next
                // step drops the slash.
                final String replace = path.replaceFirst(prefix, "");
                try {
                    final O0.b_2 assetHelper = handler.a;
                    String path2 = replace;
                    if (path2.length() > 1 && path2.charAt(0) == '/') {
                        path2 = replace.substring(1);
                    }
                    InputStream openRawResource = assetHelper.a.getAssets().open(path2, 2);
                    // .svgz files are gzip-compressed SVG, so they are unzipped before the WebView
                    // reads them.
                    final InputStream stream = path2.endsWith(".svgz") ? new GZIPInputStream(openRawResource) : openRawResource;
                    final String mimeType = O0.b_2.b(replace);
                    return new WebResourceResponse(mimeType, null, stream);
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + replace, e);
                    // An empty response that is not null still counts as handled, so the WebView
                    // does not fetch the URL itself.
                    return new WebResourceResponse(null, null, null);
                }
            }
        }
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
