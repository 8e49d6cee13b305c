package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthDirectInstallReferrerCoordinator
import com.alnemex.android.growth.GrowthDirectInviteProfileService
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthPendingInviteStore
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.wallet.WalletSummary

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything connectGrowthDirectInvite needs, so the UI only supplies a preview and a
 * wallet. Two separate counters are held: the operation generation and the pending generation.
 * Swapping them compiles cleanly because both are AtomicLong.
 */
internal class ConnectGrowthDirectInviteHandler(
    private val growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val context: Context,
    private val contactProfileHubCopy: ContactProfileHubCopy,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    private val growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    private val growthVerifiedOwnerPreview: MutableState<DirectInviteProductResult.VerifiedPreview?>,
    private val wallet: MutableState<WalletSummary?>,
    private val rootUiState: AlneMexRootUiState,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthProfileService: GrowthDirectInviteProfileService,
    private val growthPendingInviteStore: GrowthPendingInviteStore,
    private val growthPendingGenerationCounter: AtomicLong,
    private val growthDirectInstallReferrerCoordinator: GrowthDirectInstallReferrerCoordinator,
    private val growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection
) : (DirectInviteProductResult.VerifiedPreview, String) -> Unit {
    /**
     * currentWallet comes from the caller and is non-null here, while the wallet state passed
     * beside it may still hold null. Both reach connectGrowthDirectInvite unchanged.
     */
    override fun invoke(preview: DirectInviteProductResult.VerifiedPreview, currentWallet: String) {
        connectGrowthDirectInvite(
            copy = growthDirectInviteCopy,
            orchestrator = growthDirectInviteOrchestrator,
            context = context,
            contactProfileHubCopy = contactProfileHubCopy,
            generationCounter = growthDirectOperationGeneration,
            scope = scope,
            gateProvider = effectiveGrowthGateProvider,
            updateRequiredVisible = growthDirectInviteUpdateRequiredVisible,
            ownerPreview = growthVerifiedOwnerPreview,
            wallet = wallet,
            rootUiState = rootUiState,
            dialogState = growthDirectInviteDialogState,
            profileService = growthProfileService,
            pendingInviteStore = growthPendingInviteStore,
            pendingGenerationCounter = growthPendingGenerationCounter,
            installReferrerCoordinator = growthDirectInstallReferrerCoordinator,
            avatarProjection = growthAvatarProjection,
            preview = preview,
            currentWallet = currentWallet
        )
    }
}
