/*
 * Unit-tests NavigationPolicy's URL parsing without any views: the handoff ticket and the connect
 * callback and failure fragments on the import path, the versioned APK path, and which URLs count
 * as home, same-origin or external https. Every accepted token here is exactly 43 characters. Near
 * misses give null or false: one character more or less, a query, another path or host, or a
 * reordered or extra parameter.
 */
package chat.scrt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
    /**
     * 43 characters, the length of 32 bytes in unpadded base64url; B, 40 plus 3 characters, also
     * uses underscore, hyphen and digits.
     */
    private static final String A = "A".repeat(43);
    private static final String B = "b_-9".repeat(10) + "xyz";
    private static final String IMPORT = "https://scrt.chat/android/import";

    @Test
    public void handoffTicketIsTheWholeFragmentOnTheImportPath() {
        // The fragment must be handoff= followed by exactly one token. One extra or one missing
        // character, a query before the fragment, another path or another host each give null.
        assertEquals(A, NavigationPolicy.handoffTicket(IMPORT + "#handoff=" + A));
        assertNull(NavigationPolicy.handoffTicket(IMPORT + "#handoff=" + A + "x"));
        assertNull(NavigationPolicy.handoffTicket(IMPORT + "#handoff=" + A.substring(1)));
        assertNull(NavigationPolicy.handoffTicket(IMPORT + "?x=1#handoff=" + A));
        assertNull(NavigationPolicy.handoffTicket("https://scrt.chat/android/other#handoff=" + A));
        assertNull(NavigationPolicy.handoffTicket("https://other.example/android/import#handoff=" + A));
    }

    @Test
    public void connectCallbackSplitsCodeAndState() {
        // code must come first and state second, with nothing after; a handoff fragment is not a
        // callback.
        NavigationPolicy.ConnectCallback callback = NavigationPolicy.connectCallback(IMPORT + "#code=" + A + "&state=" + B);
        assertEquals(A, callback.code);
        assertEquals(B, callback.state);
        assertNull(NavigationPolicy.connectCallback(IMPORT + "#state=" + B + "&code=" + A));
        assertNull(NavigationPolicy.connectCallback(IMPORT + "#code=" + A + "&state=" + B + "&x=1"));
        assertNull(NavigationPolicy.connectCallback(IMPORT + "#handoff=" + A));
    }

    @Test
    public void connectFailureTakesOnlyTheKnownErrors() {
        // Only restore_unavailable and no_saved_balance are taken, each with its state;
        // access_denied and a success fragment give null.
        NavigationPolicy.ConnectFailure failure =
                NavigationPolicy.connectFailure(IMPORT + "#error=restore_unavailable&state=" + B);
        assertEquals("restore_unavailable", failure.error);
        assertEquals(B, failure.state);
        assertEquals("no_saved_balance", NavigationPolicy.connectFailure(IMPORT + "#error=no_saved_balance&state=" + A).error);
        assertNull(NavigationPolicy.connectFailure(IMPORT + "#error=access_denied&state=" + A));
        assertNull(NavigationPolicy.connectFailure(IMPORT + "#code=" + A + "&state=" + B));
    }

    @Test
    public void apkDownloadIsAConcreteVersionedPathOnly() {
        String apk = "https://scrt.chat/downloads/messenger/v1.2.3/messenger.apk";
        // Concrete versions such as v1.2.3 and v1.2.3-beta.1 pass while latest fails. A query, a
        // fragment, a percent-encoded character or another host fails too.
        assertTrue(NavigationPolicy.isTrustedApkDownload(apk));
        assertTrue(NavigationPolicy.isTrustedApkDownload("https://scrt.chat/downloads/messenger/v1.2.3-beta.1/messenger.apk"));
        assertFalse(NavigationPolicy.isTrustedApkDownload(apk + "?x=1"));
        assertFalse(NavigationPolicy.isTrustedApkDownload(apk + "#x"));
        assertFalse(NavigationPolicy.isTrustedApkDownload("https://scrt.chat/downloads/messenger/v1.2.3/messenger%2Eapk"));
        assertFalse(NavigationPolicy.isTrustedApkDownload("https://scrt.chat/downloads/messenger/latest/messenger.apk"));
        assertFalse(NavigationPolicy.isTrustedApkDownload("https://other.example/downloads/messenger/v1.2.3/messenger.apk"));
    }

    @Test
    public void userinfoOtherPortsAndOtherSchemesAreUntrusted() {
        // Host case and an explicit port 443 make no difference. A bare origin without a slash is
        // home, but one with a query is not. Userinfo, port 8443, http and a host that only begins
        // with HOME's host are rejected, and isExternalHttps rejects userinfo and unparseable
        // text.
        assertTrue(NavigationPolicy.isTrusted("https://SCRT.chat:443/x"));
        assertTrue(NavigationPolicy.isHome("https://scrt.chat"));
        assertFalse(NavigationPolicy.isHome("https://scrt.chat/?x=1"));
        assertFalse(NavigationPolicy.isTrusted("https://user@scrt.chat/"));
        assertFalse(NavigationPolicy.isTrusted("https://scrt.chat:8443/"));
        assertFalse(NavigationPolicy.isTrusted("http://scrt.chat/"));
        assertFalse(NavigationPolicy.isTrusted("https://scrt.chat.other.example/"));
        assertFalse(NavigationPolicy.isExternalHttps("https://user@other.example/"));
        assertFalse(NavigationPolicy.isExternalHttps("not a url"));
        assertTrue(NavigationPolicy.isExternalHttps("https://other.example/"));
    }
}
