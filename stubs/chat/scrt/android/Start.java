package chat.scrt.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import chat.scrt.stubs.HandoffServer;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app here: MainActivity under Robolectric, which hosts it in this build, with the
 * stand-ins of stubs/ (registered in robolectric.properties). The app's server calls go to the
 * server stand-in, started on this machine, which mints a handoff ticket for a saved balance; the
 * activity starts from the link that carries it. Prints what the activity shows. Run with
 * {@code mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Starts the server stand-in and points the app's server calls at it. */
    static HandoffServer server() {
        try {
            HandoffServer server = new HandoffServer();
            System.setProperty(HandoffClient.SERVER_PROPERTY, server.origin());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void start() throws Exception {
        try (HandoffServer server = server()) {
            String ticket = server.mint(server.save("start-key", "25.00", "0x5e7a11b0c0de"));
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://scrt.chat/android/import#handoff=" + ticket));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
            WebView web = Page.web(activity);
            System.out.println("MainActivity loads " + shadowOf(web).getLastLoadedUrl() + " with the user agent "
                    + web.getSettings().getUserAgentString());
            // Home finishes loading, and the page answers the storage check of the redeemed ticket: empty.
            Page.load(web);
            Page.awaitScript(web, "'different'");
            Page.answer(web, "'different'", "\"empty\"");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("It asks: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
    }
}
