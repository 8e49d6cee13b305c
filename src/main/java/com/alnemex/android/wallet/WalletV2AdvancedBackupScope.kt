/*
 * Pairs one wallet root's metadata with the list of addresses it covers.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.WalletAddressEntity

data class WalletV2AdvancedBackupScope(
    val root: WalletRootMetadata,
    val addresses: List<WalletAddressEntity>,
)
