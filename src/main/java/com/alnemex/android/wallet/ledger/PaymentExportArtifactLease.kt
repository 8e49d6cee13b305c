/*
 * Describes a written export: its lease id, document file, optional proof file and expiry.
 */
package com.alnemex.android.wallet.ledger

import java.io.File

data class PaymentExportArtifactLease(
    val leaseId: String,
    val documentFile: File,
    val ownershipProofFile: File?,
    val expiresAtMillis: Long,
)
