package com.alnemex.android.wallet.send

import com.alnemex.android.wallet.balance.WalletBalanceUtxo

/**
 * One UTXO together with its script public key and local spend status.
 */
data class WalletPrivateSendCandidate(
    val utxo: WalletBalanceUtxo,
    val scriptPublicKeyHex: String,
    val localSpendStatus: WalletPrivateSendLocalSpendStatus,
)
