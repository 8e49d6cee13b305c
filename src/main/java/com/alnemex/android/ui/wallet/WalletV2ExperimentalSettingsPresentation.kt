/*
 * Holds the fully resolved state for the experimental wallet settings screen: the overall status
 * text, one row per capability, which mutations may be offered, notice flags and the deduplicated
 * pending additions.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalCapability

internal data class WalletV2ExperimentalSettingsPresentation(
    val overallStatusSource: String,
    val capabilities: List<WalletV2ExperimentalCapabilityPresentation>,
    val availableMutations: Set<WalletV2ExperimentalMutation>,
    val isPermanentlyActivated: Boolean,
    val acceptedCatalogVersion: Int?,
    val showNoIdentity: Boolean,
    val showIntegrityFailure: Boolean,
    val showEmergencyPause: Boolean,
    val showAuthorizationNotice: Boolean,
    val pendingAdditions: Set<WalletV2ExperimentalCapability>,
)
