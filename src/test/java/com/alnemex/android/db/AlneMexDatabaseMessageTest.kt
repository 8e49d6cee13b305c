/*
 * Checks message storage in an in-memory AlneMexDatabase. Inserting a MessageEntity stamps the
 * current overview projection version and creates a timeline presentation row. A duplicate txId is
 * dropped, and a current debt binding makes full-content materialization throw with its code. A
 * second test checks that a fast message's read time is set only once. Each test builds its own
 * database and closes it in finally.
 */
package com.alnemex.android.db

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlneMexDatabaseMessageTest {
    @Test
    fun messageRoundTripsWithItsTimelineProjection() = runBlocking {
        // An in-memory database with main-thread queries lets the DAOs run directly inside
        // runBlocking without a database file.
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        try {
            // The message below belongs to c1, so its conversation is inserted first.
            database.conversationDao().insertIgnore(ConversationEntity("c1", "kaspa:peer", null, 1_000L, null))
            val message = MessageEntity(
                conversationId = "c1",
                senderAddress = "kaspa:peer",
                payload = "hello",
                payloadType = "user",
                direction = "inbound",
                txId = "aa11",
                createdAtMillis = 2_000L,
            )
            val id = database.messageDao().insert(message)
            val stored = requireNotNull(database.messageDao().getById(id))
            assertEquals("hello", stored.payload)
            // The row carries the current ChatOverviewProjectionVersion, though the entity built
            // above does not name one.
            assertEquals(ChatOverviewProjectionVersion, stored.overviewProjectionVersion)
            // The insert also creates a direct timeline entry keyed by the message id as a string.
            assertNotNull(database.timelinePresentationDao().get("direct", id.toString()))
            // The new inbound message is listed as unread.
            assertEquals(listOf(id), database.messageDao().listUnreadInboundMessagesByIds(listOf(id)).map { it.id })

            // The harmless mistake: the same transaction is stored twice. The unique txId index
            // drops the second row.
            assertEquals(-1L, database.messageDao().insertIgnore(message.copy(payload = "again")))
            // The stored row keeps the first payload.
            assertEquals("hello", database.messageDao().getByTxId("aa11")?.payload)

            // A debt binding of the current revision gives its debt code, not "nothing to show".
            val revision = requireNotNull(database.timelinePresentationDao().get("direct", id.toString())).sourceRevision
            // The binding is written with raw SQL at the entry's current sourceRevision so that it
            // counts as current; INSERT OR REPLACE overwrites any conflicting row.
            database.openHelper.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO timeline_full_content_bindings " +
                    "(sourceKind, sourceId, role, assetId, sourceRevision, contentSha256Hex, state, debtCode, boundAtMillis) " +
                    "VALUES ('direct', ?, 'inline_attachment', NULL, ?, NULL, 'debt', 'inline_too_large', 3000)",
                arrayOf<Any>(id.toString(), revision),
            )
            // Explicit materialization should throw TimelineFullContentDebtException carrying the
            // stored debtCode; any other outcome casts to null and fails the assert.
            val thrown = runCatching {
                TimelineFullContentMaterializer(RuntimeEnvironment.getApplication(), database)
                    .materializeForExplicitUse("direct", id.toString())
            }.exceptionOrNull()
            assertEquals("inline_too_large", (thrown as? TimelineFullContentDebtException)?.debtCode)
        } finally {
            database.close()
        }
    }

    @Test
    fun fastMessageStaysUnreadUntilItsFirstRead() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        try {
            database.conversationDao().insertIgnore(ConversationEntity("c1", "kaspa:peer", null, 1_000L, null))
            // The fast message is stored as received, with readAtMillis null.
            database.fastMessageDao().upsert(
                FastMessageEntity(
                    fastMessageId = "f1", conversationId = "c1", senderAddress = "kaspa:peer",
                    receiverAddress = "kaspa:me", direction = "inbound", payloadKind = "text",
                    deliveryKind = "fast", encryptedEnvelope = "{}", localPreviewText = "hi",
                    envelopeRef = null, routeAlias = null, status = "received", createdAtMillis = 2_000L,
                    expiresAtMillis = null, receivedAtMillis = 2_100L, readAtMillis = null,
                ),
            )
            val dao = database.fastMessageDao()
            assertEquals(listOf("f1"), dao.listUnreadInboundMessagesByIds(listOf("f1")).map { it.fastMessageId })
            // markRead reports 1 for the single updated row.
            assertEquals(1, dao.markRead("f1", 3_000L))
            // A second read keeps the first read time.
            dao.markRead("f1", 4_000L)
            assertEquals(3_000L, dao.getByFastMessageId("f1")?.readAtMillis)
            // Once read, the message leaves the unread list.
            assertEquals(emptyList<FastMessageEntity>(), dao.listUnreadInboundMessagesByIds(listOf("f1")))
        } finally {
            database.close()
        }
    }
}
