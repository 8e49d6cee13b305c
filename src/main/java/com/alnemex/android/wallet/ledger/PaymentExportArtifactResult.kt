/*
 * Gives the three outcomes of materializing an export: a lease, a failure code, or disabled when
 * export is not configured.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportArtifactResult {
    data class Materialized(val lease: PaymentExportArtifactLease) : PaymentExportArtifactResult

    data class Failure(val code: PaymentExportArtifactFailureCode) : PaymentExportArtifactResult

    data object Disabled : PaymentExportArtifactResult
}
