/*
 * Defers only when first run is on and the app is locked or value is not yet presented.
 */
package com.alnemex.android.growth

object GrowthSystemPromptPolicy {
    fun shouldDefer(
        firstRunEnabled: Boolean,
        appUnlocked: Boolean,
        readiness: GrowthPromptReadiness,
    ): Boolean =
        firstRunEnabled && (!appUnlocked || readiness != GrowthPromptReadiness.ValuePresented)
}
