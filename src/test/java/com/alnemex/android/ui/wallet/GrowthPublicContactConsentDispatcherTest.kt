/*
 * Tests GrowthPublicContactConsentDispatcher, which decides when the send lambda passed to open or
 * confirm runs for a contact invite. A Public invite only previews on open, and its send runs on
 * confirm. A Live invite sends straight from open. Each invite id is sent at most once. A
 * dismissed invite is ignored on confirm.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GrowthPublicContactConsentDispatcherTest {
    /**
     * Every invite shares the id "invite-1" unless copied with another id, and the dispatcher
     * appears to track invites by that id.
     */
    private fun invite(mode: ContactInviteV2Mode) = ContactInviteV2(
        mode = mode,
        inviteId = "invite-1",
        ownerAddress = "kaspa:qowner",
        ownerIdentityPubkey = "02ab",
        ownerDisplayName = "Owner",
        createdAtMillis = 1_000L,
    )

    @Test
    fun publicLinkWaitsForConsentThenSendsOnce() = runBlocking {
        val dispatcher = GrowthPublicContactConsentDispatcher()
        val sent = mutableListOf<String>()
        val invite = invite(ContactInviteV2Mode.Public)

        // Open must return Preview without running the lambda, so sent stays empty until confirm.
        assertEquals(GrowthPublicContactDispatchOutcome.Preview, dispatcher.open(true, invite) { sent += it.inviteId; "c1" })
        assertTrue(sent.isEmpty())
        val outcome = dispatcher.confirm(invite) { sent += it.inviteId; "c1" }
        // Sent carries the string the lambda returned, "c1", paired with the RequestSent
        // completion.
        assertEquals(GrowthPublicContactDispatchOutcome.Sent("c1", ContactCreateCompletion.RequestSent), outcome)
        // A second tap on the same invite sends nothing more.
        assertEquals(GrowthPublicContactDispatchOutcome.Ignored, dispatcher.confirm(invite) { sent += it.inviteId; "c2" })
        // The lambda ran exactly once in total, from the first confirm, and never from open or the
        // repeated confirm.
        assertEquals(listOf("invite-1"), sent)
    }

    @Test
    fun failedSendCanBeRetriedButDismissedInviteIsNeverSent() = runBlocking {
        val dispatcher = GrowthPublicContactConsentDispatcher()
        val invite = invite(ContactInviteV2Mode.Live)

        // An exception thrown by the send lambda propagates out of open instead of turning into an
        // outcome.
        val failure = runCatching { dispatcher.open(true, invite) { error("offline") } }.exceptionOrNull()
        assertEquals("offline", failure?.message)
        // The failed attempt did not mark the invite as handled, so a second open on the same Live
        // invite sends.
        val retried = dispatcher.open(true, invite) { "c1" }
        assertTrue(retried is GrowthPublicContactDispatchOutcome.Sent)

        // The copy with a new id is a separate invite, and it is dismissed before any open.
        val other = invite.copy(inviteId = "invite-2")
        dispatcher.dismiss(other)
        assertEquals(GrowthPublicContactDispatchOutcome.Ignored, dispatcher.confirm(other) { "c2" })
    }
}
