/*
 * Each revoke or refresh first changes the dialog state on the calling thread to show it is busy.
 * It then launches a coroutine in the given scope that calls the orchestrator, turns any thrown
 * error into a fallback value and writes the outcome back. The list operations run only while the
 * dialog is in its Management state and read that state again after the call. They copy a reloaded
 * snapshot both into that state and into the separate sender snapshot state, and a failed reload
 * keeps the last list shown.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.growth.DirectInviteManagementRefreshTrigger
import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.DirectInviteRevokeAllSnapshot
import com.alnemex.android.growth.DirectInviteSenderManagementItem
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The direct-invite dialog's operations. Each one takes the next value of the shared generation
 * counter; a result that arrives after a newer operation has started is dropped.
 */

/** The text the dialog shows for a product result that did not succeed. */
internal fun directInviteResultMessage(result: DirectInviteProductResult, copy: ContactGrowthDirectInviteCopy): String =
    when (result) {
        // Unavailable, which the revoke operations use when their call throws, gets the
        // receipt-retry text, as does any other result not listed here.
        DirectInviteProductResult.GatePaused -> copy.gatePaused
        DirectInviteProductResult.SecurityError -> copy.securityError
        DirectInviteProductResult.Quota -> copy.quota
        DirectInviteProductResult.RateLimited -> copy.rateLimited
        DirectInviteProductResult.RecoveryRequired -> copy.senderRecovery
        DirectInviteProductResult.Revoked, DirectInviteProductResult.TerminalRevoked -> copy.revoked
        DirectInviteProductResult.HandoffPending -> copy.handoffPending
        else -> copy.receiptRetry
    }

/**
 * Both revoke operations count either revoked kind as success; any other result is shown as a
 * message.
 */
private fun DirectInviteProductResult.isRevoked(): Boolean =
    this == DirectInviteProductResult.Revoked || this == DirectInviteProductResult.TerminalRevoked

/** Revokes the active invite shown in the dialog. */
internal fun revokeGrowthDirectInvite(
    copy: ContactGrowthDirectInviteCopy,
    orchestrator: DirectInviteProductOrchestrator,
    generationCounter: AtomicLong,
    scope: CoroutineScope,
    dialogState: MutableState<GrowthDirectInviteDialogState>,
    senderRevision: MutableState<Long>,
    restoredActiveSender: MutableState<DirectInviteProductResult.SenderActive?>,
    sender: DirectInviteProductResult.SenderActive,
) {
    // The number is taken before the state changes, so an operation still running sees the counter
    // move and drops its result.
    val generation = generationCounter.incrementAndGet()
    dialogState.value = GrowthDirectInviteDialogState.Revoking(sender)
    scope.launch {
        // A throw from the orchestrator call becomes Unavailable, which shows the receipt-retry
        // text.
        val result = runCatching { revokeGrowthDirectInvite(orchestrator, sender) }
            .getOrElse { DirectInviteProductResult.Unavailable }
        if (generationCounter.get() != generation) return@launch
        if (result.isRevoked()) {
            // A restored sender is cleared only when it is the invite just revoked; a different
            // restored sender stays.
            if (restoredActiveSender.value?.recordId == sender.recordId) restoredActiveSender.value = null
            // Each success raises the revision by one, for example from 3 to 4, a change that
            // readers of this state can key on.
            senderRevision.value = senderRevision.value + 1
            dialogState.value = GrowthDirectInviteDialogState.Revoked
        } else {
            // The error state keeps the sender, as Revoking did, so the dialog still knows which
            // invite failed.
            dialogState.value = GrowthDirectInviteDialogState.RevokeError(sender, directInviteResultMessage(result, copy))
        }
    }
}

