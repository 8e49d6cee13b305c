/*
 * Tests how FastAttachmentRepository moves the attachment row of an inbound file message through
 * download states, using an in-memory Room database. receive() writes the conversation, the
 * message row and the pending reference in the order a wake delivers them. Each test calls it
 * first, and one test calls it again to show a repeated reference doesn't overwrite progress.
 * JUnit builds a new instance per test, so each test gets its own empty database, closed in
 * close().
 */
package com.alnemex.android.fast

import androidx.room.Room
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.FastMessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FastAttachmentRepositoryTest {
    /**
     * An in-memory database starts empty for each test instance. Main-thread queries are allowed
     * because runBlocking runs the DAO calls on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val attachments = FastAttachmentRepository(database)
    /**
     * sizeBytes 5 matches the five-byte "hello" file written in the second test.
     */
    private val metadata = FastAttachmentMetadata(
        payloadKind = "file", fileId = "blob-1", fileName = "notes.txt", mimeType = "text/plain", caption = null,
        sizeBytes = 5L, sha256Hex = null, fileExtension = "txt", durationSeconds = null, waveformBars = null, qualityTier = null,
    )

    @After
    fun close() = database.close()

    private suspend fun receive() {
        // insertIgnore leaves an existing conversation alone when receive() runs a second time,
        // while upsert replaces the message row.
        database.conversationDao().insertIgnore(ConversationEntity("c1", "kaspa:peer", null, 1_000L, null))
        database.fastMessageDao().upsert(
            FastMessageEntity(
                fastMessageId = "fm-1", conversationId = "c1", senderAddress = "kaspa:peer", receiverAddress = "kaspa:me",
                direction = "inbound", payloadKind = "file", deliveryKind = "reference", encryptedEnvelope = "{}",
                localPreviewText = null, envelopeRef = null, routeAlias = null, status = "received", createdAtMillis = 1_000L,
                expiresAtMillis = null, receivedAtMillis = 1_000L, readAtMillis = null,
            ),
        )
        // The reference is written with time 1_000; after a failure, a second call must not move
        // updatedAtMillis back to this value.
        attachments.upsertPendingReference("fm-1", "c1", FastMessageDirection.Inbound, metadata, nowMillis = 1_000L)
    }

    @Test
    fun failedDownloadKeepsItsStateWhenTheReferenceArrivesAgain() = runBlocking {
        receive()
        assertEquals("pending_download", attachments.getByFastMessageId("fm-1")?.materializationStatus)
        // Both mark methods return the number of rows changed, so 1 means the row for fm-1
        // matched.
        assertEquals(1, attachments.markDownloading("fm-1", nowMillis = 2_000L))
        // The message is 2 spaces, "relay timeout", a space and 600 x's, 616 characters in all.
        // The stored text starts at "relay timeout" and is cut to 512 characters.
        assertEquals(1, attachments.markDownloadFailed("fm-1", "  relay timeout " + "x".repeat(600), nowMillis = 3_000L))

        // A second wake for the same message (message row, then reference) must not reset the failure or its time.
        receive()
        val row = attachments.getByFastMessageId("fm-1")!!
        assertEquals("download_failed", row.materializationStatus)
        assertEquals(512, row.errorMessage?.length)
        assertEquals(true, row.errorMessage?.startsWith("relay timeout"))
        // updatedAtMillis stays at 3_000 from the failure, not 1_000 from the repeated reference.
        assertEquals(3_000L, row.updatedAtMillis)
        // The retry store puts it back in the download queue.
        assertEquals(1, attachments.markRetryPendingDownload("fm-1"))
        assertEquals("pending_download", attachments.getByFastMessageId("fm-1")?.materializationStatus)
    }

    @Test
    fun materializedFileSettlesOnlyForAKnownAttachment() = runBlocking {
        receive()
        // An unknown message id changes 0 rows and raises no error.
        assertEquals(0, attachments.markMaterialized("unknown", "/tmp/none"))
        val file = kotlin.io.path.createTempFile(suffix = ".txt").toFile().apply { writeText("hello") }
        // A preview path that is blank after trimming is stored as null, as the assertions below
        // show.
        attachments.markMaterialized("fm-1", file.absolutePath, previewPath = "  ", nowMillis = 5_000L)
        val row = attachments.getByFastMessageId("fm-1")!!
        assertEquals(file.absolutePath, row.localPath)
        assertEquals(null, row.previewPath)
        assertEquals("ready", row.materializationStatus)
    }
}
