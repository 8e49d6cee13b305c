/*
 * Tests SharedPreferencesFastLocalFinalizationHandoffStore through one handoff's life. Preparing
 * it is idempotent, while a different intent under the same message id is refused. State changes
 * are compare-and-set against the caller's expected handoff. Removing it for a deleted message
 * clears both the per-authority entry and the owner provenance looked up by message id.
 */
package com.alnemex.android.fast

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesFastLocalFinalizationHandoffStoreTest {
    private val authority = FastLocalFinalizationAuthority("kaspa:owner", "a".repeat(64), 1L)
    private val handoff = FastLocalFinalizationHandoff(
        fastMessageId = "fast_1",
        authority = authority,
        wireSenderAddress = "kaspa:owner",
        wireRecipientAddress = "kaspa:peer",
        referenceAttachment = false,
        state = FastLocalFinalizationHandoffState.AwaitingTransport,
        createdAtMillis = 1_000L,
        semanticDedupeKey = "dedupe",
    )

    @Test
    fun preparedHandoffIsStoredAndFinalizedByCompareAndSet() = runBlocking {
        val store = SharedPreferencesFastLocalFinalizationHandoffStore(RuntimeEnvironment.getApplication())
        // prepare returns true when the handoff is stored; repeating the identical call also
        // returns true and still leaves exactly one entry.
        assertTrue(store.prepare(handoff))
        // The harmless mistake: the same intent prepared twice is accepted, not duplicated.
        assertTrue(store.prepare(handoff))
        assertEquals(listOf(handoff), store.listForAuthority(authority))
        // messageOwnerProvenance is looked up by message id alone and must match the prepared
        // handoff.
        assertTrue(store.messageOwnerProvenance("fast_1")!!.matches(handoff))
        // Another intent under the same message id is refused.
        assertFalse(store.prepare(handoff.copy(wireRecipientAddress = "kaspa:other")))

        // transition replaces the state only while the stored handoff equals the expected one, and
        // it returns the updated handoff.
        val durable = store.transition(handoff, FastLocalFinalizationHandoffState.RemoteDurable)!!
        assertEquals(FastLocalFinalizationHandoffState.RemoteDurable, store.get(authority, "fast_1")!!.state)
        // A stale expectation no longer matches the stored state.
        assertNull(store.transition(handoff, FastLocalFinalizationHandoffState.TransportFailed))
        // removeForDeletedMessage returns true when it deleted something. Afterwards, both get and
        // the provenance lookup find nothing.
        assertTrue(store.removeForDeletedMessage(authority, "fast_1"))
        assertNull(store.get(authority, durable.fastMessageId))
        assertNull(store.messageOwnerProvenance("fast_1"))
    }
}
