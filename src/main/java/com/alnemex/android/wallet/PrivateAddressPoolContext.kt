/*
 * Internal value that carries a stored wallet together with its root metadata as one object.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata

internal data class PrivateAddressPoolContext(
    val wallet: StoredWallet,
    val root: WalletRootMetadata,
)
