/*
 * Lists the two triggers, AppOpen and Foreground, for install referrer handling.
 */
package com.alnemex.android.growth

enum class GrowthDirectInstallReferrerTrigger {
    AppOpen,
    Foreground,
}
