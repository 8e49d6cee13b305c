/*
 * Holds the audience, environment, platform, channel, build number and rollout bucket that
 * growth-runtime artifacts are evaluated against. The constructor is private, so instances come
 * only from the companion factories. androidProduction and androidWalletV2Development fix the
 * audience, environment and platform, while testing takes every field as given. No factory checks
 * its input; the checking is done by isSane, which compares the fields against the companion's
 * lookup tables.
 */
package com.alnemex.android.growth

/**
 * Evaluation context for growth-runtime artifacts.
 *
 * Each audience is tied to exactly one environment, and each platform to its own set of channels.
 */
class GrowthRuntimeEvaluationContext private constructor(
    val audience: String,
    val environment: String,
    val platform: String,
    val channel: String,
    val buildNumber: Long,
    val localRolloutBucketBasisPoints: Int
) {
    /**
     * This is recomputed on each read. It passes only if the audience maps to exactly this
     * environment, the channel is in this platform's set, the build number is positive and the
     * bucket is in 0..9999. For example, android with "testflight" fails because that channel is
     * listed only for ios. An unknown platform gets an empty channel set.
     */
    val isSane: Boolean
        get() = environmentByAudience[audience] == environment &&
            platform in allowedPlatforms &&
            channel in allowedChannelsByPlatform[platform].orEmpty() &&
            buildNumber >= 1L &&
            localRolloutBucketBasisPoints in 0 until rolloutBasisPointsMaximum

    companion object {
        const val productionAudience = "alnemex-contact-growth-production"
        const val productionEnvironment = "production"
        const val growthTestAudience = "alnemex-contact-growth-test"
        const val growthTestEnvironment = "growth-test"
        const val walletV2DevelopmentAudience = "alnemex-wallet-v2-development"
        const val walletV2DevelopmentEnvironment = "wallet-v2-development"
        /**
         * This is an exclusive bound, so a valid bucket runs from 0 to 9999 basis points.
         */
        const val rolloutBasisPointsMaximum = 10_000

        val allowedPlatforms = setOf("ios", "android")

        internal val allowedChannelsByPlatform = mapOf(
            "android" to setOf("debug", "device-lab", "play"),
            "ios" to setOf("development", "testflight", "app-store")
        )

        internal val environmentByAudience = mapOf(
            productionAudience to productionEnvironment,
            growthTestAudience to growthTestEnvironment,
            walletV2DevelopmentAudience to walletV2DevelopmentEnvironment
        )

        fun androidProduction(
            channel: String,
            buildNumber: Long,
            localRolloutBucketBasisPoints: Int
        ): GrowthRuntimeEvaluationContext = GrowthRuntimeEvaluationContext(
            audience = productionAudience,
            environment = productionEnvironment,
            platform = "android",
            channel = channel,
            buildNumber = buildNumber,
            localRolloutBucketBasisPoints = localRolloutBucketBasisPoints
        )

        internal fun androidWalletV2Development(
            channel: String,
            buildNumber: Long,
            localRolloutBucketBasisPoints: Int
        ): GrowthRuntimeEvaluationContext = GrowthRuntimeEvaluationContext(
            audience = walletV2DevelopmentAudience,
            environment = walletV2DevelopmentEnvironment,
            platform = "android",
            channel = channel,
            buildNumber = buildNumber,
            localRolloutBucketBasisPoints = localRolloutBucketBasisPoints
        )

        /**
         * Every field is caller-supplied here, so this can build contexts that isSane rejects.
         */
        internal fun testing(
            audience: String,
            environment: String,
            platform: String,
            channel: String,
            buildNumber: Long,
            localRolloutBucketBasisPoints: Int
        ): GrowthRuntimeEvaluationContext = GrowthRuntimeEvaluationContext(
            audience = audience,
            environment = environment,
            platform = platform,
            channel = channel,
            buildNumber = buildNumber,
            localRolloutBucketBasisPoints = localRolloutBucketBasisPoints
        )
    }
}
