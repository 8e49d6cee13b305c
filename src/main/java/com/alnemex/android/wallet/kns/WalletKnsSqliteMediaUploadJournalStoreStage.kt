/*
 * Stages a new media upload record. After pruning and confirming that the provider idempotency id
 * is unique and that there is room below maximumRows, it builds clear metadata and a payload that
 * share the same handle, state and times. It then checks the payload against the metadata, inserts
 * the row, and returns a status built from the clear metadata.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.stage(
    stagedAt: Long,
    request: WalletKnsMediaUploadStageRequest,
): WalletKnsMediaUploadJournalStatus {
    pruneForCapacity(stagedAt)
    requireUniqueProviderIdempotencyId(request.providerIdempotencyId)
    // The count is taken after pruning, so rows freed by pruneForCapacity make room; at
    // maximumRows or above, journalFail is called with Capacity.
    if (dao.count() >= maximumRows) {
        journalFail(WalletKnsMediaUploadJournalFailure.Capacity)
    }
    val handle = uniqueHandle()
    val clear = WalletKnsMediaUploadJournalClearMetadata(
        handle = handle,
        state = WalletKnsMediaUploadJournalState.Staged.storageValue,
        nextAttemptAtMillis = stagedAt,
        retainedUntilMillis = retentionFrom(stagedAt),
        updatedAtMillis = stagedAt,
        createdAtMillis = stagedAt,
    )
    val descriptor = request.descriptor
    // Fields after the provider origin are not known yet at staging time.
    val payload = WalletKnsMediaUploadJournalPayload(
        3,
        handle,
        WalletKnsMediaUploadJournalState.Staged,
        clear.nextAttemptAtMillis,
        clear.retainedUntilMillis,
        stagedAt,
        stagedAt,
        descriptor,
        descriptor.descriptorSha256(),
        descriptor.createdAtMillis,
        descriptor.expiresAtMillis,
        descriptor.requestId,
        descriptor.mediaSha256,
        descriptor.width,
        descriptor.height,
        descriptor.byteCount,
        descriptor.ownerRoute,
        descriptor.identitySequence,
        request.providerIdempotencyId,
        request.providerOrigin,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
    )
    // Validation runs before the insert, so a payload that disagrees with its clear metadata is
    // not written.
    payload.validatePayload(clear)
    dao.insert(entity(clear, payload))
    return clear.toStatus()
}
