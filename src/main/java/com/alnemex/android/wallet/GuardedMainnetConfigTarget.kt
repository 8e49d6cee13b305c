/*
 * Declares one platform, channel and build range that a config payload can target.
 */
package com.alnemex.android.wallet

data class GuardedMainnetConfigTarget(
    val platform: String,
    val channel: String,
    val minBuild: Long,
    val maxBuild: Long,
) {
    /**
     * Both bounds are inclusive: with minBuild 100 and maxBuild 120, builds 100 through 120 match.
     */
    internal fun matches(context: GuardedMainnetConfigContext): Boolean =
        platform == context.platform &&
            channel == context.channel &&
            minBuild <= context.buildNumber &&
            context.buildNumber <= maxBuild
}
