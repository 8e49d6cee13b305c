/*
 * Describes one input picked for a private send: the output it spends (transactionId plus
 * outputIndex), its amountSompi, its address and derivation fields, its role, compartment and
 * clusterId, and the snapshot revision and hash it came from. As a data class it compares by every
 * field, and spendClass is Normal unless given.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.balance.WalletBalanceSpendClass

data class WalletPrivateSendPlannedInput(
    val walletRootId: String,
    val network: CoreNetwork,
    val transactionId: String,
    val outputIndex: Long,
    val amountSompi: Long,
    val blockDaaScore: Long,
    val address: String,
    val derivationSchemeVersion: Int,
    val account: Int,
    val chain: Int,
    val addressIndex: Int,
    val role: String,
    val compartment: String,
    val clusterId: String,
    val scriptPublicKeyHex: String,
    val scriptVersion: Int,
    val observedAtMillis: Long,
    val snapshotRevision: Long,
    val snapshotHash: String,
    val localSpendStatus: WalletPrivateSendLocalSpendStatus,
    val spendClass: WalletBalanceSpendClass = WalletBalanceSpendClass.Normal,
)
