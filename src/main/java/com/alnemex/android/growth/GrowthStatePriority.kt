/*
 * Lists the growth states in declared order, each with the string used on the wire.
 */
package com.alnemex.android.growth

enum class GrowthStatePriority(val wireName: String) {
    AppUnlock("appUnlock"),
    IdentityLoading("identityLoading"),
    PendingInvite("pendingInvite"),
    FirstRun("firstRun"),
    GrowthEmptyState("growthEmptyState"),
    NormalApp("normalApp"),
}
