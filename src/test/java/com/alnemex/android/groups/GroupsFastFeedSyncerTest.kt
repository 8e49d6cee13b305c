/*
 * Tests that the groups fast-feed syncer pulls one sync page from a local JSON server into a
 * cursor kept in Room. Each test first sets the cursor for group "g1" at 7. It then serves a fixed
 * page on the sync path and runs syncKnownGroups once. Finally it checks the returned summary, the
 * recorded requests and the stored cursor. The in-memory database backs the local repository for
 * the whole test and is closed after it.
 */
package com.alnemex.android.groups

import androidx.room.Room
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GroupsFastFeedSyncerTest {
    /**
     * Room refuses queries on the main thread unless this is allowed, and the tests reach the
     * repository through runBlocking on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val local = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(SyncStateRepository(database), database))
    private val identity = GroupsFastFeedSyncIdentity(wallet = "kaspa:me", deviceId = "d1", signature = "sig")

    @After
    fun close() = database.close()

    /**
     * Builds a minimal event whose event_id and server_seq both come from seq, so event(9) gives
     * event_id "ev9" and server_seq 9.
     */
    private fun event(seq: Long) = """{"group_id":"g1","event_id":"ev$seq","server_seq":$seq}"""

    /**
     * Any path other than the sync path answers {"ok":true}, so an ack request would still succeed
     * and be recorded. The request list is copied before use closes the server, and is returned
     * paired with the summary.
     */
    private fun drain(page: String) = LocalJsonServer { _, path ->
        if (path == "/v1/groups/feed/sync") 200 to page else 200 to """{"ok":true}"""
    }.use { server ->
        val client = GroupsFastFeedClient(baseUrl = server.baseUrl, sharedToken = "", retryDelaysMillis = listOf(0L))
        runBlocking { GroupsFastFeedSyncer(local, client, enabled = true).syncKnownGroups(listOf("g1"), identity) } to
            server.requests.toList()
    }

    @Test
    fun wakeDrainStoresNewEventsButAcksNothingStillUndecrypted() {
        runBlocking { local.initializeCursorAtLatestIfMissing("g1", 7L) }
        // Both events lie above the cursor of 7, so both are stored; the page lists 9 before 8,
        // yet the cursor ends at the highest sequence, 9.
        val (summary, requests) = drain("""{"groups":[{"group_id":"g1","latest_seq":9,"events":[${event(9)},${event(8)}]}]}""")

        assertNull(summary.skippedReason)
        assertEquals(2, summary.storedEvents)
        // Asked from the cursor on; no ack while the events still wait for decryption.
        assertTrue(requests.single().startsWith("POST /v1/groups/feed/sync"))
        // The after_seq of 7 in the single request comes from the cursor set up above.
        assertTrue(requests.single().contains("\"after_seq\":7"))
        val cursor = runBlocking { local.cursor("g1") }!!
        assertEquals(9L, cursor.lastReceivedSeq)
        assertTrue(cursor.pendingAck)
    }

    @Test
    fun pageWithASeqAtOrBelowTheCursorFailsAndLeavesTheCursor() {
        runBlocking { local.initializeCursorAtLatestIfMissing("g1", 7L) }
        // Sequence 7 equals the cursor, which is enough for the whole sync to fail; only one
        // request is made and the cursor keeps 7.
        val (summary, requests) = drain("""{"groups":[{"group_id":"g1","latest_seq":9,"events":[${event(7)}]}]}""")

        assertEquals("sync_failed", summary.skippedReason)
        assertEquals(1, requests.size)
        assertEquals(7L, runBlocking { local.cursor("g1") }?.lastReceivedSeq)
    }
}
