/*
 * Holds one upload journal record for a handle as plain immutable data, covering its state, retry
 * and retention times, the media descriptor and digests, the owner route, provider authorization
 * and receipt fields, and chain transaction fields.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

/**
 * As a data class it compares every property for equality and offers copy() for changing single
 * fields. It performs no validation, so ranges and consistency between fields are left to callers.
 * Seven chain fields default to null and may be omitted, but authoritativeNotAcceptedAtMillis,
 * which sits among them, must still be passed.
 */
data class WalletKnsMediaUploadJournalPayload(
    val schemaVersion: Int,
    val handle: String,
    val state: WalletKnsMediaUploadJournalState,
    val nextAttemptAtMillis: Long,
    val retainedUntilMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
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
    val chainTicketUpdatedAtMillis: Long? = null,
    val chainCompletionUpdatedAtMillis: Long? = null,
    val chainCleanupAcknowledgedAtMillis: Long? = null
)
