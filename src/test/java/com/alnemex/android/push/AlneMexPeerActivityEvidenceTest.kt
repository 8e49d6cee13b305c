/*
 * Feeds latestVisibleInboundMessageEvidence a mix of stored normal and fast messages and checks
 * which timestamps it keeps. It keeps the newest inbound message of each kind that a user would
 * see, or null when none qualify.
 */
package com.alnemex.android.push

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlneMexPeerActivityEvidenceTest {
    private fun message(direction: String, type: String, at: Long) = MessageEntity(
        conversationId = "c", senderAddress = "kaspa:peer", payload = "hello", payloadType = type,
        direction = direction, txId = null, createdAtMillis = at,
    )

    private fun fast(kind: String, at: Long) = FastMessageEntity(
        fastMessageId = "f$at", conversationId = "c", senderAddress = "kaspa:peer", receiverAddress = "kaspa:me",
        direction = "inbound", payloadKind = kind, deliveryKind = "inline", encryptedEnvelope = "{}",
        localPreviewText = null, envelopeRef = null, routeAlias = null, status = "received",
        createdAtMillis = at, expiresAtMillis = null, receivedAtMillis = at, readAtMillis = null,
    )

    @Test
    fun onlyVisibleInboundMessagesCountAsPeerActivity() {
        // Of the normal messages only the one at 100 counts: 900 is outbound, 800 has an
        // alnemex/push- type and 0 has no time. Of the fast ones, 700 is internal, so 300 is kept.
        val evidence = latestVisibleInboundMessageEvidence(
            normalMessages = listOf(
                message("inbound", "kasia/contextual-v1", 100),
                message("outbound", "kasia/contextual-v1", 900),
                message("inbound", "alnemex/push-receipt", 800),
                // A missing time never counts.
                message("inbound", "kasia/contextual-v1", 0),
            ),
            fastMessages = listOf(fast("text", 300), fast("internal", 700)),
        )
        assertEquals(100L, evidence.latestNormalMessageAtMillis)
        assertEquals(300L, evidence.latestFastMessageAtMillis)
        // With only internal fast messages and no normal ones, the fast time is null.
        assertNull(latestVisibleInboundMessageEvidence(emptyList(), listOf(fast("internal", 5))).latestFastMessageAtMillis)
    }
}
