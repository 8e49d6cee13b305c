/*
 * Three parse results: a validated invite link, no invite parameter present, or a referrer
 * rejected as malformed.
 */
package com.alnemex.android.growth

public sealed interface GrowthDirectInstallReferrerParseResult {
    public data class DirectInvite(val link: GrowthDirectInviteLink) : GrowthDirectInstallReferrerParseResult
    public data object NoDirectInvite : GrowthDirectInstallReferrerParseResult
    public data object Malformed : GrowthDirectInstallReferrerParseResult
}
