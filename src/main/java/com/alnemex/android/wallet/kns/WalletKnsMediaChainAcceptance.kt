/*
 * Issues a chain acceptance proof only from a transaction status whose id, network and evidence
 * source all match the expected ones. The source must also be a trusted consensus-status source
 * for that network, and the evidence must show authoritative acceptance. Every failed check
 * returns null rather than throwing. The init check and hasValidProvenance both require the
 * internal seal object, so building a proof without the seal fails.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

/**
 * An acceptance proof that can only be issued from a trusted consensus status reporting the
 * expected transaction as accepted (mempool or consensus) on the expected network.
 */
class WalletKnsMediaChainAcceptance private constructor(
    val transactionId: String,
    val network: CoreNetwork,
    val evidenceSource: WalletKnsEvidenceSource,
    private val issuanceSeal: Any,
) {
    init {
        check(issuanceSeal === WalletKnsMediaChainAcceptanceIssuanceSeal)
    }

    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainAcceptanceIssuanceSeal

    override fun toString(): String = "WalletKnsMediaChainAcceptance(value=[redacted])"

    companion object {
        internal fun issueFromVerifiedStatus(
            issuer: Any,
            status: WalletKnsTransactionStatusResult,
            expectedTransactionId: String,
            expectedNetwork: CoreNetwork,
            expectedSource: WalletKnsEvidenceSource,
        ): WalletKnsMediaChainAcceptance? {
            if (issuer !== WalletKnsMediaChainAcceptanceIssuanceSeal) return null
            // The id must be canonical before it is compared, and a null or non-canonical id
            // yields null.
            val transactionId = status.transactionId
                ?.takeIf(::isCanonicalMediaChainTransactionId)
                ?: return null
            if (transactionId != expectedTransactionId) return null
            if (status.network != expectedNetwork || status.evidenceSource != expectedSource) return null
            // The source's own network is checked as well as the status network, so a source bound
            // to another network is refused.
            if (status.evidenceSource.network != expectedNetwork) return null
            if (status.evidenceSource.purpose != WalletKnsEvidencePurpose.ConsensusStatus) return null
            if (!status.evidenceSource.isTrusted) return null
            if (!status.evidence.isAuthoritativeAcceptance) return null
            return WalletKnsMediaChainAcceptance(transactionId, expectedNetwork, expectedSource, issuer)
        }
    }
}

/** Singleton seal that gates issuance of acceptance proofs. */
internal object WalletKnsMediaChainAcceptanceIssuanceSeal
