/*
 * Bundles a stored wallet with its root metadata as one value.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata

internal data class CommunicationAddressPoolContext(
    val wallet: StoredWallet,
    val root: WalletRootMetadata,
)
