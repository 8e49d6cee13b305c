package com.alnemex.android.wallet.kns

enum class WalletKnsTransactionStatusEvidence {
    /** The transaction was reported as accepted into the mempool. */
    MempoolAccepted,

    /** The transaction was reported as accepted by consensus. */
    ConsensusAccepted,

    /** The transaction was not found. */
    NotFound,

    /** No authoritative status was observed. */
    Unverified,
    ;

    /**
     * Only the two accepted states count. NotFound and Unverified never prove acceptance.
     */
    val isAuthoritativeAcceptance: Boolean
        get() = this == MempoolAccepted || this == ConsensusAccepted
}
