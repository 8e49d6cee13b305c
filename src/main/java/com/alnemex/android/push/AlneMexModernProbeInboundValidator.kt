/*
 * Accepts an inbound modern probe push only when the shared control-envelope check for that kind
 * passes and the probe's event time is recent, returning a validated probe or null otherwise.
 */
package com.alnemex.android.push

object AlneMexModernProbeInboundValidator {
    fun validate(
        localWalletAddress: String?,
        payload: AlneMexPushPayload,
        nowMillis: Long = System.currentTimeMillis(),
    ): AlneMexValidatedModernProbe? {
        val envelope = validateModernControlEnvelope(
            localWalletAddress = localWalletAddress,
            payload = payload,
            expectedKind = AlneMexPresenceKind.ModernProbe,
            nowMillis = nowMillis,
        ) ?: return null
        // Overflow in the subtraction becomes null rather than an exception, so extreme timestamps
        // reject the probe.
        val age = runCatching { Math.subtractExact(nowMillis, envelope.eventAtMillis) }.getOrNull() ?: return null
        // Tolerates up to five minutes of sender clock skew into the future.
        if (age !in -5L * 60L * 1000L..maximumProbeAgeMillis) return null
        return AlneMexValidatedModernProbe(
            senderAddress = envelope.senderAddress,
            localWalletAddress = envelope.localWalletAddress,
            probedAtMillis = envelope.eventAtMillis,
            observedNowMillis = envelope.observedNowMillis,
        )
    }

    /**
     * A probe aged 120001 ms is rejected; one aged exactly 120000 ms passes.
     */
    private const val maximumProbeAgeMillis: Long = 2L * 60L * 1000L
}
