package com.alnemex.android.wallet.kns

/** Where the acceptance evidence captured while submitting a transaction came from. */
enum class WalletKnsSubmissionSource {
    NodeAccepted,
    StrictAlreadyAccepted,
    LocalTransactionId,
    /**
     * Acceptance evidence observed while submitting was not verified.
     */
    Unverified,
}
