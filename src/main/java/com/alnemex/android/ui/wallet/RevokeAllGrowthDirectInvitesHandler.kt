/*
 * Exposes revoke-all of the sender's direct invites as a no-argument callback. Invoking it
 * forwards the bound management copy, orchestrator, shared operation counter, scope, dialog state
 * and sender snapshot to revokeAllGrowthDirectInvites, which holds the actual logic.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope

/**
 * The handler keeps no state of its own beyond these references, so each invoke starts a fresh
 * revoke-all with the same collaborators.
 */
internal class RevokeAllGrowthDirectInvitesHandler(
    private val growthDirectInviteManagementCopy: ContactGrowthDirectInviteManagementCopy,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>
) : () -> Unit {
    override fun invoke() {
        revokeAllGrowthDirectInvites(
            copy = growthDirectInviteManagementCopy,
            orchestrator = growthDirectInviteOrchestrator,
            generationCounter = growthDirectOperationGeneration,
            scope = scope,
            dialogState = growthDirectInviteDialogState,
            senderSnapshot = growthSenderManagementSnapshot
        )
    }
}
