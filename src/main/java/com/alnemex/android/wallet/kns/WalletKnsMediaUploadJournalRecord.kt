/*
 * Holds the decoded contents of one journal entry: its plaintext status together with the media
 * descriptor, hashes, dimensions, byte count, owner route, provider authorization and receipt
 * data, and chain transaction expectations. Provider, authorization and chain fields are nullable,
 * and four chain-related ones default to null so callers can leave them out.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

class WalletKnsMediaUploadJournalRecord(
    val status: WalletKnsMediaUploadJournalStatus,
    val descriptor: WalletKnsMediaDescriptor,
    val descriptorSha256: String,
    val descriptorCreatedAtMillis: Long,
    val descriptorExpiresAtMillis: Long,
    val requestId: String,
    val mediaSha256: String,
    val width: Int,
    val height: Int,
    val byteCount: Int,
    val ownerRoute: WalletAddressRoute,
    val identitySequence: Long,
    val providerIdempotencyId: String,
    val providerOrigin: String?,
    val authorizationId: String?,
    val authorizedAtMillis: Long?,
    val authorizationExpiresAtMillis: Long?,
    val providerReceiptId: String?,
    val providerProofSha256: String?,
    val acceptedAtMillis: Long?,
    val immutableMediaUrl: String?,
    val chainIntentSha256: String?,
    val pendingRevealHandle: String?,
    val chainClaimSourceUpdatedAtMillis: Long? = null,
    val chainReservationFingerprintSha256: String? = null,
    val expectedCommitTransactionId: String? = null,
    val expectedRevealTransactionId: String? = null,
    val authoritativeNotAcceptedAtMillis: Long?,
) {
    /**
     * Prints only the state's storage value between fixed placeholders, so logging a record never
     * shows the handle, hashes, identifiers or any other field.
     */
    override fun toString(): String =
        "WalletKnsMediaUploadJournalRecord(handle=[redacted], state=${status.state.storageValue}, payload=[redacted])"
}
