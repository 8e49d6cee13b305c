/*
 * Opens the direct-invite dialog without any coroutine or network work. A zero-argument function
 * object passes its fields to beginGrowthDirectInviteCreation. That function needs a loaded
 * wallet, bumps the shared generation counter, resolves a display name and checks the create gate.
 * It then picks the management list or the sender disclosure from the cached management snapshot.
 * Because it shares the counter and dialog state with createGrowthDirectInvite, opening the dialog
 * while a create is still running causes that create's result to be discarded.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.ContactGrowthGate
import com.alnemex.android.profile.AlneMexProfileStore

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.atomic.AtomicLong

/**
 * Each invoke reads the shared states afresh; the instance keeps nothing between calls.
 */
internal class GrowthDirectInviteCreationAction(
    private val growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    private val growthDirectInviteManagementCopy: ContactGrowthDirectInviteManagementCopy,
    private val context: Context,
    private val growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    private val growthDirectOperationGeneration: AtomicLong,
    private val effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    private val growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    private val growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
    private val wallet: MutableState<WalletSummary?>,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>
) : () -> Unit {
    override fun invoke() {
            beginGrowthDirectInviteCreation(
                growthDirectInviteCopy = growthDirectInviteCopy,
                growthDirectInviteManagementCopy = growthDirectInviteManagementCopy,
                context = context,
                growthAvatarProjection = growthAvatarProjection,
                growthDirectOperationGeneration = growthDirectOperationGeneration,
                effectiveGrowthGateProvider = effectiveGrowthGateProvider,
                growthDirectInviteUpdateRequiredVisible = growthDirectInviteUpdateRequiredVisible,
                growthSenderManagementSnapshot = growthSenderManagementSnapshot,
                wallet = wallet,
                growthDirectInviteDialogState = growthDirectInviteDialogState
            )
    }
}

/**
 * Opens the direct-invite dialog: the management list when invites exist, else the sender
 * disclosure under the local display name. Any operation still in flight is superseded.
 */
internal fun beginGrowthDirectInviteCreation(
    growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    growthDirectInviteManagementCopy: ContactGrowthDirectInviteManagementCopy,
    context: Context,
    growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    growthDirectOperationGeneration: AtomicLong,
    effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
    wallet: MutableState<WalletSummary?>,
    growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
) {
    // Without a wallet, the counter is not bumped, so an in-flight operation stays current.
    val currentWallet = wallet.value ?: return
    // The bump comes before the gate checks, so even an update-required or paused outcome
    // invalidates older in-flight results.
    growthDirectOperationGeneration.incrementAndGet()
    // The projection's name wins when it has non-whitespace text; an empty or all-space name falls
    // back to the locally stored profile for the wallet address.
    val displayName = growthAvatarProjection.localDisplayName
        .ifBlank { AlneMexProfileStore(context).loadLocal(currentWallet.address).displayName }
    val gate = growthDirectInviteGate(effectiveGrowthGateProvider, ContactGrowthGate.GrowthDirectInviteCreate)
    if (gate.updateRequired) {
        growthDirectInviteUpdateRequiredVisible.value = true
        return
    }
    if (!gate.enabled) {
        // The emoji is empty because no emoji has been chosen at this point.
        growthDirectInviteDialogState.value =
            GrowthDirectInviteDialogState.SenderError(displayName, "", growthDirectInviteCopy.gatePaused)
        return
    }
    // Runs only once the gate passes, before either dialog state is shown.
    growthAvatarProjection.updateLocalDirectInviteAvatar(displayName)
    val snapshot = growthSenderManagementSnapshot.value
    // A null snapshot or one with no items opens the disclosure; one or more items opens the
    // management list.
    growthDirectInviteDialogState.value = if (snapshot != null && snapshot.items.isNotEmpty()) {
        GrowthDirectInviteDialogState.Management(snapshot)
    } else {
        GrowthDirectInviteDialogState.SenderDisclosure(displayName)
    }
}
