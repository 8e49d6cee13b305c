/*
 * Handles the text a contact QR scanner reports. ContactQrScanned captures the state holders,
 * atomic counters and coordinators once, so the scanner only needs a (String) -> Unit, and passes
 * them with each scanned value to contactQrScanned. contactQrScanned writes straight into the
 * shared MutableState holders and the root UI state. The direct invite branch finishes in a
 * coroutine on the given scope and publishes its result only while its load generation is still
 * current. The install invite branch saves the last handled nonce and destination on every scan,
 * even one that resolves to Hidden.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.deeplink.AlneMexDeepLinkTarget
import com.alnemex.android.growth.ContactGrowthGate
import com.alnemex.android.growth.GrowthGeneralInviteIdentityState
import com.alnemex.android.growth.GrowthIdentityLoadState
import com.alnemex.android.growth.GrowthPendingInviteIngressCoordinator
import com.alnemex.android.qr.AlneMexQrCodeDispatcher
import com.alnemex.android.qr.AlneMexQrCodeScanResult
import com.alnemex.android.qr.ContactAddressOnlyQrFallbackPolicy
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthGeneralInviteCoordinator
import com.alnemex.android.growth.GrowthGeneralInviteDestination
import com.alnemex.android.growth.GrowthPendingInviteLoadCoordinator
import com.alnemex.android.growth.GrowthPendingInviteStore

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references only and keeps no state of its own, so instances built over the same holders
 * act on the same state.
 */
internal class ContactQrScanned(
    private val rootUiState: AlneMexRootUiState,
    private val growthGeneralInviteCoordinator: GrowthGeneralInviteCoordinator,
    private val scope: CoroutineScope,
    private val growthGeneralInviteScannerNonce: AtomicLong,
    private val lastHandledGrowthInviteRequestNonce: MutableState<Int>,
    private val lastHandledGrowthInviteDestination: MutableState<GrowthGeneralInviteDestination?>,
    private val growthGeneralInviteDestination: MutableState<GrowthGeneralInviteDestination?>,
    private val growthPendingInviteStore: GrowthPendingInviteStore,
    private val growthPendingLoadCoordinator: GrowthPendingInviteLoadCoordinator,
    private val callbacks: AlneMexAppCallbacks,
    private val effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    private val growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    private val growthDirectOperationGeneration: AtomicLong,
    private val growthPendingGenerationCounter: AtomicLong,
    private val growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    private val growthVerifiedOwnerPreview: MutableState<DirectInviteProductResult.VerifiedPreview?>,
    private val growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState?>,
    private val networkState: MutableState<CoreNetwork>,
) : (String) -> Unit {
    /**
     * Arguments are passed by position, so their order must stay in step with the parameter list
     * of contactQrScanned.
     */
    override fun invoke(value: String) =
        contactQrScanned(
            rootUiState,
            growthGeneralInviteCoordinator,
            scope,
            growthGeneralInviteScannerNonce,
            lastHandledGrowthInviteRequestNonce,
            lastHandledGrowthInviteDestination,
            growthGeneralInviteDestination,
            growthPendingInviteStore,
            growthPendingLoadCoordinator,
            callbacks,
            effectiveGrowthGateProvider,
            growthDirectInviteUpdateRequiredVisible,
            growthDirectOperationGeneration,
            growthPendingGenerationCounter,
            growthAvatarProjection,
            growthVerifiedOwnerPreview,
            growthDirectInviteDialogState,
            networkState,
            value,
        )
}

/**
 * Routes a scanned contact QR through the dispatcher: an install invite opens the general invite
 * flow, a direct invite becomes the pending invite, contact invites and group joins go to their
 * inboxes, an auth code opens the auth link, and anything else the fallback policy accepts fills
 * the add-contact address. Every accepted scan closes the scanner; a rejected one leaves it open.
 * callbacks is passed on unused.
 */
