/*
 * Computes the fee multiplier for a transaction and keeps no state, since settings and mempool
 * size are passed in on each call. decision() starts from a 1.10 base and raises it with a mempool
 * congestion tier, a retry floor, a proactive boost from settings and a boost after a recent
 * response. It then caps the result at the configured maximum and records each step that raised it
 * as a "+"-joined reason. nextEscalatedMultiplier climbs the same floor ladder for retries.
 */
package com.alnemex.android.wallet

object KaspaFeeEscalationPolicy {
    internal const val baseSafetyMultiplier = 1.10
    internal const val maxAutoRetryAttempts = 4
    internal const val recentResponseFeeBoostWindowMillis = 10 * 60 * 1_000L
    /**
     * Floors for retry attempts 1 to 4. Any later attempt reuses the last floor, 5.0.
     */
    private val lowFeeRetryFloors = doubleArrayOf(1.35, 2.0, 3.0, 5.0)

    fun decision(
        settings: KaspaFeePolicySettings,
        mempoolSize: Long?,
        retryAttempt: Int,
        forceEscalation: Boolean,
        deferAdaptiveToRetry: Boolean = true,
        recentResponseAtMillis: Long? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): KaspaFeePolicyDecision {
        val effectiveSettings = settings.normalized
        // The cap is never below the base, so a configured maximum of 1.0 still gives 1.10.
        val maxFeeMultiplier = maxOf(baseSafetyMultiplier, effectiveSettings.adaptiveFeeMaxMultiplier)
        val normalizedRetryAttempt = retryAttempt.coerceAtLeast(0)
        val proactiveFeeMultiplier = proactiveFeeBoostMultiplier(effectiveSettings, mempoolSize)
        val recentResponseFeeMultiplier = recentResponseFeeBoostMultiplier(
            recentResponseAtMillis = recentResponseAtMillis,
            nowMillis = nowMillis,
            maxFeeMultiplier = effectiveSettings.adaptiveFeeMaxMultiplier
        )
        // On a first, unforced attempt where the proactive boost applies, the congestion tier is
        // skipped and only the proactive boost can raise the fee. A negative retryAttempt does not
        // count as a first attempt here.
        val adaptiveFeeDeferred = deferAdaptiveToRetry &&
            proactiveFeeMultiplier != null &&
            retryAttempt == 0 &&
            !forceEscalation
        val reasons = mutableListOf<String>()
        var feeMultiplier = baseSafetyMultiplier

        if (effectiveSettings.adaptiveFeeEnabled && !adaptiveFeeDeferred) {
            val congestionMultiplier = congestionMultiplier(mempoolSize)
            if (congestionMultiplier > 1.0) reasons += "congestion"
            feeMultiplier = maxOf(feeMultiplier, congestionMultiplier)
        }

        // A forced escalation with retryAttempt 0 uses the attempt-1 floor of 1.35 and adds the
        // reason "retry1".
        if (forceEscalation) {
            val retryFloor = lowFeeRetryFloor(normalizedRetryAttempt)
            feeMultiplier = maxOf(feeMultiplier, retryFloor)
            reasons += "retry${maxOf(1, normalizedRetryAttempt)}"
        }
        // Each boost replaces the multiplier only when it is higher, and only then adds its
        // reason.
        if (proactiveFeeMultiplier != null && proactiveFeeMultiplier > feeMultiplier) {
            reasons += "proactive_mempool_boost"
            feeMultiplier = proactiveFeeMultiplier
        }
        if (recentResponseFeeMultiplier != null && recentResponseFeeMultiplier > feeMultiplier) {
            reasons += "recent_response"
            feeMultiplier = recentResponseFeeMultiplier
        }

        // Example: a mempool of 60000 gives 2.0. With a maximum of 1.5 the result is 1.5 and the
        // reason is "congestion+capped".
        if (feeMultiplier > maxFeeMultiplier) {
            reasons += "capped"
            feeMultiplier = maxFeeMultiplier
        }

        return KaspaFeePolicyDecision(
            feeMultiplier = maxOf(baseSafetyMultiplier, feeMultiplier),
            retryAttempt = normalizedRetryAttempt,
            reason = reasons.ifEmpty { listOf("base") }.joinToString("+")
        )
    }

    fun congestionMultiplier(mempoolSize: Long?): Double {
        val size = mempoolSize ?: return 1.0

        // A negative size matches no range and falls to else, giving 2.5.
        return when (size) {
            in 0L until 1000L -> 1.0
            in 1000L until 5000L -> 1.10
            in 5000L until 15000L -> 1.25
            in 15000L until 50000L -> 1.5
            in 50000L until 100000L -> 2.0
            else -> 2.5
        }
    }

    fun nextEscalatedMultiplier(
        currentMultiplier: Double,
        retryAttempt: Int,
        maxFeeMultiplier: Double
    ): Double {
        val safeMax = maxOf(baseSafetyMultiplier, maxFeeMultiplier)
        // A non-finite current value, or one below 1.10, becomes 1.10.
        val current = currentMultiplier.takeIf { it.isFinite() }?.coerceAtLeast(baseSafetyMultiplier) ?: baseSafetyMultiplier
        val retryFloor = lowFeeRetryFloor(retryAttempt)
        // Picks the first rung strictly above current; the tiny margin stops a rung equal to
        // current from being picked again. Past the top rung the result stays at 5.0.
        val nextLadderStep = lowFeeRetryFloors.firstOrNull { it > current + 0.0000001 }
            ?: lowFeeRetryFloors.lastOrNull()
            ?: current
        // Example: current 1.35 at attempt 1 gives floor 1.35 and next rung 2.0, so the result is
        // 2.0 before the cap.
        val retryMultiplier = maxOf(current, retryFloor, nextLadderStep)
        return minOf(safeMax, retryMultiplier)
    }

    fun recentResponseFeeBoostMultiplier(
        recentResponseAtMillis: Long?,
        nowMillis: Long,
        maxFeeMultiplier: Double
    ): Double? {
        if (recentResponseAtMillis == null) return null
        val ageMillis = nowMillis - recentResponseAtMillis
        // A timestamp older than ten minutes, or one in the future, gives no boost.
        if (ageMillis !in 0..recentResponseFeeBoostWindowMillis) return null
        // Starting from 1.10, this yields 1.35 unless the maximum is lower.
        return nextEscalatedMultiplier(
            currentMultiplier = baseSafetyMultiplier,
            retryAttempt = 1,
            maxFeeMultiplier = maxFeeMultiplier
        )
    }

    private fun lowFeeRetryFloor(retryAttempt: Int): Double {
        val normalizedAttempt = retryAttempt.coerceAtLeast(1)
        // An attempt of 0 or below maps to the first floor. An attempt of 7 clamps to index 3,
        // giving 5.0.
        return lowFeeRetryFloors[minOf(normalizedAttempt, lowFeeRetryFloors.size) - 1]
    }

    private fun proactiveFeeBoostMultiplier(
        settings: KaspaFeePolicySettings,
        mempoolSize: Long?
    ): Double? {
        val size = mempoolSize ?: return null
        if (size < settings.proactiveFeeBoostMempoolThreshold) return null
        val boostPercent = settings.proactiveFeeBoostPercentage
        if (boostPercent <= 0) return null
        // A percentage of 25 gives 1.25.
        return 1.0 + boostPercent / 100.0
    }
}
