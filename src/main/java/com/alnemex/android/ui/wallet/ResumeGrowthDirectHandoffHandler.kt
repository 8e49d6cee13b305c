/*
 * Retries the handoff of an already verified direct invite without asking for a name again.
 * resumeGrowthDirectHandoff needs a pending invite and an open claim gate. It then builds a
 * GrowthDirectHandoffOutcome up front, shows Connecting and invokes the outcome in a coroutine.
 * Like connect, it bumps the shared operation counter, writes its result only if no newer
 * operation has started, and reuses showGrowthDirectConnectResult for the final dialog.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.ContactGrowthGate
import com.alnemex.android.growth.GrowthPendingOperationToken
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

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
 * Binds the collaborators so the dialog can call a one-argument retry callback with the preview.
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

/** Retries the handoff of a verified invite; its pending claim is cleared once it completes. */
internal fun resumeGrowthDirectHandoff(
    copy: ContactGrowthDirectInviteCopy,
    orchestrator: DirectInviteProductOrchestrator,
    generationCounter: AtomicLong,
    scope: CoroutineScope,
    gateProvider: GrowthGateSnapshotProvider,
    updateRequiredVisible: MutableState<Boolean>,
    rootUiState: AlneMexRootUiState,
    dialogState: MutableState<GrowthDirectInviteDialogState>,
    pendingInviteStore: GrowthPendingInviteStore,
    pendingGenerationCounter: AtomicLong,
    installReferrerCoordinator: GrowthDirectInstallReferrerCoordinator,
    avatarProjection: GrowthDirectInviteAvatarSqlProjection,
    ownerPreview: MutableState<DirectInviteProductResult.VerifiedPreview?>,
    preview: DirectInviteProductResult.VerifiedPreview,
) {
    // With no pending invite there is nothing to hand off, so the call returns without changing
    // the dialog.
    val pending = rootUiState.growthPendingInvite ?: return
    val gate = growthDirectInviteGate(gateProvider, ContactGrowthGate.GrowthDirectInviteClaim)
    // A required update is checked before the paused state and shows the update prompt instead of
    // a status.
    if (gate.updateRequired) {
        updateRequiredVisible.value = true
        return
    }
    if (!gate.enabled) {
        // Unlike the connect path, this paused status also passes the preview along as its third
        // argument.
        dialogState.value = GrowthDirectInviteDialogState.ConnectStatus(preview.ownerDisplayName, copy.gatePaused, preview)
        return
    }
    // The counter is taken before building and launching, so any earlier connect or resume still
    // running on this counter will drop its result.
    val generation = generationCounter.incrementAndGet()
    // The outcome is built synchronously, and its pending token fixes the pending-generation value
    // read at this moment. Only its invocation runs inside the coroutine.
    val handoff = GrowthDirectHandoffOutcome(
        orchestrator = orchestrator,
        preview = preview,
        pendingToken = GrowthPendingOperationToken(pending, pendingGenerationCounter.get()),
        growthPendingInviteStore = pendingInviteStore,
        effectiveGrowthGateProvider = gateProvider,
        growthPendingGenerationCounter = pendingGenerationCounter,
        growthDirectInstallReferrerCoordinator = installReferrerCoordinator,
    )
    dialogState.value = GrowthDirectInviteDialogState.Connecting(preview.ownerDisplayName)
    scope.launch {
        val result = try {
            // Invoking the outcome yields a pair, and its first element is the result.
            handoff().first
        } catch (e: CancellationException) {
            // Cancellation propagates instead of being reported as a failed handoff.
            throw e
        } catch (e: Exception) {
            // Any other exception is shown as Unavailable, so a failure becomes a status instead
            // of escaping the scope.
            DirectInviteProductResult.Unavailable
        }
        // As in connect, a result from a superseded attempt leaves the newer attempt's dialog
        // untouched.
        if (generationCounter.get() != generation) return@launch
        showGrowthDirectConnectResult(result, preview, copy, dialogState, ownerPreview, avatarProjection)
    }
}
