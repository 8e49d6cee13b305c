/*
 * Contract for signing KNS operations, either as a commit and reveal pair funded by the given
 * UTXOs or as a raw signature, both bound to an authorization receipt and the current time.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeKaspaUtxo

interface WalletKnsOperationSigning {
    /**
     * Callers may omit feeMultiplier, in which case it is 1.0.
     */
    fun prepareCommitReveal(
        intent: WalletKnsOperationIntent,
        payload: String,
        utxos: List<NativeKaspaUtxo>,
        receipt: WalletKnsAuthorizationReceipt,
        nowMillis: Long,
        feeMultiplier: Double = 1.0
    ): WalletKnsCommitRevealSigningResult

    fun signRaw(
        intent: WalletKnsOperationIntent,
        payload: String,
        receipt: WalletKnsAuthorizationReceipt,
        nowMillis: Long
    ): WalletKnsRawSigningResult
}
