/*
 * Drives the browser connect flow through MainActivity under Robolectric. Home loads with empty
 * storage and the activity opens the connect page in an Auth Tab. The test fetches that page from
 * the local HandoffServer, with or without a saved session cookie, and hands the redirect back as
 * the Auth Tab's result. Each test then checks what the activity does with that callback: it may
 * seed the key, settle quietly, offer a retry, or refuse an unknown state. JUnit builds a new
 * instance for each test, so each test gets its own server, saved session and activity.
 */
package chat.scrt.android;

import static chat.scrt.android.Page.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import chat.scrt.stubs.HandoffServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserRestoreTest {
    /**
     * Closed after each test by stop; the balance saved on the next line lives only on this
     * server.
     */
    private final HandoffServer server = Start.server();
    private final String session = server.save("key-browser", "40.00", "0xaaaabbbbcccc");
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = Page.web(activity);

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void connectRedeemsTheBrowsersBalanceSeedsItAndLiftsTheCover() throws Exception {
        Intent tab = authTab();
        // With the session cookie, the redirect carries what the activity redeems for
        // key-browser's saved balance.
        returnTo(tab, browse(tab, session));
        Page.awaitScript(web, "'different'");
        Page.answer(web, "'different'", "\"empty\"");
        // The page's storage answered empty, so the key is seeded straight away without the
        // confirm dialog that a handoff shows; the last assertion checks that no dialog appeared.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("const k=\"key-browser\""));
        Page.answer(web, "__Host-scrt-access-sha256", "true");
        // The cover stays up after the access check answers true, and it only drops once the page
        // loads again.
        assertEquals(View.VISIBLE, Page.cover(activity).getVisibility());
        Page.load(web);
        assertEquals(View.GONE, Page.cover(activity).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noSavedBalanceOrAKeyInStorageSettlesQuietly() throws Exception {
        Intent tab = authTab();
        returnTo(tab, browse(tab, null));
        assertEquals(View.GONE, Page.cover(activity).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Even with nothing to restore, automaticDeferred holds right after this connect.
        assertTrue(new ConnectStore(activity).automaticDeferred());

        // A later activity whose storage answers present keeps the cover down and starts no
        // activity for a result.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.load(Page.web(other));
        Page.answer(Page.web(other), "'forgotten'", "\"present\"");
        assertEquals(View.GONE, Page.cover(other).getVisibility());
        assertNull(shadowOf(other).getNextStartedActivityForResult());
    }

    @Test
    public void restoreUnavailableOrAnAuthTabFailureOffersARetryAndACancelIsQuiet() throws Exception {
        Intent tab = authTab();
        // An error fragment that carries the pending state gets the retry dialog rather than a
        // toast.
        returnTo(tab, HOME + "android/import#error=restore_unavailable&state=" + tab.getData().getQueryParameter("state"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.browser_restore_failed), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Page.answer(web, "'forgotten'", "\"empty\"");
        tab = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result code of 2, neither RESULT_OK nor RESULT_CANCELED, brings back the same failure
        // dialog.
        shadowOf(activity).receiveResult(tab, 2, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.browser_restore_failed), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Page.answer(web, "'forgotten'", "\"empty\"");
        // Cancelling the tab shows nothing new: the latest dialog is still the one already
        // clicked, and the cover is down.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, Page.cover(activity).getVisibility());
    }

    @Test
    public void aCallbackForAnUnknownStateFailsTheImport() throws Exception {
        Intent tab = authTab();
        // Forty-three characters have the shape that connectCallback accepts, yet they match no
        // pending proof, so the import fails with a toast.
        String other = "A".repeat(43);
        returnTo(tab, HOME + "android/import#code=" + other + "&state=" + other);
        assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Home loads with empty storage, and the Auth Tab opens the connect page. */
    private Intent authTab() {
        Page.load(web);
        Page.answer(web, "'forgotten'", "\"empty\"");
        Intent tab = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(tab.getDataString().startsWith(HOME + "android/connect?state="));
        assertEquals(View.VISIBLE, Page.cover(activity).getVisibility());
        return tab;
    }

    /** The browser, with or without its saved balance's session, opens the connect page at the stand-in. */
    private String browse(Intent tab, String cookie) throws IOException {
        // Requests the tab's path and encoded query on the local server's origin instead of home.
        URL page = new URL(server.origin() + tab.getData().getPath() + "?" + tab.getData().getEncodedQuery());
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Redirects are not followed, so the 302 status and its Location, the import URL the
        // browser would return to, can be read.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) connection.setRequestProperty("Cookie", "session=" + cookie);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private void returnTo(Intent tab, String url) {
        // Returns the URL as the Auth Tab's successful result, as the browser would.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_OK, new Intent().setData(Uri.parse(url)));
    }
}
