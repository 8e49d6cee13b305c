package com.alnemex.android.wallet.kns

import java.util.Locale

class WalletKnsSqliteMediaUploadJournalStore(
    private val encryptionCodec: WalletKnsMediaUploadJournalEncryptionCodec,
    private val handleGenerator: () -> String,
    internal val maximumRows: Int,
    internal val dao: WalletKnsMediaUploadJournalDao,
) : WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {

    internal suspend fun transitionExact(
        entity: WalletKnsMediaUploadJournalEntity,
        payload: WalletKnsMediaUploadJournalPayload,
        newState: WalletKnsMediaUploadJournalState,
        atMillis: Long,
    ): WalletKnsMediaUploadJournalClearMetadata {
        val updatedAtMillis = transitionTime(atMillis, entity.updatedAtMillis)
        // The retention deadline and creation time are carried over from the stored record.
        val metadata =
            entity.clearMetadata().copy(
                state = newState.storageValue,
                nextAttemptAtMillis = updatedAtMillis,
                updatedAtMillis = updatedAtMillis,
            )
        val transitionedPayload =
            payload.copy(
                state = newState,
                nextAttemptAtMillis = metadata.nextAttemptAtMillis,
                retainedUntilMillis = metadata.retainedUntilMillis,
                createdAtMillis = metadata.createdAtMillis,
                updatedAtMillis = metadata.updatedAtMillis,
            )
        // Validated before encryption, so an inconsistent payload is never written.
        validatePayload(transitionedPayload, metadata)
        // A compare-and-set: the row is updated only if it still has the state and update time
        // read earlier, so any other write in between yields a count other than 1 and a Conflict.
        val transitioned =
            dao.transition(
                handle = entity.handle,
                expectedState = entity.state,
                expectedUpdatedAtMillis = entity.updatedAtMillis,
                nextState = metadata.state,
                nextAttemptAtMillis = metadata.nextAttemptAtMillis,
                retainedUntilMillis = metadata.retainedUntilMillis,
                recordedAtMillis = metadata.updatedAtMillis,
                encryptedPayload = encrypt(transitionedPayload, metadata),
            )
        if (transitioned != 1) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        return metadata
    }

    internal suspend fun pruneSafeExpired(now: Long) {
        for (candidate in dao.safeExpired(now)) {
            // One undecodable record throws and stops the whole prune.
            if (isProtectedMediaChainCompletion(decodeAndValidate(candidate))) continue
            val deleted = dao.deleteExact(
                handle = candidate.handle,
                state = candidate.state,
                updatedAtMillis = candidate.updatedAtMillis,
            )
            if (deleted != 1) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
        }
    }

    internal suspend fun pruneForCapacity(now: Long) {
        pruneSafeExpired(now)

        // Deletes the first unprotected terminal record, one at a time, until the journal is below capacity.
        while (dao.count() >= maximumRows) {
            // Returns with the journal still at or above capacity when every terminal record is
            // protected. If maximumRows is zero or less, this runs until no unprotected terminal
            // record remains.
            val candidate =
                dao.terminalRecords().firstOrNull { !isProtectedMediaChainCompletion(decodeAndValidate(it)) }
                    ?: return
            val deleted = dao.deleteExact(
                handle = candidate.handle,
                state = candidate.state,
                updatedAtMillis = candidate.updatedAtMillis,
            )
            if (deleted != 1) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
        }
    }

    internal suspend fun requireUniqueProviderIdempotencyId(value: String) {
        // Decrypts every record, so one corrupt row makes this check fail.
        dao.allRecords()
            .forEach { entity ->
            if (decodeAndValidate(entity).providerIdempotencyId == value) {
                journalFail(WalletKnsMediaUploadJournalFailure.DuplicateOperation)
            }
        }
    }

    // Tries a bounded number of generated handles and fails with a conflict if none is a free canonical UUID.
    internal suspend fun uniqueHandle(): String {
        repeat(8) {
            // Lowercasing with a fixed locale keeps the handle independent of the device locale.
            val generated = handleGenerator().trim().lowercase(Locale.US)
            if (isCanonicalUuid(generated) && dao.record(generated) == null) return generated
        }
        journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
    }

    internal suspend fun requiredRecord(handle: String): WalletKnsMediaUploadJournalEntity {
        // A malformed handle is reported as NotFound without a database lookup.
        if (!isCanonicalUuid(handle)) journalFail(WalletKnsMediaUploadJournalFailure.NotFound)
        return dao.record(handle) ?: journalFail(WalletKnsMediaUploadJournalFailure.NotFound)
    }

    internal fun entity(
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload,
    ): WalletKnsMediaUploadJournalEntity =
        WalletKnsMediaUploadJournalEntity(
            handle = metadata.handle,
            state = metadata.state,
            nextAttemptAtMillis = metadata.nextAttemptAtMillis,
            retainedUntilMillis = metadata.retainedUntilMillis,
            createdAtMillis = metadata.createdAtMillis,
            updatedAtMillis = metadata.updatedAtMillis,
            encryptedPayload = encrypt(payload, metadata),
        )

    private fun encrypt(
        payload: WalletKnsMediaUploadJournalPayload,
        metadata: WalletKnsMediaUploadJournalClearMetadata,
    ): ByteArray =
        try {
            encryptionCodec.encrypt(
                plaintext = WalletKnsMediaUploadJournalPayloadCodec.encode(payload),
                associatedData = WalletKnsMediaUploadJournalAadCodec.encode(metadata),
            )
        } catch (failure: WalletKnsMediaUploadJournalException) {
            // Journal failures pass through unchanged, and any other codec error is reported as a
            // corrupt record.
            throw failure
        } catch (
            @Suppress("TooGenericExceptionCaught")
            _: Exception,
        ) {
            corruptRecord()
        }

    internal fun decodeAndValidate(entity: WalletKnsMediaUploadJournalEntity): WalletKnsMediaUploadJournalPayload {
        // The associated data is rebuilt from the stored clear columns, so a row whose columns no
        // longer match its ciphertext fails decryption and is reported as corrupt.
        val metadata = entity.clearMetadata()
        val encodedPayload = try { encryptionCodec.decrypt(entity.encryptedPayload, WalletKnsMediaUploadJournalAadCodec.encode(metadata)) } catch (failure: WalletKnsMediaUploadJournalException) { throw failure } catch(_: Exception) { corruptRecord() }
        val payload = try { WalletKnsMediaUploadJournalPayloadCodec.decode(encodedPayload) } catch (failure: WalletKnsMediaUploadJournalException) { throw failure } catch(_: Exception) { corruptRecord() }
        // Decrypts and decodes the stored payload before validating it against its clear metadata.
        validatePayload(payload, metadata); return payload
    }
}
