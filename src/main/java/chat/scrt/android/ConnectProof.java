package chat.scrt.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * One browser connect attempt: a fresh random state and verifier, made at a time. The connect page
 * gets the state and the verifier's SHA-256 challenge; the verifier stays in the app until the
 * code is redeemed.
 */
final class ConnectProof {
    private static final SecureRandom RANDOM = new SecureRandom();

    final String state;
    final String verifier;
    final long createdAt;

    private ConnectProof(String state, String verifier, long createdAt) {
        this.state = state;
        this.verifier = verifier;
        this.createdAt = createdAt;
    }

    static ConnectProof create(long now) {
        return new ConnectProof(random(), random(), now);
    }

    /** Home's connect page, which sends the browser back to /android/import. */
    String connectUrl() {
        return NavigationPolicy.HOME + "android/connect?state=" + state + "&challenge=" + sha256(verifier);
    }

    /** The key's SHA-256 in base64url, safe in a cookie. */
    static String accessFingerprint(String key) {
        return sha256(key);
    }

    private static String sha256(String value) {
        try {
            return encode(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 32 random bytes make 43 base64url characters, the shape that connectCallback accepts. */
    private static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return encode(bytes);
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
