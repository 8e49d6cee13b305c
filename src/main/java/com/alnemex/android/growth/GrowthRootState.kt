/*
 * Enumerates root states, each paired with a constant wireName string.
 */
package com.alnemex.android.growth

enum class GrowthRootState(val wireName: String) {
    LoadingIdentity("loadingIdentity"),
    AppLocked("appLocked"),
    LegacyFlow("legacyFlow"),
    GrowthWelcome("growthWelcome"),
    IdentityReady("identityReady"),
    NormalApp("normalApp"),
}
