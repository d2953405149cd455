package chat.scrt.stubs;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView provider's Safe Browsing start, which Robolectric never answers: it
 * answers that Safe Browsing is ready. Keeps the rest of ShadowWebView. Registered in
 * robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowSafeBrowsingWebView extends ShadowWebView {
    @Implementation
    protected static void startSafeBrowsing(Context context, ValueCallback<Boolean> callback) {
        if (callback != null) callback.onReceiveValue(true);
    }
}
