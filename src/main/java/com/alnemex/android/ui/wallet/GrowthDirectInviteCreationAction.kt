package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.atomic.AtomicLong

/**
 * Adapts beginGrowthDirectInviteCreation to a no-argument () -> Unit so it can be handed straight
 * to a click handler. It holds the MutableState holders and the AtomicLong themselves, not
 * snapshots of their values. Anything the call writes to them is therefore seen by every other
 * holder of the same objects.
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
            // Named arguments keep the same-typed MutableState parameters from being swapped
            // silently.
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
