/*
 * Checks ContactRequestRepository over an in-memory database. It covers how upsert normalizes keys
 * and addresses and merges a later response into the stored request, and how gating and quarantine
 * follow the request status. It also covers how actions resolve to the stored row, how invite rows
 * depend on the contact feature flag, and how local decisions and accepted chain invites are
 * looked up and finalized. The incoming helper writes one incoming request under a padded,
 * mixed-case key and peer address.
 */
package com.alnemex.android.db

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactRequestRepositoryTest {
    /**
     * Each test instance gets a fresh in-memory database, which is closed after the test.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val repository = ContactRequestRepository(database)

    @After
    fun close() = database.close()

    /**
     * respondedAtMillis is set to updatedAt only when a responseTxId is given.
     */
    private suspend fun incoming(status: ContactRequestStatus, updatedAt: Long, requesterTxId: String?, responseTxId: String? = null,
                                 inviteId: String? = null) = repository.upsert(
        requestKey = " KEY-1 ", requesterAddress = "kaspa:peer", responderAddress = "kaspa:me", peerAddress = " Kaspa:Peer ",
        direction = ContactRequestDirection.Incoming, status = status, requesterDisplayName = "Peer",
        requesterTxId = requesterTxId, updatedAtMillis = updatedAt, responseTxId = responseTxId,
        respondedAtMillis = responseTxId?.let { updatedAt }, contactInviteId = inviteId,
    )

    @Test
    fun acceptedResponseKeepsTheRequestAndOpensMessagingAndActionsUseTheStoredRow() = runBlocking {
        val pending = incoming(ContactRequestStatus.Pending, updatedAt = 5_000L, requesterTxId = " tx-req ")!!
        // The stored values come back trimmed and lowercased: " KEY-1 " becomes key-1, "
        // Kaspa:Peer " becomes kaspa:peer, and " tx-req " becomes tx-req.
        assertEquals("key-1", pending.requestKey)
        assertEquals("kaspa:peer", pending.peerAddress)
        assertEquals("tx-req", pending.requestTxId)
        // While the request is pending, the gate message is returned for the peer even in upper
        // case, and inbound normal messages are quarantined.
        assertEquals("Bitte zuerst die Kontaktanfrage annehmen.", repository.contactRequestGateMessage("KASPA:PEER"))
        assertTrue(repository.shouldQuarantineInboundNormalMessage("kaspa:peer"))

        // The accept response carries another tx id and an older time: the request's own stay.
        val accepted = incoming(ContactRequestStatus.Accepted, updatedAt = 4_000L, requesterTxId = "tx-other", responseTxId = "tx-resp")!!
        assertEquals("tx-req", accepted.requestTxId)
        assertEquals(5_000L, accepted.requestBlockTimeMillis)
        assertEquals(5_000L, accepted.updatedAtMillis)
        assertEquals("tx-resp", accepted.responseTxId)
        // Acceptance lifts the gate and unblocks normal messaging.
        assertNull(repository.contactRequestGateMessage("kaspa:peer"))
        assertFalse(repository.isNormalMessagingBlocked("kaspa:peer"))

        // An action on the stale pending copy runs on the stored row, and on nothing once it is gone.
        assertEquals(accepted, repository.authoritativeActionRequest(pending))
        // remove matches the mixed-case key and reports one deleted row.
        assertEquals(1, repository.remove("Key-1"))
        assertNull(repository.authoritativeActionRequest(pending))
        // Without a request key nothing is written.
        assertNull(repository.upsert(requestKey = " ", requesterAddress = "kaspa:peer", responderAddress = "kaspa:me",
            peerAddress = "kaspa:peer", direction = ContactRequestDirection.Incoming, status = ContactRequestStatus.Pending,
            requesterDisplayName = "Peer", updatedAtMillis = 1L))
    }

    @Test
    fun inviteRowsAreHiddenAndRefusedWhileTheInviteFeatureIsOff() = runBlocking {
        // The invite id makes this an invite row.
        val invite = incoming(ContactRequestStatus.Pending, updatedAt = 5_000L, requesterTxId = "tx", inviteId = "inv-1")!!
        // With contactEnabled false the action resolves to null; with it true, to the stored row.
        assertNull(repository.authoritativeActionRequest(invite, contactEnabled = false))
        assertEquals(invite, repository.authoritativeActionRequest(invite, contactEnabled = true))
        assertTrue(repository.visibleRequests(listOf(invite), contactEnabled = false).isEmpty())
        // A live invite without the v2 marks is not written.
        assertNull(repository.upsert(invite.copy(requestKey = "key-2", inviteId = null), isLiveInvite = true))
        // Nothing was stored under key-2.
        assertNull(repository.get("key-2"))
    }

    @Test
    fun decisionIsFoundByRequestOrPeerAndAcceptedInviteFinalizesOnlyItsOwnRequest() = runBlocking {
        // A rejected invite request that has no tx id.
        val request = incoming(ContactRequestStatus.Rejected, updatedAt = 5_000L, requesterTxId = null, inviteId = "inv-1")!!
        repository.markContactRequestDecision(request)
        // The snapshot is found by the request key in any case, and its JSON carries the rejected
        // status.
        assertTrue(repository.localDecisionSnapshot("KEY-1", "x")!!.json.contains("\"status\":\"rejected\""))
        // With an unknown key the lookup falls back to the peer address, again in any case; a
        // different peer finds nothing.
        assertTrue(repository.localDecisionSnapshot("other-key", "Kaspa:Peer") != null)
        assertNull(repository.localDecisionSnapshot("other-key", "kaspa:else"))

        // The stored request is made provisional with a deadline, so finalization has something to
        // clear.
        repository.upsert(request.copy(isProvisional = true, verificationDeadlineMillis = 9_000L))
        // Each call finalizes invite inv-1 for key-1 with tx-out; only the peer, the outbox
        // creation time and the admission vary.
        fun finalize(peer: String, outboxCreatedAt: Long, admission: Long?) = runBlocking {
            repository.finalizeAcceptedChainInvite("inv-1", "key-1", peer, "tx-out", outboxCreatedAt, admission, 8_000L)
        }
        // A peer other than the request's peer is refused.
        assertNull(finalize("kaspa:else", 6_000L, null))
        // An admission of 7000 that differs from the 6000 outbox creation time is refused; 6000
        // with 6000 passes.
        assertNull(finalize("kaspa:peer", 6_000L, admission = 7_000L))
        val finalized = finalize("KASPA:PEER", 6_000L, admission = 6_000L)!!
        // Finalization writes the outbox tx id and creation time into the request and clears the
        // provisional flag and deadline.
        assertEquals("tx-out", finalized.requestTxId)
        assertEquals(6_000L, finalized.requestBlockTimeMillis)
        assertFalse(finalized.isProvisional)
        assertNull(finalized.verificationDeadlineMillis)
    }
}
