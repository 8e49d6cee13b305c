/*
 * Issues a download ticket for a finished media upload only when the verified provider receipt
 * agrees with the journal entry in every field. The record is loaded, its payload decoded and its
 * completion receipt issued, and then each provider field the ticket needs must be non-null. A
 * missing field, expired retention, unacknowledged chain cleanup, any mismatch or bad ticket
 * provenance ends in journalFail with InvalidTransition. So the caller gets either a fully checked
 * ticket or a failure.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.loadMediaDownloadTicket(
    handle: String,
    verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    issuedAt: Long
): WalletKnsMediaDownloadTicket {
    val entity = requiredRecord(handle)
    val metadata = entity.clearMetadata()
    val payload = decodeAndValidate(entity)
    // Issued before the field checks below, and its acceptedRevealTransactionId is passed into the
    // ticket.
    val mediaReceipt = issueMediaChainCompletionReceipt(metadata, payload)
    validateBinding(payload.descriptor, payload)
    // journalFail serves as the Elvis fallback for both String and Long values, so it never
    // returns normally, and each absent field aborts the call here.
    val providerOrigin = payload.providerOrigin
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    val providerProofSha256 = payload.providerProofSha256
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    val immutableMediaUrl = payload.immutableMediaUrl
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    val providerReceiptId = payload.providerReceiptId
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    val acceptedAt = payload.acceptedAtMillis
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    val authorizationId = payload.authorizationId
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    val authorizationExpiresAt = payload.authorizationExpiresAtMillis
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    val completionProofIssuedAt = payload.chainCompletionUpdatedAtMillis
        ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    // The upload response inside the verified receipt is compared with the journal payload field
    // by field below.
    val response = verifiedReceipt.uploadResponse
    // Retention is exclusive: with retainedUntilMillis 5000, issuedAt 4999 passes and 5000 fails.
    // Chain cleanup must already be acknowledged, and the reference must match this owner's
    // profile-field update.
    if (issuedAt >= metadata.retainedUntilMillis ||
        payload.chainCleanupAcknowledgedAtMillis == null ||
        verifiedReceipt.providerOrigin != providerOrigin ||
        verifiedReceipt.providerIdempotencyId != payload.providerIdempotencyId ||
        response.descriptorSha256 != payload.descriptorSha256 ||
        response.mediaSha256 != payload.mediaSha256 ||
        response.ownerAddress != payload.ownerRoute.address ||
        response.assetId != payload.descriptor.assetId ||
        response.requestId != payload.requestId ||
        response.kind != payload.descriptor.kind ||
        response.network != payload.ownerRoute.network ||
        response.nonce != payload.descriptor.nonce ||
        response.authorizationId != authorizationId ||
        response.authorizationExpiresAtMillis != authorizationExpiresAt ||
        response.acceptedAtMillis != acceptedAt ||
        response.receiptId != providerReceiptId ||
        response.providerProofSha256 != providerProofSha256 ||
        response.imageUrl != immutableMediaUrl ||
        !verifiedReceipt.reference.matchesProfileFieldUpdate(
            payload.ownerRoute,
            payload.identitySequence,
            payload.descriptor.assetId,
            payload.descriptor.kind.profileFieldKey,
            immutableMediaUrl
        )
    ) {
        journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }
    return WalletKnsMediaDownloadTicket.issue(
        issuer = WalletKnsMediaDownloadTicketIssuanceSeal,
        uploadJournalHandle = payload.handle,
        issuedAtMillis = issuedAt,
        completionUpdatedAtMillis = completionProofIssuedAt,
        retainedUntilMillis = metadata.retainedUntilMillis,
        journalUpdatedAtMillis = metadata.updatedAtMillis,
        providerOrigin = providerOrigin,
        immutableMediaUrl = immutableMediaUrl,
        providerProofSha256 = providerProofSha256,
        referenceSha256 = verifiedReceipt.reference.referenceSha256,
        acceptedRevealTransactionId = mediaReceipt.acceptedRevealTransactionId,
        descriptor = payload.descriptor
    ).also {
        // Provenance is checked again on the built ticket, so a ticket failing hasValidProvenance
        // is never returned.
        if (!it.hasValidProvenance()) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }
}
