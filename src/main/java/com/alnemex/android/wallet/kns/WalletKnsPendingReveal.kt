package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * Opaque decrypted recovery value. Its recovery handle is intentionally excluded from string representations.
 */
class WalletKnsPendingReveal internal constructor(
    /** Handle which links encrypted recovery material to its plaintext metadata row. */
    val recoveryHandle: String,
    val operation: WalletKnsOperation,
    val route: WalletAddressRoute,
    val identitySequence: Long,
    val intentSha256: String,
    val expectedCommitTransactionId: String,
    val expectedRevealTransactionId: String,
    val signedReveal: NativeSignedContextualMessageTransaction,
    val acceptedCommitTransactionId: String,
    val state: WalletKnsPendingRevealState,
    val mediaChainReservation: WalletKnsPendingRevealMediaChainReservation? = null,
) {
    /**
     * Only the handle is named, and its value is replaced, so logging this object prints no field
     * values, including the signed reveal.
     */
    override fun toString(): String = "WalletKnsPendingReveal(recoveryHandle=[redacted])"
}
