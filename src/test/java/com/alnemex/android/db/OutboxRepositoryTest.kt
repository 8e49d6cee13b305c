/*
 * Checks status changes made by OutboxRepository on an in-memory database. It covers pausing
 * reply-lane rows for liquidity, resuming paused user messages and marking old pending rows stale.
 * It also covers reserving a contact-invite chain payload only once while binding it to its
 * request. Rows are inserted directly through the DAO with chosen statuses and times, so each
 * call's returned count can be checked.
 */
package com.alnemex.android.db

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutboxRepositoryTest {
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val outbox = OutboxRepository(database)

    @After
    fun close() = database.close()

    @Test
    fun liquidityPauseHoldsTheReplyLaneWhileUserMessagesResume() = runBlocking {
        database.conversationDao().insertIgnore(ConversationEntity("c1", "kaspa:peer", null, 1_000L, null))
        // The reply row starts as pending_local; its payload differs from the user row only in the
        // lane tag after the comm prefix.
        val reply = database.outboxMessageDao().insert(
            OutboxMessageEntity(conversationId = "c1", peerAddress = "kaspa:peer", payload = "ciph_msg:1:comm:kbr1x__kbs1:aa",
                payloadType = "kasia/contextual-v1", status = "pending_local", createdAtMillis = 2_000L),
        )
        // The user row starts already paused for liquidity.
        val user = database.outboxMessageDao().insert(
            OutboxMessageEntity(conversationId = "c1", peerAddress = "kaspa:peer", payload = "ciph_msg:1:comm:kbr1x__kbp1:bb",
                payloadType = "kasia/contextual-v1", status = "paused_liquidity", createdAtMillis = 2_000L),
        )

        // Pausing touches one row, the reply, moving it from pending_local to paused_liquidity.
        assertEquals(1, outbox.pauseModernReplyLaneLiquidityBacklog())
        assertEquals("paused_liquidity", database.outboxMessageDao().getById(reply)?.status)
        // Resuming brings back only the user row, and the reply stays paused though it now has the
        // same status, so the lane decides, not the status alone.
        assertEquals(1, outbox.resumePausedLiquidityUserMessages())
        assertEquals("pending_local", database.outboxMessageDao().getById(user)?.status)
        assertEquals("paused_liquidity", database.outboxMessageDao().getById(reply)?.status)
        // The harmless mistake: a non-positive age stales nothing.
        assertEquals(0, outbox.markStalePending(olderThanMillis = 0L, nowMillis = 10_000L))
        // Worked case: created at 2000 with now at 10000, the age of 8000 exceeds 5000, so the
        // resumed user row goes stale while the paused reply is not counted.
        assertEquals(1, outbox.markStalePending(olderThanMillis = 5_000L, nowMillis = 10_000L))
        assertEquals("stale_local", database.outboxMessageDao().getById(user)?.status)
    }

    @Test
    fun contactInviteReservationIsStoredOnceAndBindsTheRequest() = runBlocking {
        // An outgoing, provisional contact_invite_v2 request under key Key-1 with request time
        // 1000; the reservation names it as key-1.
        val request = ContactRequestEntity(
            requestKey = "Key-1", peerAddress = "kaspa:peer", requesterAddress = "kaspa:me", targetAddress = "kaspa:peer",
            knsDomain = null, displayName = "Peer", bio = null, direction = ContactRequestDirection.Outgoing.value,
            status = ContactRequestStatus.Pending.value, requestTxId = null, requestBlockTimeMillis = 1_000L,
            responseTxId = null, responseBlockTimeMillis = null, updatedAtMillis = 1_000L, isProvisional = true,
            verificationDeadlineMillis = null, protocolPurpose = "contact_invite_v2", inviteId = "inv-1", inviteMode = null,
        )
        // Every call uses the same fields and creation time 5000; only the invite id varies.
        suspend fun reserve(inviteId: String) = outbox.reserveContactInviteChainPayload(
            inviteId = inviteId, requestKey = "key-1", conversationId = "c1", peerAddress = "kaspa:peer",
            payload = "payload", payloadType = "kasia/contextual-v1", createdAtMillis = 5_000L,
            requestBinding = ContactInviteChainRequestBinding.PendingOutgoing(request),
        )

        val first = reserve("inv-1")
        val again = reserve("inv-1")
        // A second reservation with the same invite id returns an equal result and adds no outbox
        // row.
        assertEquals(first, again)
        assertEquals("reserved", first.dispatch.state)
        assertEquals(1, database.outboxMessageDao().listOutbox().size)
        val stored = ContactRequestRepository(database).get("KEY-1")
        // The binding stores the request with the reservation's time, 5000 in place of 1000, and
        // the lookup by KEY-1 finds it despite the case.
        assertEquals(5_000L, stored?.requestBlockTimeMillis)
        // The harmless mistake: a blank invite id is refused before anything is written.
        assertTrue(runCatching { reserve(" ") }.exceptionOrNull()?.message == "contact_invite_chain_id_missing")
    }
}
