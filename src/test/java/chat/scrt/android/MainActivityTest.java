/*
 * Drives MainActivity under Robolectric and checks its WebView settings, its rules for navigation,
 * requests, permissions and downloads, its error handling and its lifecycle. JUnit builds a new
 * instance of the class for each test, and the fields below call setup() there, so each test gets
 * a fresh activity. Robolectric's WebView calls none of its clients itself. The tests therefore
 * take the client, chrome client and download listener from the shadow and call them directly,
 * using requests built by Page.request. They then read what the activity started, showed or
 * toasted.
 */
package chat.scrt.android;

import static chat.scrt.android.Page.HOME;
import static chat.scrt.android.Page.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import chat.scrt.stubs.ShadowServiceWorkerController;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the WebView already exists
     * and has been asked to load HOME when a test begins.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * Captured once, so after a renderer crash or destroy this still points at the old WebView,
     * which lets the tests check that it was destroyed.
     */
    private final WebView web = Page.web(activity);
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    @Test
    public void startsLockedDownWithTheCoverUpAndLoadsHome() {
        // Read right after setup, before any page load: script and DOM storage on, file and
        // content URLs off, mixed content refused, and the app's suffix on the user agent.
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" ScrtChatAndroid/0.1.4"));
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // The cover over the WebView starts visible; no page load is simulated here, so this is
        // the state at launch only.
        assertEquals(View.VISIBLE, Page.cover(activity).getVisibility());
        assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void trustedLinksStayAndOnlyTappedExternalHttpsLinksOpenTheBrowser() {
        // request(url, mainFrame, gesture): a same-origin main-frame link returns false, so the
        // WebView loads it itself. Another host is blocked (true) when not tapped, and plain http
        // is blocked even when tapped; the assertNull proves neither of those two started
        // anything.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "settings", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://other.example/", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only a tapped https link to another host starts ACTION_VIEW, and the intent carries the
        // same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/"), browser.getData());
    }

    @Test
    public void untrustedRequestsGetAnEmptyNoStore403FromPageAndServiceWorker() throws IOException {
        // null lets the WebView fetch a same-origin subresource normally, while a returned
        // response replaces the fetch.
        assertNull(client.shouldInterceptRequest(web, request(HOME + "app.js", false, false)));
        // This instance comes from the stub shadow in chat.scrt.stubs, which hands back the
        // service worker client and settings the app set.
        ShadowServiceWorkerController.Controller workers = (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
        for (WebResourceResponse response : new WebResourceResponse[] {
                client.shouldInterceptRequest(web, request("https://tracker.example/t.js", false, false)),
                workers.getServiceWorkerClient().shouldInterceptRequest(request("https://tracker.example/", false, false))}) {
            // The page client and the service worker client must answer another host the same way:
            // status 403, Cache-Control no-store, and a body whose first read() is -1, that is,
            // empty.
            assertEquals(403, response.getStatusCode());
            assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
            assertEquals(-1, response.getData().read());
        }
        assertFalse(workers.getServiceWorkerWebSettings().getAllowFileAccess());
    }

    @Test
    public void untrustedPageShowsTheErrorPanelAndPermissionsAreDenied() {
        // onPageStarted alone, for another host, is enough to raise the error panel.
        client.onPageStarted(web, "https://other.example/", null);
        assertTrue(Page.errorShown(activity));
        boolean[] denied = {false};
        // Even a camera request from HOME's own origin must be denied; grant() throws, so a grant
        // fails the test.
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(HOME); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        // Starts null, so the assertEquals below fails both for a prompt that never calls back and
        // for one that allows.
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        GeolocationPermissions.Callback geolocation = (origin, allow, retain) -> allowed.set(allow);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, geolocation);
        assertEquals(false, allowed.get());
    }

    @Test
    public void apkDownloadGoesToTheBrowserOthersAreIgnored() {
        String apk = HOME + "downloads/messenger/v1.2.3/messenger.apk";
        // A zip download starts nothing. Only the versioned APK path is handed off, from the
        // download listener and from a tapped link alike, each time as an intent whose data is the
        // APK URI.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "export.zip", "", "", "application/zip", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 10);
        assertEquals(Uri.parse(apk), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, request(apk, true, true)));
        assertEquals(Uri.parse(apk), shadowOf(activity).getNextStartedActivity().getData());
        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the intent, as on a device without a browser; the activity must then toast no_browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 10);
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorsShowThePanelAndRetryLoadsHome() {
        // A main-frame HTTP error raises the panel; the response has a null body, which the app
        // must accept.
        client.onReceivedHttpError(web, request(HOME, true, false), new WebResourceResponse("text/html", "UTF-8", null));
        assertTrue(Page.errorShown(activity));
        retry();
        assertFalse(Page.errorShown(activity));
        boolean[] cancelled = {false};
        // The SSL handler must be cancelled, never proceeded, and the panel shown; the SslError
        // passed is null.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        }, null);
        assertTrue(cancelled[0]);
        assertTrue(Page.errorShown(activity));
        // Even with a later history entry, retry loads HOME rather than reloading the current
        // entry, and it makes the WebView visible again.
        shadowOf(web).pushEntryToHistory(HOME + "settings");
        retry();
        assertEquals(HOME, web.getUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void deadRendererIsDroppedAndRetryMakesANewWebView() {
        // Returning true reports the dead renderer as handled. The app must then remove the
        // WebView from the layout, so Page.web gives null, and destroy it.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(Page.web(activity));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(Page.errorShown(activity));
        // Retry builds a new WebView in place of the old one, distinct from it, which loads HOME.
        retry();
        WebView fresh = Page.web(activity);
        assertNotNull(fresh);
        assertNotSame(web, fresh);
        assertEquals(HOME, shadowOf(fresh).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewElseCloses() {
        // With history, back calls goBack once and leaves the activity open; without history, back
        // finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecyclePassesToTheWebViewAndAConfigurationChangeCancelsAPick() {
        controller.pause().resume();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // Home is made to finish loading before the image chooser opens; onShowFileChooser
        // returning true means the app keeps the callback.
        Page.load(web);
        // Starts non-null, so a null afterwards proves the callback was answered with null, the
        // WebView's cancel value.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(web, picked::set, Page.imageInput()));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change must cancel the pending pick by passing null.
        controller.configurationChange(landscape);
        assertNull(picked.get());
        // Destroy must reach WebView.destroy and detach the WebView from its parent.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
    }

    /**
     * Clicks the error panel's second child, its retry control, so this depends on the panel's
     * child order in the layout.
     */
    private void retry() {
        ((ViewGroup) activity.findViewById(R.id.error_panel)).getChildAt(1).performClick();
    }
}
