/*
 * Contract for building an ownership result from a prepared export, its encoded bytes and the
 * chosen addresses.
 */
package com.alnemex.android.wallet.ledger

interface PaymentExportOwnershipOperation {
    suspend fun prepare(
        export: PreparedPaymentExport,
        encodedDocument: ByteArray,
        selectedAddresses: List<String>,
        nowMillis: Long
    ): PaymentExportOwnershipResult
}
