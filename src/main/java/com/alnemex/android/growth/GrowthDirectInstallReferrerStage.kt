/*
 * Maps each stage to a fixed wire string; fromWireName reverses this and returns null for unknown
 * strings.
 */
package com.alnemex.android.growth

public enum class GrowthDirectInstallReferrerStage(public val wireName: String) {
    Pending("pending"),
    Completed("completed"),
    NoInvite("no_invite");

    public companion object {
        public fun fromWireName(value: String): GrowthDirectInstallReferrerStage? = entries.firstOrNull { it.wireName == value }
    }
}
