/*
 * Bundles the digests, asset id, profile field key, immutable media URL and signed commit that
 * belong to one upload journal handle.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.profile.KnsProfileFieldKey

data class WalletKnsPendingRevealMediaChainReservation(
    val uploadJournalHandle: String,
    val mediaReferenceSha256: String,
    val descriptorSha256: String,
    val providerProofSha256: String,
    val assetId: String,
    val profileFieldKey: KnsProfileFieldKey,
    val immutableMediaUrl: String,
    val chainIntentSha256: String,
    val signedCommit: NativeSignedContextualMessageTransaction,
) {
    /**
     * Returns a fixed string, so logging or string templates never print any of these field
     * values.
     */
    override fun toString(): String = "WalletKnsPendingRevealMediaChainReservation(value=[redacted])"
}
