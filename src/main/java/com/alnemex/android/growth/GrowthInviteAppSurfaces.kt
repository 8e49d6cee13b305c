/*
 * Holds flags for each invite entry point, from the master switch to the direct invite menu.
 */
package com.alnemex.android.growth

data class GrowthInviteAppSurfaces(
    val master: Boolean,
    val firstRun: Boolean,
    val emptyState: Boolean,
    val generalInviteShare: Boolean,
    val directInviteMenu: Boolean,
)
