/*
 * Produces a WalletV2ExperimentalGateResolution for debug previews by building an activation
 * snapshot from literals plus the requested mode and passing it to
 * WalletV2ExperimentalGateResolver.resolve. The mode is the only input: it decides whether an
 * activation record exists, and the snapshot's state is then derived from that record, so state
 * and record cannot disagree. Everything else in the snapshot is the same in both modes, including
 * the feature configuration, an empty protected set and an unpaused emergency flag.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalActivationRecord
import com.alnemex.android.wallet.WalletV2ExperimentalActivationSnapshot
import com.alnemex.android.wallet.WalletV2ExperimentalActivationState
import com.alnemex.android.wallet.WalletV2ExperimentalBaseAcknowledgement
import com.alnemex.android.wallet.WalletV2ExperimentalGateResolution
import com.alnemex.android.wallet.WalletV2ExperimentalGateResolver
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.UUID

/** Builds a detached gate resolution for debug previews. */
internal object WalletV2ExperimentalDebugPreviewFactory {
    /**
     * Shared by the activation record and the snapshot's walletRootId, so both describe the same
     * wallet root.
     */
    private const val ROOT_ID = "00000000-0000-0000-0000-000000000031"

    fun resolution(mode: WalletV2ExperimentalDebugPreviewMode): WalletV2ExperimentalGateResolution {
        // Every mode other than Active yields no record, and the enum's only other entry is
        // Inactive.
        val record = if (mode == WalletV2ExperimentalDebugPreviewMode.Active) {
            // All arguments are fixed literals, including a UUID parsed from a constant string
            // rather than generated, so repeated calls build the record from the same inputs.
            WalletV2ExperimentalActivationRecord.activate(
                ROOT_ID,
                WalletV2ExperimentalBaseAcknowledgement.Current,
                1_000L,
                "preview",
                "1",
                UUID.fromString("00000000-0000-0000-0000-000000000032")
            )
        } else {
            null
        }
        // Preview with every capability enabled except mainnet transactions.
        return WalletV2ExperimentalGateResolver.resolve(
            WalletV2ExperimentalActivationSnapshot(
                state = if (record == null) {
                    // Chosen because record is null; for example, resolution(Inactive) gives state
                    // Inactive with walletRootId still set to ROOT_ID.
                    WalletV2ExperimentalActivationState.Inactive
                } else {
                    WalletV2ExperimentalActivationState.Active
                },
                walletRootId = ROOT_ID,
                record = record,
                buildConfiguration = WalletV2FeatureConfiguration(
                    foundationEnabled = true,
                    mainnetTransactionsEnabled = false,
                    privateReceiveEnabled = true,
                    paymentRequestV2Enabled = true,
                    balanceAggregationEnabled = true,
                    privacyClusterEnabled = true,
                    privateSendEnabled = true,
                    safeSendEnabled = true,
                    paymentLedgerEnabled = true,
                    paymentValuationEnabled = true,
                    paymentExportEnabled = true,
                    communicationCompartmentEnabled = true,
                    identityRotationEnabled = true,
                    knsIdentityEnabled = true,
                    knsMediaUploadEnabled = true,
                    toccataReadOnlyEnabled = true,
                    toccataContractExecutionEnabled = true,
                    recipientLockedPaymentEnabled = true,
                    scheduledPaymentEnabled = true,
                    allowlistVaultEnabled = true,
                    savingsTimelockEnabled = true,
                    inactivityVaultEnabled = true,
                    automationWatchtowerEnabled = true
                ),
                protectedCapabilities = emptySet(),
                emergencyMutationPaused = false,
            )
        )
    }
}
