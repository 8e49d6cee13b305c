/*
 * Drives ContactRequestNotificationLedger through claim, complete and release for one request key.
 * Each claim is also keyed by a notification state and a source transaction. A claim is Acquired
 * once, Busy while it is held, Completed after complete, and free again after release. The ledger
 * state is reached through the context and lasts across calls within the test.
 */
package com.alnemex.android.push

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactRequestNotificationLedgerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aContactRequestStateIsNotifiedOncePerSourceEvent() {
        // The same key, state and source event are reused below, so each later status refers to
        // this one claim.
        val first = ContactRequestNotificationLedger.claim(context, "req-1", ContactRequestNotificationState.Received, "tx-1")
        assertEquals(ContactRequestNotificationLedger.ClaimStatus.Acquired, first.status)
        // Mistake: the same delivery arrives again while the first is still being shown.
        assertEquals(
            ContactRequestNotificationLedger.ClaimStatus.Busy,
            ContactRequestNotificationLedger.claim(context, "req-1", ContactRequestNotificationState.Received, "tx-1").status,
        )
        ContactRequestNotificationLedger.complete(context, first.claim!!)
        assertEquals(
            ContactRequestNotificationLedger.ClaimStatus.Completed,
            ContactRequestNotificationLedger.claim(context, "req-1", ContactRequestNotificationState.Received, "tx-1").status,
        )

        // A released claim (the presenter failed) can be shown by a later delivery.
        val accepted = ContactRequestNotificationLedger.claim(context, "req-1", ContactRequestNotificationState.Accepted, "tx-2")
        // Releasing without completing lets the same state and source event be acquired again.
        ContactRequestNotificationLedger.release(context, accepted.claim!!)
        assertEquals(
            ContactRequestNotificationLedger.ClaimStatus.Acquired,
            ContactRequestNotificationLedger.claim(context, "req-1", ContactRequestNotificationState.Accepted, "tx-2").status,
        )
    }
}
