package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthGeneralInviteCoordinator
import com.alnemex.android.growth.GrowthGeneralInviteDestination
import com.alnemex.android.growth.GrowthPendingInviteLoadCoordinator
import com.alnemex.android.growth.GrowthPendingInviteStore

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope

/**
 * The scanned QR text arrives with each call, and every other input is fixed at construction. The
 * AtomicLong counters and MutableState holders are shared objects, so their values carry over from
 * one scan to the next.
 */
private class ContactQrScanned(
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
     * Three AtomicLong arguments share a type, as do the two
     * MutableState<GrowthGeneralInviteDestination?> ones. Swapping any pair still compiles, so
     * this order must match contactQrScanned's parameter list. The scanned value goes last.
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
