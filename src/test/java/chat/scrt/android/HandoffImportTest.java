/*
 * Follows handoff links through MainActivity. A ticket minted for a saved balance is redeemed on
 * the local server, confirmed in a dialog and seeded into the page. A second link then meets
 * storage that already holds a different key, and reusing the first ticket fails. The later links
 * reach the same activity through newIntent, so the steps depend on running in this order within
 * one test.
 */
package chat.scrt.android;

import static chat.scrt.android.Page.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import chat.scrt.stubs.HandoffServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HandoffImportTest {
    private final HandoffServer server = Start.server();

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void ticketIsRedeemedConfirmedAndSeededOnce() throws Exception {
        String ticket = server.mint(server.save("key-one", "12.50", "0x9f8e7d6c5b4a"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link(ticket)).setup();
        MainActivity activity = controller.get();
        WebView web = Page.web(activity);
        Page.load(web);
        Page.awaitScript(web, "'different'");
        Page.answer(web, "'different'", "\"empty\"");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restore_balance), shadowOf(dialog).getTitle());
        // The message must show the balance and then the address's last six characters.
        assertTrue(shadowOf(dialog).getMessage().toString().matches("(?s).*12\\.50.*6c5b4a.*"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming injects a script that carries the redeemed key.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("const k=\"key-one\""));
        shadowOf(web).pushEntryToHistory(HOME + "#chat");
        Page.answer(web, "__Host-scrt-access-sha256", "true");
        // After the access check answers true, the WebView is back at HOME rather than at the
        // #chat entry pushed just before.
        assertEquals(HOME, web.getUrl());
        Page.load(web);

        controller.newIntent(link(server.mint(server.save("key-two", "3.00", "0x1111"))));
        Page.awaitScript(web, "'different'");
        // Storage that reports a different key turns the confirm into the switch dialog.
        Page.answer(web, "'different'", "\"different\"");
        assertEquals(activity.getString(R.string.switch_balance), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        controller.newIntent(link(ticket));
        // The spent ticket's refusal is awaited by idling the main looper and sleeping, up to 250
        // rounds of 20 ms, about five seconds, until a toast appears.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
    }

    private static Intent link(String ticket) {
        // The ticket travels in the fragment of a home import link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "android/import#handoff=" + ticket));
    }
}
