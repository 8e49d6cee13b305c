/*
 * Groups a receive manifest with the legacy address, the optional wallet root and receive state,
 * and the optional current and grace address records found for it.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity
import com.alnemex.android.wallet.communication.WalletKasiaReceiveManifest

internal data class WalletKasiaReceiveManifestResolution(
    val manifest: WalletKasiaReceiveManifest,
    val legacyAddress: String,
    val walletRootId: String?,
    val receiveState: WalletCommunicationReceiveStateEntity?,
    val currentRecord: WalletAddressEntity?,
    val graceRecord: WalletAddressEntity?,
)
