package com.alnemex.android.protocol

/**
 * Asks the invite service whether a claim receipt is valid. True is valid, false is a definite
 * rejection, and a thrown exception means the answer is not known yet.
 */
fun interface DirectInviteOnlineReceiptVerificationBoundary {
    fun verifyExactReceipt(slug: String, receipt: DirectInviteClaimReceiptV1): Boolean

    companion object {
        // Accepts only this exact slug and receipt, for a receipt that is already durably committed.
        fun acceptingExactReceiptForContractTest(
            slug: String,
            receipt: DirectInviteClaimReceiptV1,
        ): DirectInviteOnlineReceiptVerificationBoundary =
            DirectInviteOnlineReceiptVerificationBoundary { candidateSlug, candidateReceipt ->
                candidateSlug == slug && candidateReceipt == receipt
            }
    }
}
