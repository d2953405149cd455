package chat.scrt.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the pending connect proof across a restart of the process, since the Auth Tab can outlive
 * it, and counts automatic attempts until a connect settles.
 */
final class ConnectStore {
    /** How long a proof waits for its callback, and an automatic attempt for the next one. */
    static final long PROOF_LIFETIME_MS = 10 * 60 * 1000L;
    /** Automatic attempts without a settled connect before they are exhausted. */
    static final int AUTOMATIC_ATTEMPTS = 3;

    private final SharedPreferences preferences;

    ConnectStore(Context context) {
        preferences = context.getSharedPreferences("connect", Context.MODE_PRIVATE);
    }

    /** Stores the proof as the pending one and counts the attempt; false if it was not stored. */
    boolean begin(ConnectProof proof) {
        return preferences.edit()
                .putString("state", proof.state)
                .putString("verifier", proof.verifier)
                .putLong("created", proof.createdAt)
                .putInt("attempts", preferences.getInt("attempts", 0) + 1)
                .commit();
    }

    /** The verifier, once, for the pending state while it is fresh; otherwise null. */
    String consume(String state, long now) {
        String verifier = preferences.getString("verifier", null);
        if (verifier == null || !state.equals(preferences.getString("state", null))) return null;
        boolean fresh = now - preferences.getLong("created", 0L) <= PROOF_LIFETIME_MS;
        clear();
        return fresh ? verifier : null;
    }

    boolean hasPendingProof() {
        return preferences.contains("state");
    }

    /** Drops the pending proof; the attempt still counts. */
    void clear() {
        preferences.edit().remove("state").remove("verifier").commit();
    }

    /** Settles the connect: no more automatic attempts. */
    void complete() {
        preferences.edit().putBoolean("settled", true).remove("attempts").commit();
    }

    /** True once settled, when exhausted, or while the last attempt is younger than a proof's lifetime. */
    boolean automaticDeferred() {
        return preferences.getBoolean("settled", false)
                || exhausted()
                || System.currentTimeMillis() - preferences.getLong("created", 0L) < PROOF_LIFETIME_MS;
    }

    boolean exhausted() {
        return !preferences.getBoolean("settled", false)
                && preferences.getInt("attempts", 0) >= AUTOMATIC_ATTEMPTS;
    }
}
