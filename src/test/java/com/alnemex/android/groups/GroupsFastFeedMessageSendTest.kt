/*
 * Tests GroupsFastFeedMessageSendUseCase with AES-GCM body encryption and a loopback feed server.
 * A successful append posts a body that doesn't contain the plaintext and returns the server's
 * sequence number and push target count. A 409 reply, with no outbox configured, reaches the
 * caller as GroupsFastFeedApiException carrying the status code.
 */
package com.alnemex.android.groups

import com.alnemex.android.LocalJsonServer
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class GroupsFastFeedMessageSendTest {
    /**
     * The key's group, epoch and membership version match the values passed to sendMessage, and
     * the resolver returns this key for every lookup.
     */
    private val epochKey = AlneMexGroupsV2EpochKey(
        groupId = "g1",
        epochId = "e1",
        membershipVersion = 3,
        keyBase64Url = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { 7 }),
    )

    /**
     * The use case is built without an outbox, so a refused append is thrown instead of queued.
     */
    private fun useCase(server: LocalJsonServer) = GroupsFastFeedMessageSendUseCase(
        client = GroupsFastFeedClient(baseUrl = server.baseUrl, sharedToken = "", retryDelaysMillis = listOf(0L)),
        cryptoProvider = AlneMexGroupsV2AesGcmBodyCryptoProvider(keyResolver = { epochKey }),
        enabled = true,
    )

    /**
     * clientLastKnownSeq 4 must reach the request body as client_last_known_seq.
     */
    private suspend fun send(server: LocalJsonServer) = useCase(server).sendMessage(
        groupId = "g1", text = "hello group", epochId = "e1", membershipVersion = 3,
        senderWallet = "kaspa:sender", senderDeviceId = "d1", publicKeyHint = "pk",
        clientLastKnownSeq = 4L, signer = { "sig" },
    )

    @Test
    fun messageIsAppendedEncryptedAndTheServerSeqComesBack() = runBlocking {
        LocalJsonServer { _, _ ->
            200 to """{"group_id":"g1","event_id":"ev","server_seq":5,"latest_seq":5,"push_target_count":2}"""
        }.use { server ->
            val result = send(server)
            // server_seq 5 and push_target_count 2 from the reply are mapped onto appendResult.
            assertEquals(5L, result.appendResult.serverSeq)
            assertEquals(2, result.appendResult.pushTargetCount)
            val request = server.requests.single()
            assertTrue(request.startsWith("POST /v1/groups/feed/append"))
            assertTrue(request.contains("\"client_last_known_seq\":4"))
            // Only encrypted text may leave the device; the plaintext must not appear in the
            // request.
            assertFalse("the plaintext left the device", request.contains("hello group"))
        }
    }

    @Test
    fun refusedAppendWithoutOutboxReachesTheCaller() = runBlocking {
        // Every append is answered with 409 and a seq_conflict code.
        LocalJsonServer { _, _ -> 409 to """{"code":"seq_conflict","error":"stale"}""" }.use { server ->
            try {
                send(server)
                fail("a refused append was reported as sent")
            } catch (expected: GroupsFastFeedApiException) {
                // The exception carries the HTTP status, 409, from the reply.
                assertEquals(409, expected.statusCode)
            }
        }
    }
}
