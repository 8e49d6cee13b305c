/*
 * A closed set of singleton outcomes for direct install referrer handling, so callers can match
 * them exhaustively in a when expression.
 */
package com.alnemex.android.growth

public sealed interface GrowthDirectInstallReferrerOutcome {
    public data object GateOff : GrowthDirectInstallReferrerOutcome
    public data object Unavailable : GrowthDirectInstallReferrerOutcome
    public data object HandledWithoutInvite : GrowthDirectInstallReferrerOutcome
    public data object AlreadyHandled : GrowthDirectInstallReferrerOutcome
    public data object PendingStored : GrowthDirectInstallReferrerOutcome
    public data object Deferred : GrowthDirectInstallReferrerOutcome
}
