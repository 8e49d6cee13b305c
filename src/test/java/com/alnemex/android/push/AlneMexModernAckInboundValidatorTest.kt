/*
 * Checks AlneMexModernAckInboundValidator.validate, which takes the local address, an ack payload,
 * the time our probe was sent and the current time. It returns the sender and the ack time only
 * when every check passes.
 */
package com.alnemex.android.push

import com.alnemex.android.wallet.KaspaAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlneMexModernAckInboundValidatorTest {
    private val local = KaspaAddress.fromPublicKey(ByteArray(32) { 1 })
    private val peer = KaspaAddress.fromPublicKey(ByteArray(32) { 2 })
    private val now = 1_700_000_000_000L

    /**
     * The defaults describe a valid ack: sent by the peer to the local address and stamped 1,000
     * ms before now.
     */
    private fun ack(sender: String? = peer, to: String? = local, timestamp: String? = (now - 1_000L).toString()) =
        AlneMexPushPayload(
            type = "alnemex_modern_ack_v1", txId = null, sender = sender, postId = null,
            actorDisplayName = null, body = null, previewText = null, timestamp = timestamp,
            smokeId = null, hintBlob = null, contextualPayload = null, toWallet = to,
        )

    @Test
    fun acceptsAckForRecentProbeFromPeer() {
        val result = AlneMexModernAckInboundValidator.validate(local, ack(), now - 5_000L, now)
        assertEquals(peer, result?.senderAddress)
        assertEquals(now - 1_000L, result?.acknowledgedAtMillis)
    }

    @Test
    fun rejectsStaleProbeSelfAuthoredMisaddressedAndBadTimestamps() {
        // A probe sent at now−5,000 is accepted and one at now−120,001 is refused, so the allowed
        // probe age lies between those. A probe time of 0 counts as no probe.
        assertNull(AlneMexModernAckInboundValidator.validate(local, ack(), now - 120_001L, now))
        assertNull(AlneMexModernAckInboundValidator.validate(local, ack(), 0L, now))
        // An ack stamped 10,000 ms ago predates the probe sent 5,000 ms ago, so it cannot answer
        // it.
        assertNull(AlneMexModernAckInboundValidator.validate(local, ack(timestamp = (now - 10_000L).toString()), now - 5_000L, now))
        assertNull(AlneMexModernAckInboundValidator.validate(local, ack(sender = local), now - 5_000L, now))
        assertNull(AlneMexModernAckInboundValidator.validate(local, ack(to = peer), now - 5_000L, now))
        assertNull(AlneMexModernAckInboundValidator.validate(local, ack(timestamp = "+1"), now - 5_000L, now))
        // The recipient is compared without trimming, so a leading space is enough to refuse the
        // ack.
        assertNull(AlneMexModernAckInboundValidator.validate(local, ack(to = " $local"), now - 5_000L, now))
    }
}
