/*
 * Moves a journal entry to UploadAccepted once a verified provider receipt matches it. The entry
 * is loaded with its expected timestamp and required state, and its authorization is rebuilt from
 * the stored record. The receipt is then checked against the record and descriptor, and the
 * response URL is validated before the receipt id, proof hash, acceptance time and immutable URL
 * are written.
 */
package com.alnemex.android.wallet.kns

import java.net.URI

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.recordAccepted(
    handle: String,
    expectedUpdatedAtMillis: Long,
    requiredState: WalletKnsMediaUploadJournalState,
    verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    now: Long,
): WalletKnsMediaUploadJournalStatus {
    val (entity, record) = current(handle, expectedUpdatedAtMillis, requiredState)
    val descriptor = record.descriptor
    validateBinding(descriptor, record)
    // If the authorization id, the authorized time or the expiry is null, the write is refused as
    // InvalidTransition.
    val authorization = WalletKnsMediaAuthorization(
        authorizationId = record.authorizationId ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
        descriptorSha256 = record.descriptorSha256,
        authorizedAtMillis = record.authorizedAtMillis ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
        expiresAtMillis = record.authorizationExpiresAtMillis
            ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
    )
    val response = verifiedReceipt.uploadResponse
    val reference = verifiedReceipt.reference
    // If the URL fails to parse, or parses without a host, this is null, which fails the check
    // below.
    val expectedHost = runCatching { URI(reference.imageUrl).host }.getOrNull()
    if (verifiedReceipt.providerIdempotencyId != record.providerIdempotencyId ||
        verifiedReceipt.providerOrigin != record.providerOrigin ||
        reference.kind != descriptor.kind ||
        reference.assetId != descriptor.assetId ||
        reference.ownerAddress != descriptor.ownerRoute.address ||
        reference.imageUrl != response.imageUrl ||
        expectedHost == null
    ) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    // The host from the reference URL is passed as the only entry in the host set.
    val imageUrl = response.validatedUri(descriptor, authorization, now, setOf(expectedHost))
    return transitionExact(
        entity = entity,
        payload = record.copy(
            providerReceiptId = response.receiptId,
            providerProofSha256 = response.providerProofSha256,
            acceptedAtMillis = response.acceptedAtMillis,
            immutableMediaUrl = imageUrl.toString(),
        ),
        newState = WalletKnsMediaUploadJournalState.UploadAccepted,
        atMillis = now,
    ).toStatus()
}
