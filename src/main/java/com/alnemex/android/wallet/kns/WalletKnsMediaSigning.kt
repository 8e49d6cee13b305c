/*
 * Declares one synchronous signing call, given payload, authorization and current millis.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaSigning {
    fun sign(
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        nowMillis: Long,
    ): WalletKnsMediaSigningResult
}
