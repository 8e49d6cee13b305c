/*
 * Bundles a preview, document file, optional ownership proof file and expiry time for sharing.
 */
package com.alnemex.android.wallet.ledger

import java.io.File

public data class PaymentExportSharePackage(
    val preview: PaymentExportPreview,
    val documentFile: File,
    val ownershipProofFile: File?,
    val expiresAtMillis: Long,
)