/** Revokes one invite from the management list and shows the reloaded list. */
internal fun revokeGrowthDirectInviteItem(
    growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    growthDirectOperationGeneration: AtomicLong,
    scope: CoroutineScope,
    growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
    item: DirectInviteSenderManagementItem,
) {
    // Outside Management the call returns before taking a generation, so a running operation is
    // not made stale.
    val current = growthDirectInviteDialogState.value as? GrowthDirectInviteDialogState.Management ?: return
    val generation = growthDirectOperationGeneration.incrementAndGet()
    // Busy ids add up, so several rows can be busy at once; the previous notice is cleared.
    growthDirectInviteDialogState.value = current.copy(busyRecordIds = current.busyRecordIds + item.recordId, notice = null)
    scope.launch {
        // The call returns the result together with a reloaded list; a throw gives Unavailable and
        // no list.
        val (result, snapshot) = runCatching { revokeGrowthDirectInviteItem(growthDirectInviteOrchestrator, item) }
            .getOrElse { DirectInviteProductResult.Unavailable to null }
        // The state is read again rather than reusing current, since other operations may have
        // changed the busy ids or the list meanwhile.
        val latest = growthDirectInviteDialogState.value as? GrowthDirectInviteDialogState.Management ?: return@launch
        // A stale result is dropped, but its row still leaves the busy set so it does not stay
        // busy.
        if (growthDirectOperationGeneration.get() != generation) {
            growthDirectInviteDialogState.value = latest.copy(busyRecordIds = latest.busyRecordIds - item.recordId)
            return@launch
        }
        snapshot?.let { growthSenderManagementSnapshot.value = it }
        // Example: a RateLimited result with no list keeps the old list, frees the row and sets
        // the rate-limited notice; a revoked result clears the notice.
        growthDirectInviteDialogState.value = latest.copy(
            snapshot = snapshot ?: latest.snapshot,
            busyRecordIds = latest.busyRecordIds - item.recordId,
            notice = if (result.isRevoked()) null else directInviteResultMessage(result, growthDirectInviteCopy),
        )
    }
}

/** Revokes every invite of the list as it stood when the user confirmed. */
internal fun revokeAllGrowthDirectInvites(
    copy: ContactGrowthDirectInviteManagementCopy,
    orchestrator: DirectInviteProductOrchestrator,
    generationCounter: AtomicLong,
    scope: CoroutineScope,
    dialogState: MutableState<GrowthDirectInviteDialogState>,
    senderSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
) {
    val current = dialogState.value as? GrowthDirectInviteDialogState.Management ?: return
    val generation = generationCounter.incrementAndGet()
    // The record ids are fixed here, at confirmation, and they replace any busy set left by
    // earlier row revokes.
    val revokeAll = DirectInviteRevokeAllSnapshot.capture(current.snapshot)
    dialogState.value = current.copy(
        confirmRevokeAll = false,
        busyRecordIds = revokeAll.recordIds.toSet(),
        notice = copy.revokeAllProgress,
    )
    scope.launch {
        // Only the reloaded list, the pair's second element, is used; a throw also gives null.
        val restored = runCatching { revokeAllGrowthDirectInvites(orchestrator, revokeAll).second }.getOrNull()
        if (generationCounter.get() != generation) return@launch
        val latest = dialogState.value as? GrowthDirectInviteDialogState.Management ?: return@launch
        restored?.let { senderSnapshot.value = it }
        // All busy ids are cleared, and the notice depends only on whether a reloaded list came
        // back.
        dialogState.value = latest.copy(
            snapshot = restored ?: latest.snapshot,
            busyRecordIds = emptySet(),
            notice = if (restored == null) copy.refreshFailed else null,
        )
    }
}

/** Reloads the management list with the invites' remote state. */
internal fun refreshGrowthDirectInviteManagement(
    orchestrator: DirectInviteProductOrchestrator,
    generationCounter: AtomicLong,
    scope: CoroutineScope,
    dialogState: MutableState<GrowthDirectInviteDialogState>,
    copy: ContactGrowthDirectInviteManagementCopy,
    senderSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
    trigger: DirectInviteManagementRefreshTrigger,
) {
    val current = dialogState.value as? GrowthDirectInviteDialogState.Management ?: return
    val generation = generationCounter.incrementAndGet()
    // The refreshing flag is set and the notice cleared before the call; only a current result
    // resets the flag below.
    dialogState.value = current.copy(refreshing = true, notice = null)
    scope.launch {
        // The trigger goes to the orchestrator unchanged; a throw gives null, which shows
        // refreshFailed over the old list.
        val refreshed = runCatching { orchestrator.refreshSenderManagement(trigger) }.getOrNull()
        if (generationCounter.get() != generation) return@launch
        val latest = dialogState.value as? GrowthDirectInviteDialogState.Management ?: return@launch
        refreshed?.let { senderSnapshot.value = it }
        dialogState.value = latest.copy(
            snapshot = refreshed ?: latest.snapshot,
            refreshing = false,
            notice = if (refreshed == null) copy.refreshFailed else null,
        )
    }
}
