/*
 * Holds one experimental capability together with its catalog status and the source strings for
 * its title, description and status.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ExperimentalCatalogStatus

data class WalletV2ExperimentalCapabilityPresentation(
    val capability: WalletV2ExperimentalCapability,
    val titleSource: String,
    val descriptionSource: String,
    val status: WalletV2ExperimentalCatalogStatus,
    val statusSource: String
)
