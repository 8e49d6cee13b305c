/*
 * Turns the confirm action on a verified direct-invite preview into a background connect. The
 * handler class only binds collaborators and Compose states, while connectGrowthDirectInvite
 * checks the wallet, the pending invite, the claim gate and the display name before it switches
 * the dialog to Connecting and launches the work. A shared generation counter lets a later
 * operation supersede this one, since only a launch whose generation is still current writes its
 * result. showGrowthDirectConnectResult then maps the outcome onto the dialog and clears the owner
 * preview and avatar on completion.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.ContactGrowthGate
import com.alnemex.android.growth.GrowthPendingOperationToken
import com.alnemex.android.profile.AlneMexProfileDisplayNamePolicy
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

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
 * Binds every dependency once, so the UI can hold a two-argument callback taking the preview and
 * the String argument.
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

/**
 * Connects the verified invite under the claimant's name (the String the dialog confirms). It
 * needs the pending invite the preview was inspected from; its claim is cleared once connected.
 */
internal fun connectGrowthDirectInvite(
    copy: ContactGrowthDirectInviteCopy,
    orchestrator: DirectInviteProductOrchestrator,
    context: Context,
    contactProfileHubCopy: ContactProfileHubCopy,
    generationCounter: AtomicLong,
    scope: CoroutineScope,
    gateProvider: GrowthGateSnapshotProvider,
    updateRequiredVisible: MutableState<Boolean>,
    ownerPreview: MutableState<DirectInviteProductResult.VerifiedPreview?>,
    wallet: MutableState<WalletSummary?>,
    rootUiState: AlneMexRootUiState,
    dialogState: MutableState<GrowthDirectInviteDialogState>,
    profileService: GrowthDirectInviteProfileService,
    pendingInviteStore: GrowthPendingInviteStore,
    pendingGenerationCounter: AtomicLong,
    installReferrerCoordinator: GrowthDirectInstallReferrerCoordinator,
    avatarProjection: GrowthDirectInviteAvatarSqlProjection,
    preview: DirectInviteProductResult.VerifiedPreview,
    currentWallet: String,
) {
    // Without a wallet summary or a pending invite there is nothing to connect, so the call
    // returns silently and leaves the dialog as it is.
    val summary = wallet.value ?: return
    val pending = rootUiState.growthPendingInvite ?: return
    // The claim gate is read once, up front. A required update is checked before the paused state,
    // so it shows the update prompt instead of a status.
    val gate = growthDirectInviteGate(gateProvider, ContactGrowthGate.GrowthDirectInviteClaim)
    if (gate.updateRequired) {
        updateRequiredVisible.value = true
        return
    }
    if (!gate.enabled) {
        // A paused gate ends in a status message that names the invite owner.
        dialogState.value = GrowthDirectInviteDialogState.ConnectStatus(preview.ownerDisplayName, copy.gatePaused)
        return
    }
    // If normalize returns null for the given String, the call aborts without touching the dialog.
    val name = AlneMexProfileDisplayNamePolicy.normalize(currentWallet)
        ?: return
    // Incrementing the shared counter marks this as the newest operation, so any earlier launch
    // still running will later see a different value and drop its result.
    val generation = generationCounter.incrementAndGet()
    // The token pairs the pending invite with the pending-generation value read now. It is
    // captured before the launch, so the background work carries the state seen at tap time.
    val token = GrowthPendingOperationToken(pending, pendingGenerationCounter.get())
    // Connecting is set synchronously before the coroutine starts, so the dialog changes even if
    // the work suspends at once.
    dialogState.value = GrowthDirectInviteDialogState.Connecting(preview.ownerDisplayName)
    scope.launch {
        val result = try {
            // Only the first element of the returned pair is used.
            connectGrowthDirectInviteOutcome(
                service = profileService,
                summary = summary,
                normalizedProfileName = name,
                directInviteOrchestrator = orchestrator,
                verified = preview,
                token = token,
                growthPendingInviteStore = pendingInviteStore,
                growthGateSnapshotProvider = gateProvider,
                growthPendingGenerationCounter = pendingGenerationCounter,
                growthDirectInstallReferrerCoordinator = installReferrerCoordinator,
            ).first
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends under structured concurrency instead
            // of being turned into an Unavailable result.
            throw e
        } catch (e: Exception) {
            // Any other failure is shown as Unavailable instead of escaping the scope.
            DirectInviteProductResult.Unavailable
        }
        // This check throws away a result once a newer operation has started. For example, the tap
        // takes generation 5 and a later action moves the counter to 6, so this launch compares 6
        // with 5 and returns without writing.
        if (generationCounter.get() != generation) return@launch
        showGrowthDirectConnectResult(result, preview, copy, dialogState, ownerPreview, avatarProjection)
    }
}

/** Shows how a connect or handoff ended; a retryable handoff keeps its preview for a retry. */
internal fun showGrowthDirectConnectResult(
    result: DirectInviteProductResult,
    preview: DirectInviteProductResult.VerifiedPreview,
    copy: ContactGrowthDirectInviteCopy,
    dialogState: MutableState<GrowthDirectInviteDialogState>,
    ownerPreview: MutableState<DirectInviteProductResult.VerifiedPreview?>,
    avatarProjection: GrowthDirectInviteAvatarSqlProjection,
) {
    // The value of the when becomes the new dialog state. Completed first clears the owner preview
    // and its avatar. A retryable handoff carries its resume capability into the status, and every
    // other outcome gets its text from directInviteResultMessage.
    dialogState.value = when (result) {
        DirectInviteProductResult.Completed -> {
            ownerPreview.value = null
            avatarProjection.clearVerifiedOwnerAvatar()
            GrowthDirectInviteDialogState.ConnectStatus(preview.ownerDisplayName, copy.connected)
        }
        is DirectInviteProductResult.HandoffRetryable -> GrowthDirectInviteDialogState.ConnectStatus(
            preview.ownerDisplayName,
            copy.receiptRetry,
            resumeCapability = result.resumeCapability,
        )
        else -> GrowthDirectInviteDialogState.ConnectStatus(preview.ownerDisplayName, directInviteResultMessage(result, copy))
    }
}
