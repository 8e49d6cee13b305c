/*
 * Accepts a modern ack push only if its control envelope validates and it answers a probe sent at
 * most two minutes ago. Otherwise it returns null.
 */
package com.alnemex.android.push

object AlneMexModernAckInboundValidator {
    private const val maximumProbeAgeMillis = 2 * 60 * 1_000L

    fun validate(
        localWalletAddress: String?,
        payload: AlneMexPushPayload,
        lastProbeSentAtMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): AlneMexValidatedModernAck? {
        val accepted = validateModernControlEnvelope(
            localWalletAddress = localWalletAddress,
            payload = payload,
            expectedKind = AlneMexPresenceKind.ModernAck,
            nowMillis = nowMillis
        ) ?: return null
        if (lastProbeSentAtMillis <= 0) return null
        // subtractExact throws on overflow, and that failure becomes null, which rejects the ack.
        val probeAge = runCatching {
            Math.subtractExact(nowMillis, lastProbeSentAtMillis)
        }.getOrNull() ?: return null
        return accepted.takeIf {
            // A probe at 1,000 with now at 61,000 gives an age of 60,000, inside the 120,000
            // limit. A probe stamped after now gives a negative age and is rejected.
            probeAge in 0..maximumProbeAgeMillis &&
                accepted.eventAtMillis >= lastProbeSentAtMillis
        }?.let {
            AlneMexValidatedModernAck(
                it.senderAddress,
                it.localWalletAddress,
                it.eventAtMillis,
                it.observedNowMillis
            )
        }
    }
}
