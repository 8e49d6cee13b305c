/*
 * Tests GroupsFastFeedJoinUseCase against a loopback feed server and an in-memory Room database.
 * An open_link code with an embedded descriptor and epoch key is accepted at once: the group, its
 * members and the feed cursor are stored locally. A plain code with a request-mode reply leaves a
 * stored outbound request, which a later rejection removes. The first test also checks that
 * leaving archives the group but keeps its members and messages.
 */
package com.alnemex.android.groups

import androidx.room.Room
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GroupsFastFeedJoinTest {
    /**
     * Each test instance builds its own empty in-memory database, closed in close().
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val syncState = SyncStateRepository(database)
    /**
     * The local feed repository keeps join requests and cursors in the same database through
     * SyncStateRepository.
     */
    private val local = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(syncState, database))
    private val groups = GroupRepository(database)
    private val me = "kaspa:joiner"

    @After
    fun close() = database.close()

    // Wired as GroupMessagingUseCase.requestGroupJoin wires it, with the feed client on a loopback server.
    private fun join(server: LocalJsonServer, code: String) = runBlocking {
        // Fixed time and request id make the stored outbound request findable as "req-1"; the
        // signer returns a fixed string.
        GroupsFastFeedJoinUseCase(
            client = GroupsFastFeedClient(baseUrl = server.baseUrl, sharedToken = "", retryDelaysMillis = listOf(0L)),
            enabled = true,
            localRepository = local,
            groupRepository = groups,
            epochKeyStore = AlneMexGroupsV2EpochKeyStore(syncState, database.groupV2EpochKeyDao()),
            requesterPushTokenProvider = { null },
            nowMillis = { 1_000L },
            requestIdProvider = { "req-1" },
        ).requestJoinAndMaterialize(code, me, "device-1", "a".repeat(64), signer = { "b".repeat(128) })
    }

    /**
     * The preview path returns group g1 with title hint "Club" and latest_seq 7. Every other path
     * returns the join reply with the given accepted, status and mode values.
     */
    private fun server(mode: String, status: String, accepted: Boolean) = LocalJsonServer { _, path ->
        when (path) {
            "/v1/groups/join/preview" -> 200 to
                """{"group_id":"g1","join_code_id":"jc1","mode":"$mode","title_hint":"Club","latest_seq":7}"""
            else -> 200 to """{"ok":true,"accepted":$accepted,"status":"$status","admission_mode":"$mode",
                "group_id":"g1","request_id":"req-1"}"""
        }
    }

    @Test
    fun openLinkCodeJoinsTheGroupAtTheLatestSeq() {
        // A 32-byte key of 3s and a descriptor naming the group, code id, mode and creator are
        // base64url-encoded without padding into the join code.
        val key = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { 3 })
        val descriptor = JSONObject().put("group_id", "g1").put("join_code_id", "jc1").put("mode", "open_link")
            .put("created_by_wallet", "kaspa:owner").put("epoch_key_base64_url", key).toString()
        val code = Base64.getUrlEncoder().withoutPadding().encodeToString(descriptor.toByteArray())
        server("open_link", "accepted", accepted = true).use { server ->
            val result = join(server, code)

            assertEquals("g1", result.visibleGroup?.groupId)
            // split(' ')[1] takes the path from each "METHOD PATH BODY" entry: the preview comes
            // first, then the join request.
            assertEquals(listOf("/v1/groups/join/preview", "/v1/groups/join/request"),
                server.requests.map { it.split(' ')[1] })
            assertTrue(server.requests[1].contains("group_join_request_v2"))
        }
        runBlocking {
            // The title hint becomes the group name, and the joiner is stored as joined. The
            // descriptor's creator becomes owner, the cursor starts at latest_seq 7, and an
            // accepted join leaves no outbound request.
            assertEquals("Club", groups.getGroup("g1")?.name)
            assertEquals("joined", groups.participantForAddress("g1", me)?.state)
            assertEquals("owner", groups.participantForAddress("g1", "kaspa:owner")?.role)
            assertEquals(7L, local.cursor("g1")?.lastReceivedSeq)
            assertNull(local.outboundJoinRequest("g1", "req-1"))

            // Leaving rewrites the group row; its members and messages stay stored.
            groups.recordOutboundGroupSystemEvent(groups.getGroup("g1")!!, me, "m1", "{}", 1_500L)
            // leaveGroup is called after the system event at 1_500; the assertions below show the
            // message still stored.
            groups.leaveGroup("g1", me, 2_000L)
            assertEquals(true, groups.getGroup("g1")?.isArchived)
            assertEquals("left", groups.participantForAddress("g1", me)?.state)
            assertEquals("owner", groups.participantForAddress("g1", "kaspa:owner")?.role)
            assertNotNull(groups.messageByGroupMessageId("g1", "m1"))
        }
    }

    @Test
    fun approvalCodeWaitsAndARejectionClearsTheRequest() {
        // With status pending and accepted false, no visible group is returned.
        server("request", "pending", accepted = false).use { server ->
            assertNull(join(server, "Plain12345").visibleGroup)
        }
        runBlocking {
            // No group row exists yet, but the join request is kept under req-1 for a retry.
            assertNull(groups.getGroup("g1"))
            assertNotNull(local.outboundJoinRequest("g1", "req-1"))
        }
        // The retry resends the stored request; the owner's refusal ends it.
        server("request", "rejected", accepted = false).use { server ->
            assertNull(join(server, "Plain12345").visibleGroup)
        }
        // The rejected reply removed the stored request.
        runBlocking { assertNull(local.outboundJoinRequest("g1", "req-1")) }
    }
}
