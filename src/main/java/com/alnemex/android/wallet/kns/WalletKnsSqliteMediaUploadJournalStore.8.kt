package com.alnemex.android.wallet.kns

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import java.util.Locale
import java.util.UUID

internal class WalletKnsSqliteMediaUploadJournalStore private constructor(
    private val database: WalletKnsMediaUploadJournalDatabase,
    private val encryptionCodec: WalletKnsMediaUploadJournalEncryptionCodec,
    private val gate: WalletKnsMediaUploadJournalGate,
    private val nowMillis: () -> Long,
    private val handleGenerator: () -> String,
    private val maximumRows: Int,
) : WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {
    private enum class MediaChainClaimMode { NewClaim, ExactRetry }

    // The stored payload must repeat every field of the descriptor it was written for.
    private fun validateBinding(
        descriptor: WalletKnsMediaDescriptor,
        payload: WalletKnsMediaUploadJournalPayload,
    ) {
        // The descriptor must pass its own checks before it is compared field by field with the
        // payload. Any mismatch counts as an invalid transition.
        descriptor.validateStatic()
        if (
            descriptor != payload.descriptor ||
                descriptor.descriptorSha256() != payload.descriptorSha256 ||
                descriptor.createdAtMillis != payload.descriptorCreatedAtMillis ||
                descriptor.expiresAtMillis != payload.descriptorExpiresAtMillis ||
                descriptor.requestId != payload.requestId ||
                descriptor.mediaSha256 != payload.mediaSha256 ||
                descriptor.width != payload.width ||
                descriptor.height != payload.height ||
                descriptor.byteCount != payload.byteCount ||
                descriptor.ownerRoute != payload.ownerRoute ||
                descriptor.identitySequence != payload.identitySequence
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    /**
     * The record takes handle, state and times from the clear metadata, and all other fields from
     * the payload.
     */
    private fun WalletKnsMediaUploadJournalPayload.toRecord(
        metadata: WalletKnsMediaUploadJournalClearMetadata,
    ): WalletKnsMediaUploadJournalRecord =
        WalletKnsMediaUploadJournalRecord(
            metadata.toStatus(),
            descriptor,
            descriptorSha256,
            descriptorCreatedAtMillis,
            descriptorExpiresAtMillis,
            requestId,
            mediaSha256,
            width,
            height,
            byteCount,
            ownerRoute,
            identitySequence,
            providerIdempotencyId,
            providerOrigin,
            authorizationId,
            authorizedAtMillis,
            authorizationExpiresAtMillis,
            providerReceiptId,
            providerProofSha256,
            acceptedAtMillis,
            immutableMediaUrl,
            chainIntentSha256,
            pendingRevealHandle,
            chainClaimSourceUpdatedAtMillis,
            chainReservationFingerprintSha256,
            expectedCommitTransactionId,
            expectedRevealTransactionId,
            authoritativeNotAcceptedAtMillis,
        )

    private fun WalletKnsMediaUploadJournalPayload.toAttempt(
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        authorizationId: String,
        authorizationExpiresAtMillis: Long,
    ): WalletKnsMediaUploadAttempt =
        WalletKnsMediaUploadAttempt(
            metadata.toStatus(),
            descriptor,
            descriptorSha256,
            requestId,
            mediaSha256,
            width,
            height,
            byteCount,
            ownerRoute,
            identitySequence,
            providerIdempotencyId,
            providerOrigin ?: journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord),
            authorizationId,
            authorizationExpiresAtMillis,
        )

    private fun WalletKnsMediaUploadJournalClearMetadata.toStatus(): WalletKnsMediaUploadJournalStatus =
        WalletKnsMediaUploadJournalStatus(
            handle,
            this@WalletKnsSqliteMediaUploadJournalStore.state(state),
            nextAttemptAtMillis,
            retainedUntilMillis,
            createdAtMillis,
            updatedAtMillis,
        )

    private fun requireNewWork() {
        // Operations that start new work call this and fail with FeatureDisabled while the gate is
        // off.
        if (!gate.isNewWorkEnabled()) journalFail(WalletKnsMediaUploadJournalFailure.FeatureDisabled)
    }

    private fun validatedNow(): Long =
        nowMillis().also { if (it < 0L) journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput) }

    private fun retentionFrom(value: Long): Long {
        // Rejects times that would overflow once the seven-day retention is added.
        if (value > Long.MAX_VALUE - 604_800_000L) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        return value + 604_800_000L
    }

    private fun transitionTime(candidate: Long, previous: Long): Long {
        if (candidate > previous) return candidate
        // A clock that stalls or runs backwards still yields a strictly later time. For example,
        // candidate 100 with previous 100 gives 101. Only a previous time of Long.MAX_VALUE cannot
        // be advanced, and that case fails.
        if (previous >= Long.MAX_VALUE) journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        return previous + 1L
    }

    private fun state(value: String): WalletKnsMediaUploadJournalState =
        runCatching { WalletKnsMediaUploadJournalState.fromStorageValue(value) }
            .getOrElse { corruptRecord() }

    // Journal errors pass through; any other codec failure marks the record as corrupt.
    private fun <T> codecBoundary(block: () -> T): T =
        try {
            block()
        } catch (throwable: WalletKnsMediaUploadJournalException) {
            throw throwable
        } catch (exception: Exception) {
            corruptRecord()
        }

    companion object {
        // Turns on secure deletion for every connection and refuses schemas newer than this store reads.
        private val HardenedJournalCallback =
            object : RoomDatabase.Callback() {
                override fun onOpen(db: SupportSQLiteDatabase) {
                    applyPragma(db, "PRAGMA secure_delete = ON")
                    if (pragmaValue(db, "PRAGMA user_version") > 1L) {
                        journalFail(WalletKnsMediaUploadJournalFailure.UnsupportedSchema)
                    }
                }
            }

        suspend fun openPersistent(
            context: Context,
            gate: WalletKnsMediaUploadJournalGate = WalletKnsMediaUploadJournalGate.Disabled,
            databaseName: String = "alnemex-wallet-kns-media-upload-journal-v1.db",
            nowMillis: () -> Long = System::currentTimeMillis,
            handleGenerator: () -> String = { UUID.randomUUID().toString().lowercase(Locale.US) },
            maximumRows: Int = 32,
            keyProvider: WalletKnsMediaUploadJournalSecretKeyProvider? = null,
            encryptionCodec: WalletKnsMediaUploadJournalEncryptionCodec? = null,
        ): WalletKnsSqliteMediaUploadJournalStore {
            require(databaseName.isNotBlank())
            // At most one of keyProvider and encryptionCodec may be passed. A supplied codec is
            // used as it is, and a provider is wrapped in the AES-GCM codec.
            require(keyProvider == null || encryptionCodec == null)
            val applicationContext = context.applicationContext
            val databasePath = applicationContext.getDatabasePath(databaseName)
            val exists = databasePath.exists()
            // A new journal file is created only while new work is enabled. An existing file can
            // still be opened when the gate is disabled.
            if (!exists && !gate.isNewWorkEnabled()) {
                journalFail(WalletKnsMediaUploadJournalFailure.FeatureDisabled)
            }
            if (exists) {
                // The file version is read through a plain read-only open so that a newer schema
                // is rejected before Room opens the file.
                validateExistingDatabaseVersion(databasePath)
            }
            val codec =
                encryptionCodec ?: run {
                    val provider =
                        keyProvider
                            ?: AndroidKeystoreWalletKnsMediaUploadJournalKeyProvider(!exists && gate.isNewWorkEnabled())
                    try {
                        // The key is fetched here so that a missing or unusable key fails at open
                        // time as EncryptionUnavailable.
                        provider.key()
                    } catch (exception: Exception) {
                        journalFail(WalletKnsMediaUploadJournalFailure.EncryptionUnavailable)
                    }
                    WalletKnsAesGcmMediaUploadJournalEncryptionCodec(provider)
                }
            val database =
                Room.databaseBuilder(
                    applicationContext,
                    WalletKnsMediaUploadJournalDatabase::class.java,
                    databaseName,
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .addCallback(HardenedJournalCallback)
                    .build()
            val store =
                WalletKnsSqliteMediaUploadJournalStore(
                    database,
                    codec,
                    gate,
                    nowMillis,
                    handleGenerator,
                    maximumRows,
                )
            // Maintenance finishes before any caller receives the store.
            store.ensureStartupMaintenance()
            return store
        }

        suspend fun openInMemory(
            context: Context,
            encryptionCodec: WalletKnsMediaUploadJournalEncryptionCodec,
            gate: WalletKnsMediaUploadJournalGate,
            nowMillis: () -> Long,
            handleGenerator: () -> String = { UUID.randomUUID().toString().lowercase(Locale.US) },
            maximumRows: Int = 32,
        ): WalletKnsSqliteMediaUploadJournalStore {
            val applicationContext = context.applicationContext
            val database =
                Room.inMemoryDatabaseBuilder(
                    applicationContext,
                    WalletKnsMediaUploadJournalDatabase::class.java,
                )
                    .allowMainThreadQueries()
                    .addCallback(HardenedJournalCallback)
                    .build()
            val store =
                WalletKnsSqliteMediaUploadJournalStore(
                    database,
                    encryptionCodec,
                    gate,
                    nowMillis,
                    handleGenerator,
                    maximumRows,
                )
            store.ensureStartupMaintenance()
            return store
        }

        private fun applyPragma(
            db: SupportSQLiteDatabase,
            sql: String,
        ) {
            db.query(sql).use { cursor ->
                while (cursor.moveToNext()) Unit
            }
        }

        @Suppress("SameParameterValue")
        private fun pragmaValue(
            db: SupportSQLiteDatabase,
            sql: String,
        ): Long = pragmaValueOrNull(db, sql) ?: journalFail(WalletKnsMediaUploadJournalFailure.LocalStorage)

        private fun pragmaValueOrNull(
            db: SupportSQLiteDatabase,
            sql: String,
        ): Long? =
            db.query(sql).use { cursor ->
                if (!cursor.moveToFirst()) return null
                cursor.getLong(0)
            }

        private fun validateExistingDatabaseVersion(databaseFile: File) {
            val version =
                try {
                    SQLiteDatabase.openDatabase(
                        databaseFile.path,
                        null,
                        SQLiteDatabase.OPEN_READONLY,
                    ).use { database -> database.version }
                } catch (exception: Exception) {
                    journalFail(WalletKnsMediaUploadJournalFailure.LocalStorage)
                }
            // Version 0, which is a file Room has not yet stamped, and version 1 are accepted.
            if (version <= 1) return
            journalFail(WalletKnsMediaUploadJournalFailure.UnsupportedSchema)
        }
    }
}
