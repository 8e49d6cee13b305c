/*
 * Groups a receive state with its current address and an optional grace address, which is null
 * when absent.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity

data class WalletCommunicationReceiveSnapshot(
    val state: WalletCommunicationReceiveStateEntity,
    val current: WalletAddressEntity,
    val grace: WalletAddressEntity?
)
