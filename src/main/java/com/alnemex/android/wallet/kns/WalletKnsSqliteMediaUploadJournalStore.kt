package com.alnemex.android.wallet.kns

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alnemex.android.wallet.WalletAddressRoute
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

class WalletKnsSqliteMediaUploadJournalStore(
    private val database: WalletKnsMediaUploadJournalDatabase,
    private val encryptionCodec: WalletKnsMediaUploadJournalEncryptionCodec,
    private val gate: WalletKnsMediaUploadJournalGate = WalletKnsMediaUploadJournalGate.disabled,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val handleGenerator: () -> String = { UUID.randomUUID().toString().lowercase(Locale.US) },
    internal val maximumRows: Int = 32
) : WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {
    internal val dao = database.journalDao()
    private val restartMutex = Mutex()
    @Volatile private var restartRecoveryCompleted = false

    init {
        // The 1..32 range matches the limit bound accepted by recoveryCandidates.
        require(maximumRows in 1..32)
    }

    internal suspend fun backupVerifiedOwnerRoutes(): List<WalletAddressRoute> {
        return database.withTransaction {
            val records = dao.allRecords()
            // More rows than the cap counts as corruption. Every row is decoded inside one
            // transaction, so a single bad row fails the whole backup.
            if (records.size > maximumRows) corruptRecord()
            records.map { decodeAndValidate(it).ownerRoute }
        }
    }

    override suspend fun stage(
        request: WalletKnsMediaUploadStageRequest
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        requireNewWork()
        // One timestamp is used for both descriptor validation and the returned status, so the two
        // checks agree.
        val now = validatedNow()
        request.descriptor.validate(now)
        validateCanonicalUuid(request.providerIdempotencyId)
        validateProviderOrigin(request.providerOrigin)
        return database.withTransaction {
            val owner = request.descriptor.bodyCommitment
            val operation = WalletKnsMediaUploadJournalRecord.operationIdFor(owner)
            val active = dao.activeByOwner(owner) ?: dao.findActiveByOperation(operation.value)
            // An active record found by owner, or by the operation id derived from that owner,
            // makes stage fail rather than reuse or replace it.
            if (active != null) return@withTransaction corruptRecord()
            createNewRecord(now, request, operation).also { dao.insertNew(it) }.publicStatus(now)
        }
    }

    override suspend fun status(handle: String): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        val now = validatedNow()
        return database.withTransaction { requireRecord(now, handle).publicStatus(now) }
    }

    override suspend fun inspect(handle: String): WalletKnsMediaUploadJournalRecord {
        ensureStartupMaintenance()
        val now = validatedNow()
        return database.withTransaction { requireRecord(now, handle).record }
    }

    override suspend fun recoveryCandidates(limit: Int): List<WalletKnsMediaUploadJournalStatus> {
        ensureStartupMaintenance()
        if (limit !in 1..32) journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        val now = validatedNow()
        return database.withTransaction {
            // Keeps only records whose inclusive upload-ticket window does not contain now,
            // meaning the ticket has expired or is not yet valid.
            dao.recoveryCandidates(limit).map { decodeAndValidate(it) }
                .filter { now !in it.record.descriptor.uploadTicketIssuedAt..it.record.descriptor.uploadTicketExpiresAt }
                .map { it.publicStatus(now) }
        }
    }

    companion object {
        const val DatabaseName = "alnemex-wallet-kns-media-upload-journal-v1.db"
        private const val MaximumHandleGenerationAttempts = 8

        // Hardens every opened connection and fails closed if a setting did not take effect.
        private val HardenedJournalCallback = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                val trustedSchemaSupported = pragmaValueOrNull(db, "PRAGMA trusted_schema") != null
                if (trustedSchemaSupported) {
                    applyPragma(db, "PRAGMA trusted_schema = OFF")
                }
                applyPragma(db, "PRAGMA foreign_keys = ON")
                applyPragma(db, "PRAGMA secure_delete = ON")
                applyPragma(db, "PRAGMA synchronous = FULL")
                applyPragma(db, "PRAGMA journal_size_limit = 1048576")
                applyPragma(db, "PRAGMA wal_autocheckpoint = 64")
                if ((trustedSchemaSupported && pragmaValue(db, "PRAGMA trusted_schema") != 0L) ||
                    pragmaValue(db, "PRAGMA foreign_keys") != 1L ||
                    pragmaValue(db, "PRAGMA secure_delete") != 1L ||
                    pragmaValue(db, "PRAGMA synchronous") != 2L ||
                    pragmaValue(db, "PRAGMA journal_size_limit") != 1048576L ||
                    pragmaValue(db, "PRAGMA wal_autocheckpoint") != 64L
                ) {
                    journalFail(WalletKnsMediaUploadJournalFailure.LocalStorage)
                }
            }
        }
    }
}
