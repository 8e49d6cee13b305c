/*
 * Suspend calls that load the wallet-root binding, which may be null, and return a String for an
 * ownership authorization and message.
 */
package com.alnemex.android.wallet.ledger

interface PaymentExportWalletRootBoundary {
    suspend fun loadBinding(): PaymentExportWalletRootBinding?

    suspend fun signBoundAuthorization(
        authorization: PaymentExportOwnershipAuthorization,
        message: String,
    ): String
}
