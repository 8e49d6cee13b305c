/*
 * Matches a context on exact platform and channel, with the build number inside the inclusive
 * range minBuild..maxBuild.
 */
package com.alnemex.android.growth

data class GrowthRuntimeTarget(
    val platform: String,
    val channel: String,
    val minBuild: Long,
    val maxBuild: Long,
) {
    fun matches(context: GrowthRuntimeEvaluationContext): Boolean {
        return platform == context.platform &&
            channel == context.channel &&
            context.buildNumber in minBuild..maxBuild
    }
}
