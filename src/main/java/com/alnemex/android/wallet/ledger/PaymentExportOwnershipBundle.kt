/*
 * Holds a finished set of ownership proofs along with the scope, hashes, format and network they
 * were signed for. It keeps a private copy of the proofs and defines equality and hashing over all
 * of its fields.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

class PaymentExportOwnershipBundle(
    val scopeId: String,
    val documentSha256: String,
    val proofSetSha256: String,
    val format: PaymentExportFormat,
    val network: KaspaNetwork,
    proofs: List<PaymentExportOwnershipProof>
) {
    /**
     * Copied at construction, so later changes to the list passed in cannot alter the bundle.
     */
    private val proofValues: List<PaymentExportOwnershipProof> = proofs.toList()

    // Hands out a copy so callers cannot change the stored proofs.
    val proofs: List<PaymentExportOwnershipProof>
        get() = proofValues.toList()

    /**
     * List equality compares proofs element by element in order, so the same proofs in a different
     * order are not equal.
     */
    override fun equals(other: Any?): Boolean = other is PaymentExportOwnershipBundle &&
        scopeId == other.scopeId && documentSha256 == other.documentSha256 &&
        proofSetSha256 == other.proofSetSha256 && format == other.format &&
        network == other.network && proofValues == other.proofValues

    /**
     * Combines the same six fields that equals compares, so equal bundles always hash the same.
     */
    override fun hashCode(): Int = 31 * (31 * (31 * (31 * (31 * scopeId.hashCode() +
        documentSha256.hashCode()) + proofSetSha256.hashCode()) + format.hashCode()) +
        network.hashCode()) + proofValues.hashCode()

    companion object {
        const val schema = "alnemex_payment_export_ownership_proof"
        const val schemaVersion = 1
    }
}
