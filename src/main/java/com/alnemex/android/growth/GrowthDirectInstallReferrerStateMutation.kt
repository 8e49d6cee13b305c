/*
 * Outcome of a state-store mutation: written, unchanged, refused, or failed.
 */
package com.alnemex.android.growth

enum class GrowthDirectInstallReferrerStateMutation {
    Applied,
    AlreadyMatching,
    Conflict,
    Unavailable,
}
