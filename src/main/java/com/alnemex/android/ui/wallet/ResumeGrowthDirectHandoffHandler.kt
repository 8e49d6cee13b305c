package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthDirectInstallReferrerCoordinator
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthPendingInviteStore
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope

/**
 * Same dependencies as the connect handler, minus context, the profile service, the profile hub
 * copy and wallet state. Resuming a handoff takes no wallet argument.
 */
internal class ResumeGrowthDirectHandoffHandler(
    private val growthDirectInviteCopy: ContactGrowthDirectInviteCopy,
    private val growthDirectInviteOrchestrator: DirectInviteProductOrchestrator,
    private val growthDirectOperationGeneration: AtomicLong,
    private val scope: CoroutineScope,
    private val effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    private val growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    private val rootUiState: AlneMexRootUiState,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState>,
    private val growthPendingInviteStore: GrowthPendingInviteStore,
    private val growthPendingGenerationCounter: AtomicLong,
    private val growthDirectInstallReferrerCoordinator: GrowthDirectInstallReferrerCoordinator,
    private val growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    private val growthVerifiedOwnerPreview: MutableState<DirectInviteProductResult.VerifiedPreview?>
) : (DirectInviteProductResult.VerifiedPreview) -> Unit {
    /**
     * The preview comes from the caller, and ownerPreview is the shared state holding a verified
     * preview. Both go to resumeGrowthDirectHandoff, as do the two AtomicLong counters. The
     * operation and pending counters must stay in their own parameters.
     */
    override fun invoke(preview: DirectInviteProductResult.VerifiedPreview) {
        resumeGrowthDirectHandoff(
            copy = growthDirectInviteCopy,
            orchestrator = growthDirectInviteOrchestrator,
            generationCounter = growthDirectOperationGeneration,
            scope = scope,
            gateProvider = effectiveGrowthGateProvider,
            updateRequiredVisible = growthDirectInviteUpdateRequiredVisible,
            rootUiState = rootUiState,
            dialogState = growthDirectInviteDialogState,
            pendingInviteStore = growthPendingInviteStore,
            pendingGenerationCounter = growthPendingGenerationCounter,
            installReferrerCoordinator = growthDirectInstallReferrerCoordinator,
            avatarProjection = growthAvatarProjection,
            ownerPreview = growthVerifiedOwnerPreview,
            preview = preview
        )
    }
}
