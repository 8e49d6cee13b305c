/*
 * Holds the audience, environment, platform, channel, build number and trust-root keys against
 * which a guarded mainnet config is checked. Instances come only from androidProduction or
 * testing. Each fixes a matching audience and environment pair: production pins the platform to
 * android and uses the built-in trust roots, while testing takes both from the caller. isSane
 * later confirms that this pair still matches, that GuardedMainnetConfigVerifier accepts the
 * channel for the platform, and that the build number is at least 1.
 */
package com.alnemex.android.wallet

class GuardedMainnetConfigContext private constructor(
    val audience: String,
    val environment: String,
    val platform: String,
    val channel: String,
    val buildNumber: Long,
    trustRoots: Map<String, ByteArray>
) {
    /**
     * Each key array is copied at construction, so later changes to the caller's arrays do not
     * reach this map.
     */
    internal val trustRoots: Map<String, ByteArray> = trustRoots.mapValues { it.value.copyOf() }

    /**
     * For example, a testing context with build number 0 fails here even when the channel is
     * valid.
     */
    internal fun isSane(): Boolean =
        environmentByAudience[audience] == environment &&
            GuardedMainnetConfigVerifier.validChannel(channel, platform) &&
            buildNumber >= 1

    companion object {
        const val productionAudience = "alnemex-wallet-v2-guarded-mainnet-production"
        const val testAudience = "alnemex-wallet-v2-guarded-mainnet-test"
        const val productionEnvironment = "production"
        const val testEnvironment = "wallet-v2-guarded-mainnet-test"

        /**
         * Reports how many keys the production trust-root map holds.
         */
        val productionTrustRootCount: Int
            get() = productionTrustRoots.size

        fun androidProduction(channel: String, buildNumber: Long): GuardedMainnetConfigContext =
            GuardedMainnetConfigContext(
                audience = productionAudience,
                environment = productionEnvironment,
                platform = "android",
                channel = channel,
                buildNumber = buildNumber,
                trustRoots = productionTrustRoots
            )

        internal fun testing(
            platform: String,
            channel: String,
            buildNumber: Long,
            trustRoots: Map<String, ByteArray>
        ): GuardedMainnetConfigContext = GuardedMainnetConfigContext(
            audience = testAudience,
            environment = testEnvironment,
            platform = platform,
            channel = channel,
            buildNumber = buildNumber,
            trustRoots = trustRoots
        )

        private val productionTrustRoots = emptyMap<String, ByteArray>()
        private val environmentByAudience = mapOf(
            productionAudience to productionEnvironment,
            testAudience to testEnvironment
        )
    }
}
