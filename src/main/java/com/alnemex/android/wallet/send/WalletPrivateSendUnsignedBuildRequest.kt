/*
 * Carries the amounts, change address, UTXOs and fee settings the unsigned builder consumes; all
 * amounts are unsigned sompi, and the change address is null when there is no change.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo

data class WalletPrivateSendUnsignedBuildRequest(
    val recipientAddress: String,
    val changeAddress: String?,
    val recipientAmountSompi: ULong,
    val changeAmountSompi: ULong,
    val plannedFeeSompi: ULong,
    val utxos: List<NativeKaspaUtxo>,
    val feeMultiplier: Double,
    val feePolicy: NativeKaspaFeePolicy,
)
