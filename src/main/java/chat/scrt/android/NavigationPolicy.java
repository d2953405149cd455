package chat.scrt.android;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Policy — decides whether a WebView navigation target is trusted.
 *
 * <p>A pure static library with no Android dependency. The trust model is
 * deny-by-default: anything this class does not explicitly recognize as
 * trusted is untrusted.
 */
final class NavigationPolicy {
    /** The app's origin. */
    static final String HOME = "https://scrt.chat/";

    /**
     * The connection callback: an opaque code and state taken from the
     * fragment of the import URL. The query must be absent.
     */
    static final class ConnectCallback {
        /** Opaque; only its charset and length are checked. */
        final String code;
        /** Same: opaque, passed through, compared to nothing by this class. */
        final String state;

        ConnectCallback(String code, String state) { this.code = code; this.state = state; }
    }

    /**
     * The failure redirect: an error code and the attempt's state, and
     * nothing else.
     */
    static final class ConnectFailure {
        final String error;
        final String state;
        ConnectFailure(String error, String state) { this.error = error; this.state = state; }
    }

    private NavigationPolicy() {}

    /** True for https URLs on the app's own host with the default port. */
    static boolean isTrusted(String url) {
        URI uri = parseHttps(url);
        if (uri == null) return false;
        if (!"scrt.chat".equalsIgnoreCase(uri.getHost())) return false;
        return uri.getPort() == -1 || uri.getPort() == 443;
    }

    /** True for https URLs that leave the trusted origin. */
    static boolean isExternalHttps(String url) {
        // Null or unparseable URLs are neither trusted nor external.
        return parseHttps(url) != null && !isTrusted(url);
    }

    /**
     * True only for a concrete versioned APK path on the trusted origin,
     * with no query, no fragment and no percent-encoding in the path.
     */
    static boolean isTrustedApkDownload(String url) {
        if (!isTrusted(url)) return false;
        URI uri = parseHttps(url);
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) return false;
        // The raw path equals the decoded path only when it has no percent escapes.
        if (!uri.getRawPath().equals(uri.getPath())) return false;
        return uri.getPath().matches(
                "/downloads/messenger/v[0-9]+\\.[0-9]+\\.[0-9]+(?:-[0-9A-Za-z]+(?:[.-][0-9A-Za-z]+)*)?/messenger\\.apk");
    }

    /** True for the bare landing page (/ with no query or fragment). */
    static boolean isHome(String url) {
        if (!isTrusted(url)) return false;
        URI uri = parseHttps(url);
        return ("/".equals(uri.getRawPath()) || "".equals(uri.getRawPath()))
                && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    /**
     * Extracts the one-time handoff ticket from a trusted import URL.
     *
     * <p>The ticket is accepted ONLY when the whole fragment is
     * handoff=&lt;43 base64url chars&gt; and there is no query; anything
     * else — unknown shape, wrong length, trailing junk, another path —
     * returns null.
     */
    static String handoffTicket(String url) {
        if (!isTrusted(url)) return null;
        URI uri = parseHttps(url);
        if (!"/android/import".equals(uri.getRawPath()) || uri.getRawQuery() != null) return null;
        String fragment = uri.getRawFragment();
        // The whole fragment must match, so a prefix or trailing text is rejected.
        if (fragment == null || !fragment.matches("handoff=[A-Za-z0-9_-]{43}")) return null;
        return fragment.substring("handoff=".length());
    }

    /** Parses the code and state from a trusted import URL's fragment. */
    static ConnectCallback connectCallback(String url) {
        if (!isTrusted(url)) return null;
        URI uri = parseHttps(url);
        if (!"/android/import".equals(uri.getRawPath()) || uri.getRawQuery() != null) return null;
        String fragment = uri.getRawFragment();
        if (fragment == null
                || !fragment.matches("code=[A-Za-z0-9_-]{43}&state=[A-Za-z0-9_-]{43}")) {
            return null;
        }
        // "code=" is 5 characters, so the code spans 5 to 48. "&state=" adds 7, so the state
        // starts at 55.
        return new ConnectCallback(fragment.substring(5, 48), fragment.substring(55));
    }

    /**
     * Recognizes the failure redirect on the import path, matched by shape
     * and nothing else.
     */
    static ConnectFailure connectFailure(String url) {
        if (!isTrusted(url)) return null;
        URI uri = parseHttps(url);
        if (!"/android/import".equals(uri.getRawPath()) || uri.getRawQuery() != null) return null;
        String fragment = uri.getRawFragment();
        if (fragment == null || !fragment.matches(
                "error=(?:no_saved_balance|restore_unavailable)&state=[A-Za-z0-9_-]{43}")) return null;
        int stateAt = fragment.indexOf("&state=");
        // "error=" is 6 characters; the error runs up to "&state=" and the state follows its 7
        // characters.
        return new ConnectFailure(fragment.substring(6, stateAt), fragment.substring(stateAt + 7));
    }

    /**
     * Returns null instead of throwing. Only https URLs with a server host, no userinfo and a
     * hierarchical form pass.
     */
    private static URI parseHttps(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
            // getHost() is null for authorities that don't parse as a server; fail closed.
            if (uri.getHost() == null || uri.getHost().isEmpty()) return null;
            // Userinfo can disguise the real host; refuse it along with opaque URIs.
            if (uri.getRawUserInfo() != null || uri.isOpaque()) return null;
            return uri;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
