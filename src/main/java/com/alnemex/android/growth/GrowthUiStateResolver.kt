/*
 * Maps flag and state inputs to UI outcomes through ordered when branches, where the first match
 * wins. root picks the top destination, chatZero picks the chat-list placeholder, and
 * visibleActions lists the empty-state buttons. Because branch order sets precedence, moving a
 * branch changes which state wins.
 */
package com.alnemex.android.growth

object GrowthUiStateResolver {
    fun root(input: GrowthRootInput): GrowthRootDestination = when {
        input.appLocked -> GrowthRootDestination.AppUnlock
        // With every growth feature off and no pending invite, identity state is never examined.
        !input.firstRunEnabled && !input.growthEmptyEnabled && !input.pendingInvite -> GrowthRootDestination.NormalApp
        input.identityLoad == GrowthIdentityLoadState.Loading -> GrowthRootDestination.IdentityLoading
        input.identityLoad == GrowthIdentityLoadState.Failed -> GrowthRootDestination.NormalApp
        // Resumes a first run already in progress. An Absent identity past Welcome, or a Present
        // identity in one of the three identity steps, goes to FirstRun. For example, Present at
        // Welcome falls through.
        input.firstRunEnabled && when (input.identityLoad) {
            GrowthIdentityLoadState.Absent -> input.firstRunStep != GrowthFirstRunStep.Welcome
            GrowthIdentityLoadState.Present -> input.firstRunStep in setOf(
                GrowthFirstRunStep.IdentitySetup,
                GrowthFirstRunStep.BackupOrRestore,
                GrowthFirstRunStep.IdentityReady,
            )
            GrowthIdentityLoadState.Loading, GrowthIdentityLoadState.Failed -> false
        } -> GrowthRootDestination.FirstRun
        input.pendingInvite -> GrowthRootDestination.PendingInvite
        // An Absent identity at Welcome reaches this branch only after the pending-invite check,
        // so an invite wins over a first run not yet started.
        input.firstRunEnabled && input.identityLoad == GrowthIdentityLoadState.Absent -> GrowthRootDestination.FirstRun
        input.growthEmptyEnabled && input.growthEmptyEligible -> GrowthRootDestination.GrowthEmptyState
        else -> GrowthRootDestination.NormalApp
    }

    fun chatZero(input: GrowthChatZeroInput): GrowthChatZeroState = when {
        // A disabled feature or an unready inventory hides the placeholder even while searching.
        !input.growthEmptyEnabled || !input.inventoryReady -> GrowthChatZeroState.Hidden
        input.isSearching -> if (input.hasSearchResults) {
            GrowthChatZeroState.NormalChatList
        } else {
            GrowthChatZeroState.SearchEmpty
        }
        input.pendingInvite -> GrowthChatZeroState.PendingInvite
        // Shows GrowthEmpty only when there are no contacts, no direct chats and no group chats.
        !input.hasContacts && !input.hasDirectChats && !input.hasGroupChats -> GrowthChatZeroState.GrowthEmpty
        else -> GrowthChatZeroState.NormalChatList
    }

    fun visibleActions(input: GrowthEmptyActionInput): List<GrowthEmptyAction> {
        if (!input.growthEmptyVisible || !input.masterEnabled) return emptyList()
        return buildList {
            if (input.directCreateEnabled) add(GrowthEmptyAction.InviteFriend)
            if (input.publicContactEnabled) add(GrowthEmptyAction.SharePublicContact)
            if (input.generalShareEnabled) add(GrowthEmptyAction.RecommendAlneMex)
            // Once the list is shown, OpenLinkOrQr and Privacy are always included, after any
            // enabled share actions.
            add(GrowthEmptyAction.OpenLinkOrQr)
            add(GrowthEmptyAction.Privacy)
        }
    }
}
