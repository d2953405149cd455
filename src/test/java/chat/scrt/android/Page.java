/*
 * Test helper that finds MainActivity's views and fires page start and finish on the installed
 * client. It also answers scripts the app evaluated and polls the main looper for background work.
 * It builds the request and file chooser parameters that the tests pass to callbacks. The answered
 * field links answer and awaitScript, so awaitScript waits for a script it has not yet answered.
 */
package chat.scrt.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

/** Plays the page for MainActivity's WebView: Robolectric's WebView calls no client by itself. */
final class Page {
    static final String HOME = "https://scrt.chat/";
    /**
     * Static, so it outlives a single test. awaitScript compares callbacks against it by identity,
     * so an already answered script with the same marker is not taken as new.
     */
    private static ValueCallback<String> answered;

    private Page() {}

    /**
     * Gives null once the WebView has been taken out of the layout, as after a renderer crash.
     */
    static WebView web(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** The restore cover: the last view over the WebView. */
    static View cover(Activity activity) {
        // Relies on the cover and the error panel sharing one parent, with the cover added last.
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.error_panel).getParent();
        return root.getChildAt(root.getChildCount() - 1);
    }

    static boolean errorShown(Activity activity) {
        return activity.findViewById(R.id.error_panel).getVisibility() == View.VISIBLE;
    }

    /** The WebView's current URL starts and finishes loading. */
    static void load(WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Uses whatever URL the WebView reports, so the page counts as loaded wherever it was last
        // sent.
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
    }

    /** Answers the script that the app evaluated last, which must contain marker. */
    static void answer(WebView web, String marker, String value) {
        // Fails the test if the last script isn't the expected one, rather than answering the
        // wrong callback.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(marker));
        answered = shadowOf(web).getLastEvaluatedJavascriptCallback();
        answered.onReceiveValue(value);
    }

    /** Runs the main looper, as background work lands on it, until an unanswered script with marker waits. */
    static void awaitScript(WebView web, String marker) throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, about 10 seconds. The app's background work runs on
        // other threads and only reaches the main looper over time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(web).getLastEvaluatedJavascriptCallback() != answered
                    && shadowOf(web).getLastEvaluatedJavascript().contains(marker)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("No script with " + marker);
    }

    /** What the page's image input asks for. */
    static WebChromeClient.FileChooserParams imageInput() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            // A single-file open of JPEG, PNG or WebP without capture; createIntent gives null.
            @Override public String[] getAcceptTypes() { return new String[] {"image/jpeg", "image/png", "image/webp"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Always a GET with no headers and never a redirect; only the URL, the main-frame flag and
        // the gesture vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
