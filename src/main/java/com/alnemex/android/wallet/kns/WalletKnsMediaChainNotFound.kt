/*
 * Builds an absence record for a media-chain transaction only from a status result that matches
 * the expected id, network and evidence source and reports NotFound. The private constructor's
 * init check ties each instance to the internal seal object, so issueFromVerifiedStatus is the
 * only way in, and it returns null rather than throwing on any mismatch. hasValidProvenance
 * repeats the seal check for later callers, and toString hides every field.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

/**
 * An absence proof that can only be issued from a trusted consensus status
 * reporting `NotFound` for the expected transaction and network.
 */
class WalletKnsMediaChainNotFound private constructor(
    val transactionId: String,
    val network: CoreNetwork,
    val evidenceSource: WalletKnsEvidenceSource,
    private val issuanceSeal: Any,
) {
    init {
        // Rejects any seal but the internal object with an IllegalStateException.
        check(issuanceSeal === WalletKnsMediaChainNotFoundIssuanceSeal)
    }

    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainNotFoundIssuanceSeal

    override fun toString(): String = "WalletKnsMediaChainNotFound(value=[redacted])"

    companion object {
        fun issueFromVerifiedStatus(
            issuer: Any,
            status: WalletKnsTransactionStatusResult,
            expectedTransactionId: String,
            expectedNetwork: CoreNetwork,
            expectedSource: WalletKnsEvidenceSource,
        ): WalletKnsMediaChainNotFound? {
            if (issuer !== WalletKnsMediaChainNotFoundIssuanceSeal) return null
            // A null id, or one failing the 64-character lowercase hex rule (an uppercase id, for
            // example), yields null before any comparison.
            val transactionId = status.transactionId
                ?.takeIf(::isCanonicalMediaChainTransactionId)
                ?: return null
            if (transactionId != expectedTransactionId) return null
            if (status.network != expectedNetwork || status.evidenceSource != expectedSource) return null
            if (status.evidenceSource.network != expectedNetwork) return null
            if (status.evidenceSource.purpose != WalletKnsEvidencePurpose.ConsensusStatus) return null
            if (!status.evidenceSource.isTrusted) return null
            if (status.evidence != WalletKnsTransactionStatusEvidence.NotFound) return null
            return WalletKnsMediaChainNotFound(
                transactionId = transactionId,
                network = expectedNetwork,
                evidenceSource = expectedSource,
                issuanceSeal = WalletKnsMediaChainNotFoundIssuanceSeal,
            )
        }
    }
}
