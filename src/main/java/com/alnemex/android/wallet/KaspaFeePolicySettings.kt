/*
 * Holds the Kaspa fee-policy settings and clamps them into fixed ranges. The `normalized` property
 * passes each number through its companion normalizer, which uses the default for null or
 * non-finite input and clamps to the min/max constants. It also forces both flags true. The
 * companion also holds the mempool-hint cache and fetch timings, in milliseconds.
 */
package com.alnemex.android.wallet

import kotlin.math.round

data class KaspaFeePolicySettings(
    val adaptiveFeeEnabled: Boolean = true,
    val autoFeeEscalationRetryEnabled: Boolean = true,
    val adaptiveFeeMaxMultiplier: Double = defaultAdaptiveFeeMaxMultiplier,
    val proactiveFeeBoostPercentage: Int = defaultProactiveFeeBoostPercentage,
    val proactiveFeeBoostMempoolThreshold: Int = defaultProactiveFeeBoostMempoolThreshold
) {
    /**
     * Builds a new copy on each access; both flags come out true whatever they held, so a disabled
     * flag never survives normalization.
     */
    val normalized: KaspaFeePolicySettings
        get() = copy(
            adaptiveFeeEnabled = true,
            autoFeeEscalationRetryEnabled = true,
            adaptiveFeeMaxMultiplier = normalizedAdaptiveFeeMaxMultiplier(adaptiveFeeMaxMultiplier),
            proactiveFeeBoostPercentage = normalizedProactiveFeeBoostPercentage(proactiveFeeBoostPercentage),
            proactiveFeeBoostMempoolThreshold = normalizedProactiveFeeBoostMempoolThreshold(
                proactiveFeeBoostMempoolThreshold
            )
        )

    companion object {
        const val minAdaptiveFeeMaxMultiplier = 1.0
        const val maxAdaptiveFeeMaxMultiplier = 10.0
        const val defaultAdaptiveFeeMaxMultiplier = 5.0
        const val minProactiveFeeBoostPercentage = 0
        const val maxProactiveFeeBoostPercentage = 400
        const val defaultProactiveFeeBoostPercentage = 30
        const val minProactiveFeeBoostMempoolThreshold = 0
        const val maxProactiveFeeBoostMempoolThreshold = 100_000
        const val defaultProactiveFeeBoostMempoolThreshold = 1_000
        const val mempoolHintCacheTtlMillis: Long = 30_000L
        const val mempoolHintFetchTimeoutMillis: Long = 1_500L
        const val mempoolHintManualFetchTimeoutMillis: Long = 10_000L

        // Null, NaN or infinite input becomes 5.0. Other values are rounded to the nearest 0.05
        // and then clamped to 1.0..10.0, e.g. 3.14 gives 62.8, which rounds to 63 and yields 3.15,
        // while 12.0 gives 10.0.
        fun normalizedAdaptiveFeeMaxMultiplier(value: Double?): Double {
            val finite = value?.takeIf { it.isFinite() } ?: defaultAdaptiveFeeMaxMultiplier
            val steppedToTwentieths = round(finite * 20.0) / 20.0
            return steppedToTwentieths.coerceIn(minAdaptiveFeeMaxMultiplier, maxAdaptiveFeeMaxMultiplier)
        }

        // Null becomes 30 and the result is clamped to 0..400, so -5 gives 0 and 500 gives 400.
        fun normalizedProactiveFeeBoostPercentage(value: Int?): Int {
            val finite = value ?: defaultProactiveFeeBoostPercentage
            return finite.coerceIn(minProactiveFeeBoostPercentage, maxProactiveFeeBoostPercentage)
        }

        // Null becomes 1000, clamped to 0..100000.
        fun normalizedProactiveFeeBoostMempoolThreshold(value: Int?): Int {
            val finite = value ?: defaultProactiveFeeBoostMempoolThreshold
            return finite.coerceIn(
                minProactiveFeeBoostMempoolThreshold,
                maxProactiveFeeBoostMempoolThreshold
            )
        }
    }
}
