/*
 * Exposes revoking one active sender invite as a callback that takes the SenderActive entry to
 * revoke. The handler binds the copy, orchestrator, shared operation counter, scope, dialog state,
 * sender revision state and restored active sender state. Each invoke forwards all of them,
 * together with the chosen sender, to revokeGrowthDirectInvite.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope

internal class RevokeGrowthDirectInviteHandler(
    private val growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthDirectSenderRevision: MutableState<Long>,
    private val growthRestoredActiveSender: MutableState<DirectInviteProductResult.SenderActive?>
) : (DirectInviteProductResult.SenderActive) -> Unit {
    /**
     * The sender comes from the caller on each call, and only the collaborators are fixed at
     * construction.
     */
    override fun invoke(sender: DirectInviteProductResult.SenderActive) {
        revokeGrowthDirectInvite(
            copy = growthDirectInviteCopy,
            orchestrator = growthDirectInviteOrchestrator,
            generationCounter = growthDirectOperationGeneration,
            scope = scope,
            dialogState = growthDirectInviteDialogState,
            senderRevision = growthDirectSenderRevision,
            restoredActiveSender = growthRestoredActiveSender,
            sender = sender
        )
    }
}
