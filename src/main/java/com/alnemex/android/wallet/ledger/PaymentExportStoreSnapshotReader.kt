/*
 * Supplies one store snapshot per call, and prepare calls it up to three times.
 */
package com.alnemex.android.wallet.ledger

interface PaymentExportStoreSnapshotReader {
    suspend fun readSnapshot(
        request: PaymentExportRequest
    ): PaymentExportStoreSnapshot
}
