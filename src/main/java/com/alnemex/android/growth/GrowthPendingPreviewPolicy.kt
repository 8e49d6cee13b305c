/*
 * Turns preview inputs into a display state, maps each state to the buttons it shows, and says
 * when the stored pending invite should be cleared. state() checks its gates in order, so a
 * disabled claim gate, a missing invite, a locked app or an unsettled identity hides the preview
 * before the resolution is read.
 */
package com.alnemex.android.growth

object GrowthPendingPreviewPolicy {
    fun state(input: GrowthPendingPreviewInput): GrowthPendingPreviewState = when {
        !input.claimGateEnabled || !input.pendingStored -> GrowthPendingPreviewState.Hidden
        input.appLocked -> GrowthPendingPreviewState.Hidden
        input.identityLoad == GrowthIdentityLoadState.Loading -> GrowthPendingPreviewState.Hidden
        // With no identity yet the preview offers setup whatever the resolution says, so even a
        // Ready resolution shows SetupRequired.
        input.identityLoad == GrowthIdentityLoadState.Absent -> GrowthPendingPreviewState.SetupRequired
        input.identityLoad == GrowthIdentityLoadState.Failed -> GrowthPendingPreviewState.Hidden
        // Only with a present identity does the resolution's own state show; a TerminalFailure
        // resolution yields TerminalFailure, which has no actions.
        input.identityLoad == GrowthIdentityLoadState.Present -> input.resolution.state
        else -> GrowthPendingPreviewState.Hidden
    }

    /**
     * Decline is in every non-empty list, and always last.
     */
    fun visibleActions(state: GrowthPendingPreviewState): List<GrowthPendingPreviewAction> = when (state) {
        GrowthPendingPreviewState.Hidden,
        GrowthPendingPreviewState.Resolving,
        GrowthPendingPreviewState.TerminalFailure,
        -> emptyList()

        GrowthPendingPreviewState.Unresolved -> listOf(GrowthPendingPreviewAction.Decline)
        GrowthPendingPreviewState.SetupRequired -> listOf(
            GrowthPendingPreviewAction.SetupIdentity,
            GrowthPendingPreviewAction.Decline,
        )

        GrowthPendingPreviewState.Ready -> listOf(
            GrowthPendingPreviewAction.Connect,
            GrowthPendingPreviewAction.Decline,
        )

        GrowthPendingPreviewState.TransientFailure -> listOf(
            GrowthPendingPreviewAction.Retry,
            GrowthPendingPreviewAction.Decline,
        )
    }

    /**
     * Only Decline clears the invite; Connect, Retry, Later and SetupIdentity keep it.
     */
    fun clearsForAction(action: GrowthPendingPreviewAction): Boolean =
        action == GrowthPendingPreviewAction.Decline

    fun clearsForResolution(resolution: GrowthPendingPreviewResolution): Boolean =
        resolution.state == GrowthPendingPreviewState.TerminalFailure

    fun clearsForClaimSuccess(): Boolean = true
}
