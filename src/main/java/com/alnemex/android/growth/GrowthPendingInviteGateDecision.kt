/*
 * Pairs whether an invite may be stored with whether its surface is shown.
 */
package com.alnemex.android.growth

data class GrowthPendingInviteGateDecision(
    val allowStore: Boolean,
    val showSurface: Boolean,
)
