package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot
import com.alnemex.android.growth.GrowthDirectInviteProfileService
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts createGrowthDirectInvite to a (String, String) -> Unit callback. All state holders and
 * services are fixed at construction. Only the name and emoji vary per call.
 */
internal class CreateGrowthDirectInviteAction(
    private val growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    private val growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    private val wallet: MutableState<WalletSummary?>,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    private val context: Context,
    private val growthProfileService: GrowthDirectInviteProfileService,
    private val growthSenderManagementSnapshot: MutableState<DirectInviteSenderManagementSnapshot?>,
    private val growthDirectSenderRevision: MutableState<Long>,
    private val growthRestoredActiveSender: MutableState<DirectInviteProductResult.SenderActive?>
) : (String, String) -> Unit {
    /**
     * Both parameters are String, so a call site that swaps display name and avatar emoji still
     * compiles. The order here is displayName first, then avatarEmoji.
     */
    override fun invoke(displayName: String, avatarEmoji: String) {
            // Each captured value is forwarded by name. Adding a parameter to
            // createGrowthDirectInvite means adding a constructor property here as well.
            createGrowthDirectInvite(
                growthDirectInviteCopy = growthDirectInviteCopy,
                growthDirectInviteOrchestrator = growthDirectInviteOrchestrator,
                growthDirectOperationGeneration = growthDirectOperationGeneration,
                scope = scope,
                effectiveGrowthGateProvider = effectiveGrowthGateProvider,
                growthDirectInviteUpdateRequiredVisible = growthDirectInviteUpdateRequiredVisible,
                wallet = wallet,
                growthDirectInviteDialogState = growthDirectInviteDialogState,
                growthAvatarProjection = growthAvatarProjection,
                context = context,
                growthProfileService = growthProfileService,
                growthSenderManagementSnapshot = growthSenderManagementSnapshot,
                growthDirectSenderRevision = growthDirectSenderRevision,
                growthRestoredActiveSender = growthRestoredActiveSender,
                displayName = displayName,
                avatarEmoji = avatarEmoji
            )
    }
}
