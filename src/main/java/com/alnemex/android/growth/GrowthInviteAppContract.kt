package com.alnemex.android.growth

/**
 * Maps one invite flag onto every invite surface at once. It returns shared all-true or all-false
 * instances, so no surface can be on while another is off.
 */
object GrowthInviteAppContract {
    private val AllEnabled = GrowthInviteAppSurfaces(
        master = true,
        firstRun = true,
        emptyState = true,
        generalInviteShare = true,
        directInviteMenu = true,
    )
    private val AllDisabled = GrowthInviteAppSurfaces(
        master = false,
        firstRun = false,
        emptyState = false,
        generalInviteShare = false,
        directInviteMenu = false,
    )

    fun surfaces(inviteEnabled: Boolean): GrowthInviteAppSurfaces = if (inviteEnabled) AllEnabled else AllDisabled
}
