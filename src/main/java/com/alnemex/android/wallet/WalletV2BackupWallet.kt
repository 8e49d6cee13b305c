/*
 * Holds one wallet root's metadata and address rows, plus optional per-wallet settings and records
 * that default to null when absent.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity

data class WalletV2BackupWallet(
    val root: WalletRootMetadata,
    val addresses: List<WalletAddressEntity>,
    val privateReceiveRotationEnabled: Boolean? = null,
    val communicationReceiveState: WalletCommunicationReceiveStateEntity? = null,
    val experimentalActivation: WalletV2ExperimentalActivationRecord? = null,
    val advanced: WalletV2AdvancedBackup? = null,
)