internal fun contactQrScanned(
    rootUiState: AlneMexRootUiState,
    growthGeneralInviteCoordinator: GrowthGeneralInviteCoordinator,
    scope: CoroutineScope,
    growthGeneralInviteScannerNonce: AtomicLong,
    lastHandledGrowthInviteRequestNonce: MutableState<Int>,
    lastHandledGrowthInviteDestination: MutableState<GrowthGeneralInviteDestination?>,
    growthGeneralInviteDestination: MutableState<GrowthGeneralInviteDestination?>,
    growthPendingInviteStore: GrowthPendingInviteStore,
    growthPendingLoadCoordinator: GrowthPendingInviteLoadCoordinator,
    @Suppress("UNUSED_PARAMETER") callbacks: AlneMexAppCallbacks,
    effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    growthDirectInviteUpdateRequiredVisible: MutableState<Boolean>,
    growthDirectOperationGeneration: AtomicLong,
    growthPendingGenerationCounter: AtomicLong,
    growthAvatarProjection: GrowthDirectInviteAvatarSqlProjection,
    growthVerifiedOwnerPreview: MutableState<DirectInviteProductResult.VerifiedPreview?>,
    growthDirectInviteDialogState: MutableState<GrowthDirectInviteDialogState?>,
    networkState: MutableState<CoreNetwork>,
    value: String,
) {
    // The dispatch result picks the branch, and the else branch also hands it to the fallback
    // policy along with the raw text.
    when (val result = AlneMexQrCodeDispatcher.dispatch(value)) {
        AlneMexQrCodeScanResult.InstallInvite -> {
            // Maps the root's identity load state onto the coordinator's identity states; any load
            // state other than Present or Absent counts as Unknown.
            val identity = when (rootUiState.growthIdentityLoad) {
                GrowthIdentityLoadState.Present -> GrowthGeneralInviteIdentityState.Present
                GrowthIdentityLoadState.Absent -> GrowthGeneralInviteIdentityState.Missing
                else -> GrowthGeneralInviteIdentityState.Unknown
            }
            // The scanner counter is incremented before it is read, so each scan sends a nonce one
            // higher than the scan before it.
            val resolution = growthGeneralInviteCoordinator.resolveRequest(
                target = AlneMexDeepLinkTarget.InstallInvite,
                identityState = identity,
                requestNonce = growthGeneralInviteScannerNonce.incrementAndGet().toInt(),
                lastHandledRequestNonce = lastHandledGrowthInviteRequestNonce.value,
                lastHandledDestination = lastHandledGrowthInviteDestination.value,
                activeDestination = growthGeneralInviteDestination.value,
            )
            // A null nonce in the resolution keeps the stored one, while the last handled
            // destination is overwritten even with null.
            resolution.lastHandledRequestNonce?.let { lastHandledGrowthInviteRequestNonce.value = it }
            lastHandledGrowthInviteDestination.value = resolution.lastHandledDestination
            // Hidden returns before the scanner is closed and leaves the active destination
            // unchanged, though the last handled values above are already saved.
            if (resolution.destination == GrowthGeneralInviteDestination.Hidden) return
            growthGeneralInviteDestination.value = resolution.destination
        }
        is AlneMexQrCodeScanResult.DirectInvite -> {
            val gate = growthDirectInviteGate(effectiveGrowthGateProvider, ContactGrowthGate.GrowthDirectInviteClaim)
            // When an update is required, only the update prompt is shown; generations, preview
            // and scanner visibility stay unchanged.
            if (gate.updateRequired) {
                growthDirectInviteUpdateRequiredVisible.value = true
                return
            }
            // A new invite supersedes any running operation and the preview of the previous one.
            growthDirectOperationGeneration.incrementAndGet()
            growthPendingGenerationCounter.incrementAndGet()
            growthVerifiedOwnerPreview.value = null
            growthAvatarProjection.clearVerifiedOwnerAvatar()
            growthDirectInviteDialogState.value = null
            // begin returns this load's generation, which goes into the ingest call and is checked
            // again after it returns.
            val loadGeneration = growthPendingLoadCoordinator.begin()
            val ingressGeneration = GrowthPendingInviteIngressCoordinator.begin()
            // launch returns at once, so the scanner closes at the end of this function before the
            // invite has been ingested.
            scope.launch {
                // Only the second element of the returned pair is used; when it is null the
                // coroutine ends and the root state is left untouched.
                val invite = ingestPendingInvite(
                    effectiveGrowthGateProvider = effectiveGrowthGateProvider,
                    growthPendingInviteStore = growthPendingInviteStore,
                    directLinkForIngest = result.link,
                    growthPendingLoadCoordinator = growthPendingLoadCoordinator,
                    loadGeneration = loadGeneration,
                    processIngressGeneration = ingressGeneration,
                ).second ?: return@launch
                // When the coordinator no longer reports this generation as current, the result is
                // dropped, so an earlier scan's invite cannot replace one from a later begin.
                if (!growthPendingLoadCoordinator.isCurrent(loadGeneration)) return@launch
                rootUiState.growthPendingInvite = invite
                // The dismissed flag is cleared so an earlier dismissal in this session does not
                // hide the new invite.
                rootUiState.growthPendingDismissedThisSession = false
            }
        }
        is AlneMexQrCodeScanResult.ContactInvite -> {
            // An invite that fails isValidForContactScan returns early and leaves the scanner
            // open.
            val invite = result.invite.takeIf { it.isValidForContactScan() } ?: return
            // The invite is turned back into its deep link form, so it takes the same inbox path
            // as a scanned invite link.
            ContactInviteDeepLinkInbox.offer(invite.deepLink())
        }
        is AlneMexQrCodeScanResult.ContactInviteLink -> ContactInviteDeepLinkInbox.offer(result.raw)
        is AlneMexQrCodeScanResult.GroupJoin -> GroupJoinDeepLinkInbox.offer(result.raw)
        is AlneMexQrCodeScanResult.Auth -> rootUiState.authLink = result.link
        else -> rootUiState.contactAddress =
            ContactAddressOnlyQrFallbackPolicy.acceptedInput(value, networkState.value, result) ?: return
    }
    // Reached by every branch that did not return early, including the direct invite branch while
    // its coroutine may still be running.
    rootUiState.isContactQrScannerVisible = false
}
