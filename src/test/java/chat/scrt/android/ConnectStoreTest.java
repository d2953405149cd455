/*
 * Checks ConnectStore against the SharedPreferences that Robolectric provides, so a second store
 * built on the same application reads what the first one wrote, as it would after a process
 * restart.
 */
package chat.scrt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectStoreTest {
    private final ConnectStore store = new ConnectStore(RuntimeEnvironment.getApplication());

    @Test
    public void verifierComesBackOnceForTheMatchingFreshStateAfterARestart() {
        ConnectProof proof = ConnectProof.create(1_000L);
        assertTrue(proof.state.matches("[A-Za-z0-9_-]{43}") && proof.verifier.matches("[A-Za-z0-9_-]{43}"));
        assertTrue(store.begin(proof));
        ConnectStore restarted = new ConnectStore(RuntimeEnvironment.getApplication());
        // A different proof's state does not match, so consume returns null and leaves the pending
        // proof in place.
        assertNull(restarted.consume(ConnectProof.create(1_000L).state, 2_000L));
        assertTrue(restarted.hasPendingProof());
        assertEquals(proof.verifier, restarted.consume(proof.state, 2_000L));
        // The matching consume cleared the proof, so a repeat gives null and the first store sees
        // no proof either.
        assertNull(restarted.consume(proof.state, 2_000L));
        assertFalse(store.hasPendingProof());
    }

    @Test
    public void expiredProofGivesNoVerifier() {
        ConnectProof proof = ConnectProof.create(1_000L);
        store.begin(proof);
        // The proof was created at 1,000 and is consumed at 1,001 plus the lifetime, one
        // millisecond past the limit, so no verifier comes back.
        assertNull(store.consume(proof.state, 1_001L + ConnectStore.PROOF_LIFETIME_MS));
    }

    @Test
    public void automaticAttemptsAreDeferredThenExhaustedUntilComplete() {
        // Empty preferences read created as 0, far older than a lifetime, with no attempts and no
        // settlement, so nothing defers.
        assertFalse(store.automaticDeferred());
        store.begin(ConnectProof.create(System.currentTimeMillis()));
        assertTrue(store.automaticDeferred());
        assertFalse(store.exhausted());
        long stale = System.currentTimeMillis() - ConnectStore.PROOF_LIFETIME_MS - 1;
        store.begin(ConnectProof.create(stale));
        // The second attempt is dated just past the lifetime and is not yet the third, so
        // automatic attempts may resume.
        assertFalse(store.automaticDeferred());
        store.begin(ConnectProof.create(stale));
        // The third begin reaches AUTOMATIC_ATTEMPTS; complete removes the count, but the settled
        // flag keeps deferring.
        assertTrue(store.exhausted());
        assertTrue(store.automaticDeferred());
        store.complete();
        assertFalse(store.exhausted());
        assertTrue(store.automaticDeferred());
    }
}
