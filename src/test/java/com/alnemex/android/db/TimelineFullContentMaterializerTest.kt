package com.alnemex.android.db

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimelineFullContentMaterializerTest {
    @Test
    fun debtBindingOfTheCurrentRevisionThrowsItsDebtCode() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        try {
            database.conversationDao().insertIgnore(ConversationEntity("c1", "kaspa:peer", null, 1_000L, null))
            val id = database.messageDao().insert(
                MessageEntity(
                    conversationId = "c1",
                    senderAddress = "kaspa:peer",
                    payload = "hello",
                    payloadType = "user",
                    direction = "inbound",
                    txId = "aa11",
                    createdAtMillis = 2_000L,
                ),
            ).toString()
            val revision = requireNotNull(database.timelinePresentationDao().get("direct", id)).sourceRevision
            database.openHelper.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO timeline_full_content_bindings " +
                    "(sourceKind, sourceId, role, assetId, sourceRevision, contentSha256Hex, state, debtCode, boundAtMillis) " +
                    "VALUES ('direct', ?, 'inline_attachment', NULL, ?, NULL, 'debt', 'inline_too_large', 3000)",
                arrayOf<Any>(id, revision),
            )
            val thrown = runCatching {
                TimelineFullContentMaterializer(RuntimeEnvironment.getApplication(), database)
                    .materializeForExplicitUse("direct", id)
            }.exceptionOrNull()
            assertEquals("inline_too_large", (thrown as? TimelineFullContentDebtException)?.debtCode)
        } finally {
            database.close()
        }
    }
}
