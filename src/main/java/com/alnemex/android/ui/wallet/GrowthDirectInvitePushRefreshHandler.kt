/*
 * Reacts to push sync events by refreshing the sender's direct-invite management view, but only
 * while the management dialog is open and the refresh policy accepts the event for the current
 * wallet. The handler is a suspend callback. The refresh it calls receives the shared generation
 * counter, the scope and the snapshot state, and is tagged as triggered by a push event.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.DirectInviteManagementPushRefreshPolicy
import com.alnemex.android.growth.DirectInviteManagementRefreshTrigger
import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy
import com.alnemex.android.push.AlneMexPushSyncEvent

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope

/**
 * currentWallet is fixed at construction, so this handler keeps checking events against that value
 * even if the wallet changes later.
 */
internal class GrowthDirectInvitePushRefreshHandler(
    private val currentWallet: String?,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val growthDirectInviteManagementCopy: ContactGrowthDirectInviteManagementCopy,
    private val growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>
) : suspend (AlneMexPushSyncEvent) -> Unit {
    override suspend fun invoke(event: AlneMexPushSyncEvent) {
        // The dialog-state test comes first and && short-circuits, so while any other dialog state
        // is shown, events do nothing and the policy is never consulted.
        if (
            growthDirectInviteDialogState.value is GrowthDirectInviteDialogState.Management &&
            DirectInviteManagementPushRefreshPolicy.shouldRefresh(event, currentWallet)
        ) {
            refreshGrowthDirectInviteManagement(
                orchestrator = growthDirectInviteOrchestrator,
                generationCounter = growthDirectOperationGeneration,
                scope = scope,
                dialogState = growthDirectInviteDialogState,
                copy = growthDirectInviteManagementCopy,
                senderSnapshot = growthSenderManagementSnapshot,
                trigger = DirectInviteManagementRefreshTrigger.PushEvent
            )
        }
    }
}
