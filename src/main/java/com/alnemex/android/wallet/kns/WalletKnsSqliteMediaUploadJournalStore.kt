/*
 * Keeps a bounded journal of media uploads in a Room database: each row stores clear metadata
 * columns and a payload encrypted with those columns as associated data, so the columns and the
 * payload cannot be mixed between rows. Every public operation first runs the once-per-instance
 * startup maintenance, then checks the gate if it starts new work, then samples and checks the
 * clock, and finally does its read or state change inside one Room transaction. State changes
 * compare the stored handle, state and updatedAtMillis before writing, so a caller holding a stale
 * timestamp gets Conflict. The media chain calls pass the preparation and the pending reveal
 * store's reservation to the journal, which cross-checks each field before it issues execution
 * tickets, completion receipts and cleanup acknowledgements. The two factories harden each
 * connection through an open callback and close the store if its first maintenance pass fails.
 */
package com.alnemex.android.wallet.kns

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alnemex.android.wallet.WalletAddressRoute
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every failure is raised through journalFail with a WalletKnsMediaUploadJournalFailure value.
 * Storage or decoding problems become CorruptRecord, stale timestamps become Conflict, and calls
 * that do not fit the record's state or bindings become InvalidTransition. The clock and handle
 * generator are injected, and maximumRows must stay within 1..32 as enforced in init.
 */
class WalletKnsSqliteMediaUploadJournalStore(
    private val database: WalletKnsMediaUploadJournalDatabase,
    private val encryptionCodec: WalletKnsMediaUploadJournalEncryptionCodec,
    private val gate: WalletKnsMediaUploadJournalGate = WalletKnsMediaUploadJournalGate.Disabled,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val handleGenerator: () -> String = { UUID.randomUUID().toString().lowercase(Locale.US) },
    internal val maximumRows: Int = 32
) : WalletKnsMediaUploadJournalStore, WalletKnsMediaDownloadTicketIssuer, AutoCloseable {
    // A single DAO instance is shared by every transaction body, so all reads and writes go
    // through the same Room database as database.withTransaction.
    internal val dao = database.journalDao()
    // Serialises the first startup maintenance so that concurrent first callers cannot both run
    // the expiry and prune pass.
    private val restartMutex = Mutex()
    // Volatile so the unlocked fast-path read in ensureStartupMaintenance sees the true value
    // written under restartMutex by another coroutine.
    @Volatile private var restartRecoveryCompleted = false

    // Declared as returning Nothing, so it can sit on the right of an elvis or in an expression
    // branch where a value is expected.
    @SensitiveAndroidWallet
    internal fun corruptRecord(): Nothing =
        journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord)

    init {
        // The upper bound matches the 1..32 limit accepted by recoveryCandidates and
        // pendingMediaChainCleanupReceipts, so a single call can list every row.
        require(maximumRows in 1..32)
    }

    // Reads every row in one transaction and decrypts and validates each one, so a single corrupt
    // row fails the whole call instead of being skipped.
    internal suspend fun backupVerifiedOwnerRoutes(): List<WalletAddressRoute> {
        return database.withTransaction {
            val records = dao.allRecords()
            // More rows than maximumRows cannot come from the capacity pruning path, so an
            // oversized table is reported as corruption before any row is decrypted.
            if (records.size > maximumRows) corruptRecord()
            records.map { decodeAndValidate(it).ownerRoute }
        }
    }

    // The checks are ordered cheapest first and run before the transaction opens: maintenance,
    // gate, clock, descriptor freshness against that same now, then the UUID and origin format.
    // Only input that passes all of them reaches the transactional stage overload.
    override suspend fun stage(
        request: WalletKnsMediaUploadStageRequest
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        requireNewWork()
        val now = validatedNow()
        // The descriptor is checked against the same now that the transaction later records, so a
        // descriptor that expires between the check and the write cannot slip through.
        request.descriptor.validate(now)
        validateCanonicalUuid(request.providerIdempotencyId)
        validateProviderOrigin(request.providerOrigin)
        // This resolves to the private stage(now, request) overload, which runs with the open
        // transaction as its context.
        return database.withTransaction { stage(now, request) }
    }

    // Does not consult the gate, so records staged before the feature was disabled can still be
    // read.
    override suspend fun status(handle: String): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        val now = validatedNow()
        return database.withTransaction { status(now, handle) }
    }

    // Returns the full decoded record instead of only the status. Like status, it needs no
    // new-work admission.
    override suspend fun inspect(handle: String): WalletKnsMediaUploadJournalRecord {
        ensureStartupMaintenance()
        val now = validatedNow()
        return database.withTransaction { inspectRecord(handle, now) }
    }

    override suspend fun recoveryCandidates(limit: Int): List<WalletKnsMediaUploadJournalStatus> {
        ensureStartupMaintenance()
        // Rejects limits outside 1..32 before maintenance or clock use. For example, 0 or 33 fails
        // with InvalidInput.
        if (limit !in 1..32) journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        val now = validatedNow()
        return database.withTransaction { recoveryCandidates(now, limit) }
    }

    companion object {
        /**
         * Matches the default databaseName of openPersistent, so a store opened without a name
         * uses this file.
         */
        const val DatabaseName = "alnemex-wallet-kns-media-upload-journal-v1.db"
        private const val MaximumHandleGenerationAttempts = 8

        // Hardens every opened connection and fails closed if a setting did not take effect.
        private val HardenedJournalCallback = object : RoomDatabase.Callback() {
            // Room calls this for each connection it opens. Because any journalFail here throws
            // out of onOpen, a connection that cannot be hardened is never used.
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
                // A file stamped by a newer schema (user_version 2 or more) is refused on every
                // open, not just at the first one, so a mixed upgrade cannot be served.
                if (pragmaValue(db, "PRAGMA user_version") > 1L) {
                    journalFail(WalletKnsMediaUploadJournalFailure.UnsupportedSchema)
                }
                // Each setting is read back after being applied. synchronous FULL reads back as 2,
                // and the size limit is 1 MiB (1_048_576 bytes). Any value that did not stick
                // fails the open with LocalStorage.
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

        /**
         * Opens the file-backed journal. It validates the file's version, resolves an encryption
         * codec, builds Room with WAL and the hardening callback, and runs startup maintenance
         * before returning. A caller gets a store only when all of these succeed.
         */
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
            // A caller may pass a key provider or a ready codec, but not both. When neither is
            // given, an Android Keystore provider is created.
            require(keyProvider == null || encryptionCodec == null)
            val applicationContext = context.applicationContext
            val databasePath = applicationContext.getDatabasePath(databaseName)
            val exists = databasePath.exists()
            // A missing file while the gate refuses new work fails with FeatureDisabled before any
            // file or key can be created, so a disabled feature leaves no new state behind.
            if (!exists && !gate.isNewWorkEnabled()) {
                journalFail(WalletKnsMediaUploadJournalFailure.FeatureDisabled)
            }
            if (exists) {
                // Runs before Room opens the file, so a newer schema is refused by a plain
                // read-only open rather than by Room's own version handling.
                validateExistingDatabaseVersion(databasePath)
            }
            val codec =
                encryptionCodec ?: run {
                    val provider =
                        keyProvider
                            ?: AndroidKeystoreWalletKnsMediaUploadJournalKeyProvider(!exists && gate.isNewWorkEnabled())
                    try {
                        // The key is fetched eagerly and the result discarded. Any failure then
                        // surfaces at open time as EncryptionUnavailable instead of on the first
                        // write.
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
            try {
                // Forces the first transaction to run now. That opens the connection, which
                // triggers the callback, and performs expiry and pruning. Any error is therefore
                // raised here.
                store.ensureStartupMaintenance()
            } catch (failure: Throwable) {
                // The store is closed before rethrowing so a failed open does not leak the Room
                // database. A failure while closing is swallowed so the original failure is the
                // one thrown.
                runCatching { store.close() }
                throw failure
            }
            return store
        }

        /**
         * Builds an in-memory journal with the same hardening callback. It skips the file
         * existence check, the version check and the gate check, needs an explicit codec, and
         * allows queries on the main thread.
         */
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
            try {
                store.ensureStartupMaintenance()
            } catch (failure: Throwable) {
                runCatching { store.close() }
                throw failure
            }
            return store
        }

        /**
         * Runs the statement through query and steps the cursor to its end, so the statement is
         * fully executed whether or not it returns a row.
         */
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

        /**
         * Reads column 0 of the first row. If the result is empty it returns null from the whole
         * function through the non-local return inside use.
         */
        private fun pragmaValueOrNull(
            db: SupportSQLiteDatabase,
            sql: String,
        ): Long? =
            db.query(sql).use { cursor ->
                if (!cursor.moveToFirst()) return null
                cursor.getLong(0)
            }

        /**
         * Opening the file read-only with the platform API reads its user_version without Room.
         * Any error opening it is reported as LocalStorage.
         */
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
            // Versions 0 and 1 are accepted. 0 is the version of a file that has never been
            // stamped.
            if (version <= 1) return
            journalFail(WalletKnsMediaUploadJournalFailure.UnsupportedSchema)
        }
    }

    // Decides whether a chain claim writes a new claim or only re-reads a claim that was already
    // persisted for the same reservation.
    internal enum class MediaChainClaimMode {
        NewClaim,
        ExactRetry,
    }

    // The authorization's freshness is checked against the sampled now before the transaction. The
    // AuthorizeUpload command then receives the store, the expected timestamp and the same now.
    override suspend fun authorize(
        handle: String,
        expectedUpdatedAtMillis: Long,
        descriptor: WalletKnsMediaDescriptor,
        authorization: WalletKnsMediaAuthorization,
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        requireNewWork()
        val nowMillis = validatedNow()
        authorization.validateFreshness(descriptor, nowMillis)
        return database.withTransaction {
            AuthorizeUpload(this, handle, expectedUpdatedAtMillis, descriptor, authorization, nowMillis)()
        }
    }

    // Requires new-work admission, because it starts a network attempt. The result is an attempt
    // object, not just a status.
    override suspend fun beginUpload(
        handle: String,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaUploadAttempt {
        ensureStartupMaintenance()
        requireNewWork()
        val nowMillis = validatedNow()
        return database.withTransaction {
            BeginUploadAttempt(this, handle, expectedUpdatedAtMillis, nowMillis)()
        }
    }

    // Skips the gate so an interrupted upload can still be marked unknown after the feature is
    // switched off. Startup expiry uses the same transactional helper for stale Uploading rows.
    override suspend fun markUploadOutcomeUnknown(
        handle: String,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        val nowMillis = validatedNow()
        return database.withTransaction {
            markUploadOutcomeUnknownStatus(handle, expectedUpdatedAtMillis, nowMillis)
        }
    }

    // Only a record still in Uploading may take a receipt through this path. The shared
    // recordAccepted does the transition.
    override suspend fun recordUploadAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaUploadJournalStatus = recordAccepted(
        handle = handle,
        expectedUpdatedAtMillis = expectedUpdatedAtMillis,
        expectedState = WalletKnsMediaUploadJournalState.Uploading,
        verifiedReceipt = verifiedReceipt,
    )

    // Accepts the same verified receipt shape, but only for a record in UnknownOutcome, that is,
    // one whose attempt was lost.
    override suspend fun reconcileAuthoritativelyAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaUploadJournalStatus = recordAccepted(
        handle = handle,
        expectedUpdatedAtMillis = expectedUpdatedAtMillis,
        expectedState = WalletKnsMediaUploadJournalState.UnknownOutcome,
        verifiedReceipt = verifiedReceipt,
    )

    override suspend fun reconcileAuthoritativelyNotAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        accepted: WalletKnsMediaAuthoritativeNotAccepted,
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        validateCanonicalUuid(accepted.authorizationId)
        validateCanonicalUuid(accepted.providerIdempotencyId)
        val nowMillis = validatedNow()
        // checkedAtMillis must lie in 0..now. With now 5_000, a value of 5_001 or -1 fails with
        // InvalidInput.
        if (accepted.checkedAtMillis < 0L || accepted.checkedAtMillis > nowMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        return database.withTransaction {
            reconcileAuthoritativelyNotAccepted(handle, expectedUpdatedAtMillis, accepted, nowMillis)
        }
    }

    // The first transaction only decides the claim mode. For an exact retry the reservation
    // already held by the pending reveal store is read back. Otherwise admission is checked and a
    // new reservation is staged. The reservation is then checked against the preparation and
    // handed to claimPersistedMediaChainExecution, which writes or re-reads the claim.
    suspend fun claimMediaChainExecution(
        preparation: WalletKnsVerifiedMediaChainPreparation,
        expectedUpdatedAtMillis: Long,
        pendingRevealStore: WalletKnsSqlitePendingRevealRecoveryStore,
    ): WalletKnsMediaChainExecutionTicket {
        validatePreparation(preparation)
        if (expectedUpdatedAtMillis < 0L) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        // Deciding the mode in its own transaction keeps the journal transaction closed while the
        // pending reveal store is called.
        val mode = database.withTransaction {
            claimMediaChainMode(preparation, expectedUpdatedAtMillis)
        }
        // An exact retry inspects the already staged reservation instead of staging new work.
        val reservation = if (mode == MediaChainClaimMode.ExactRetry) {
            pendingRevealStore.inspectMediaChainReservation(
                recoveryHandle = preparation.uploadJournalHandle,
            )
        } else {
            requireNewWork()
            pendingRevealStore.stageMediaChainReservation(preparation)
        }
        // Checked before the claim, so a reservation that does not match the preparation never
        // reaches the journal write.
        validatePendingReservation(reservation, preparation)
        return claimPersistedMediaChainExecution(
            reservation = reservation,
            expectedUpdatedAtMillis = expectedUpdatedAtMillis,
        )
    }

    // The first transaction classifies the reservation. An exact retry goes straight to recovery.
    // A new claim needs admission and a second transaction. If that second transaction loses a
    // race (Conflict) or finds the record already moved (InvalidTransition), it falls back to
    // exact recovery, which succeeds only if the stored claim matches this reservation.
    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
    public suspend fun claimPersistedMediaChainExecution(
        reservation: WalletKnsPersistedMediaChainReservation,
        expectedUpdatedAtMillis: Long,
    ): WalletKnsMediaChainExecutionTicket {
        validatePersistedReservation(reservation)
        if (expectedUpdatedAtMillis < 0L) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        // The mode check and the write run in separate transactions, so the record can change
        // between them. The catch below handles that gap.
        val mode = database.withTransaction { claimPersistedMediaChainMode(reservation, expectedUpdatedAtMillis) }
        if (mode == MediaChainClaimMode.ExactRetry) {
            // Exact replay skips new-work admission.
            return recoverExactMediaChainTicket(reservation, expectedUpdatedAtMillis)
        }
        requireNewWork()
        return try {
            val now = validatedNow()
            database.withTransaction {
                claimPersistedMediaChainExecution(reservation, expectedUpdatedAtMillis, now)
            }
        } catch (failure: WalletKnsMediaUploadJournalException) {
            if (
                failure.failure == WalletKnsMediaUploadJournalFailure.Conflict ||
                failure.failure == WalletKnsMediaUploadJournalFailure.InvalidTransition
            ) {
                // A conflicting or invalid claim falls back to exact replay.
                recoverExactMediaChainTicket(reservation, expectedUpdatedAtMillis)
            } else {
                // Other journal failures, such as CorruptRecord or NotFound, are not retried as
                // recovery.
                throw failure
            }
        }
    }

    // Rebuilds a ticket for a handle whose claim already exists. The journal transaction runs
    // first so an invalid or missing journal record fails before the other store is touched.
    public suspend fun recoverMediaChainExecutionTicket(
        uploadJournalHandle: String,
        pendingRevealStore: WalletKnsSqlitePendingRevealRecoveryStore,
    ): WalletKnsMediaChainExecutionTicket {
        ensureStartupMaintenance()
        // The journal transaction runs before the reservation is read from the pending reveal store.
        database.withTransaction {
            recoverMediaChainExecutionTicket(uploadJournalHandle)
        }
        val reservation =
            pendingRevealStore.inspectMediaChainReservation(uploadJournalHandle)
        validatePersistedReservation(reservation)
        // Passing null skips the source timestamp comparison, because this caller has no expected
        // value. The reservation and the stored claim still have to match field by field.
        return recoverExactMediaChainTicket(reservation, expectedSourceUpdatedAtMillis = null)
    }

    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
    override suspend fun completeMediaChainExecution(
        authorization: WalletKnsMediaChainRevealCompletionAuthorization,
    ): WalletKnsMediaChainCompletionReceipt {
        // A provenance check that throws is treated exactly like one that returns false.
        val valid = try {
            authorization.hasValidProvenance()
        } catch (_: Throwable) {
            false
        }
        if (!valid) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        // Completion skips new-work admission.
        val now = validatedNow()
        // The completion and its timestamp are written in one transaction with the now sampled
        // just before.
        return database.withTransaction {
            completeMediaChainExecution(authorization, now)
        }
    }

    override suspend fun mediaChainCompletionReceipt(
        handle: String,
    ): WalletKnsMediaChainCompletionReceipt {
        ensureStartupMaintenance()
        return database.withTransaction {
            // A missing receipt, not only a missing record, is reported as NotFound.
            loadMediaChainCompletionReceipt(handle) ?: journalFail(WalletKnsMediaUploadJournalFailure.NotFound)
        }
    }

    // Issues a download ticket by checking the verified receipt against the stored record inside
    // the transaction.
    override suspend fun mediaDownloadTicket(
        handle: String,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaDownloadTicket {
        ensureStartupMaintenance()
        // The clock is sampled after startup maintenance and before the transaction starts.
        val now = validatedNow()
        return database.withTransaction {
            loadMediaDownloadTicket(handle, verifiedReceipt, now)
        }
    }

    override suspend fun pendingMediaChainCleanupReceipts(
        limit: Int,
    ): List<WalletKnsMediaChainCompletionReceipt> {
        // Uses the same 1..32 limit as recoveryCandidates, checked before any maintenance or
        // database work.
        if (limit !in 1..32) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        return database.withTransaction {
            loadPendingMediaChainCleanupReceipts(limit)
        }
    }

    override suspend fun acknowledgeMediaChainCleanup(
        receipt: WalletKnsMediaChainCleanupReceipt
    ): WalletKnsMediaUploadJournalStatus {
        // runCatching turns a throwing provenance check into false, so it is rejected with
        // InvalidInput.
        if (!runCatching { receipt.hasValidProvenance() }.getOrDefault(false)) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        ensureStartupMaintenance()
        val now = validatedNow()
        // Not wrapped in database.withTransaction here. The command object receives the store and
        // the sampled now and does its own database work.
        return ChainCleanupAcknowledgement(this, receipt, now)()
    }

    override suspend fun cancelSafe(
        handle: String,
        expectedUpdatedAtMillis: Long
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        val now = validatedNow()
        // Needs no new-work admission, so a record can still be cancelled while the feature is
        // disabled.
        return SafeCancel(this, handle, expectedUpdatedAtMillis, now)()
    }

    // Closes the Room database. Later calls on the store need an open database and will fail.
    override fun close() {
        database.close()
    }

    // Shared by the two receipt paths. Only expectedState differs, and it decides which prior
    // state may accept the receipt.
    private suspend fun recordAccepted(
        handle: String,
        expectedUpdatedAtMillis: Long,
        expectedState: WalletKnsMediaUploadJournalState,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification
    ): WalletKnsMediaUploadJournalStatus {
        ensureStartupMaintenance()
        val now = validatedNow()
        return database.withTransaction {
            recordAccepted(handle, expectedUpdatedAtMillis, expectedState, verifiedReceipt, now)
        }
    }

    // Re-reads and validates the stored record, requires ChainPending, and checks the stored claim
    // timestamp against the optional expected value. It then checks that the persisted bindings
    // and the pending reservation agree before issuing a ticket from the stored metadata.
    private suspend fun recoverExactMediaChainTicket(
        reservation: WalletKnsPersistedMediaChainReservation,
        expectedSourceUpdatedAtMillis: Long?
    ): WalletKnsMediaChainExecutionTicket {
        validatePersistedReservation(reservation)
        return database.withTransaction {
            val existing = requiredRecord(reservation.uploadJournalHandle)
            val claimed = decodeAndValidate(existing)
            // Only a claimed, not yet completed record can yield an execution ticket. Completed or
            // earlier states fail with InvalidTransition.
            if (claimed.state != WalletKnsMediaUploadJournalState.ChainPending) {
                journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
            }
            val sourceUpdatedAtMillis = claimed.chainClaimSourceUpdatedAtMillis
                ?: corruptRecord()
            if (expectedSourceUpdatedAtMillis != null &&
                sourceUpdatedAtMillis != expectedSourceUpdatedAtMillis
            ) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
            // The stored claim timestamp is passed as the expected value, so this call checks the
            // field bindings. The source timestamp has already been compared above.
            claimed.validateClaimedMediaBinding(reservation, sourceUpdatedAtMillis)
            validatePendingReservation(reservation, claimed)
            // The ticket is built from the row's own clear metadata, so its updatedAtMillis is the
            // persisted claim time rather than the current clock.
            issueMediaChainTicket(existing.clearMetadata(), claimed, reservation)
        }
    }

    private fun validatePreparation(
        preparation: WalletKnsVerifiedMediaChainPreparation
    ) {
        // A provenance check that throws counts as invalid input.
        if (!runCatching { preparation.hasValidProvenance() }.getOrDefault(false)) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
    }

    // Besides provenance, the reservation's journal handle and recovery handle must be identical.
    // For example, a reservation whose recovery handle differs from its journal handle fails with
    // InvalidInput.
    private fun validatePersistedReservation(
        reservation: WalletKnsPersistedMediaChainReservation
    ) {
        if (!runCatching { reservation.hasValidProvenance() }.getOrDefault(false) ||
            reservation.uploadJournalHandle != reservation.recoveryHandle
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
    }

    // Compares an UploadAccepted payload with a verified preparation: identity, descriptor,
    // provider receipt and URL fields, plus the reference's own check that it matches this profile
    // field update. Any difference is InvalidTransition.
    internal fun WalletKnsMediaUploadJournalPayload.validateUploadAcceptedMediaBinding(
        preparation: WalletKnsVerifiedMediaChainPreparation
    ) {
        val verified = preparation.verifiedMediaReference
        if (
            handle != preparation.uploadJournalHandle ||
            descriptorSha256 != verified.descriptorSha256 ||
            providerProofSha256 != verified.providerProofSha256 ||
            ownerRoute != preparation.ownerRoute ||
            identitySequence != preparation.identitySequence ||
            descriptor.ownerRoute != preparation.ownerRoute ||
            descriptor.identitySequence != preparation.identitySequence ||
            descriptor.assetId != preparation.assetId ||
            descriptor.kind.profileFieldKey != preparation.profileFieldKey ||
            immutableMediaUrl != preparation.immutableMediaUrl ||
            providerIdempotencyId != verified.providerIdempotencyId ||
            providerOrigin != verified.providerOrigin ||
            providerReceiptId != verified.receiptId ||
            acceptedAtMillis != verified.acceptedAtMillis ||
            !verified.matchesProfileFieldUpdate(
                ownerRoute = preparation.ownerRoute,
                identitySequence = preparation.identitySequence,
                assetId = preparation.assetId,
                fieldKey = preparation.profileFieldKey,
                imageUrl = preparation.immutableMediaUrl
            )
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    // The binding is checked before the claim timestamp. A payload for other media therefore fails
    // with InvalidTransition even when its timestamp is also stale, and a timestamp mismatch alone
    // yields Conflict.
    internal fun WalletKnsMediaUploadJournalPayload.validateClaimedMediaBinding(
        preparation: WalletKnsVerifiedMediaChainPreparation,
        expectedSourceUpdatedAtMillis: Long
    ) {
        validateUploadAcceptedMediaBinding(preparation)
        if (chainClaimSourceUpdatedAtMillis != expectedSourceUpdatedAtMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        if (
            chainIntentSha256 != preparation.chainIntentSha256 ||
            pendingRevealHandle != preparation.uploadJournalHandle ||
            chainReservationFingerprintSha256 != preparation.reservationFingerprint ||
            expectedCommitTransactionId != preparation.expectedCommitTransactionId ||
            expectedRevealTransactionId != preparation.expectedRevealTransactionId
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    // The reservation overload compares only the fields a reservation carries. The provider
    // idempotency id, origin, receipt id and accepted time are not part of it.
    internal fun WalletKnsMediaUploadJournalPayload.validateUploadAcceptedMediaBinding(
        reservation: WalletKnsPersistedMediaChainReservation
    ) {
        validatePersistedReservation(reservation)
        if (
            handle != reservation.uploadJournalHandle ||
            descriptorSha256 != reservation.descriptorSha256 ||
            providerProofSha256 != reservation.providerProofSha256 ||
            ownerRoute != reservation.route ||
            identitySequence != reservation.identitySequence ||
            descriptor.ownerRoute != reservation.route ||
            descriptor.identitySequence != reservation.identitySequence ||
            descriptor.assetId != reservation.assetId ||
            descriptor.kind.profileFieldKey != reservation.profileFieldKey ||
            immutableMediaUrl != reservation.immutableMediaUrl
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    // Same ordering as the preparation overload: media binding, then the claim source timestamp
    // (Conflict), then the chain fields (InvalidTransition).
    internal fun WalletKnsMediaUploadJournalPayload.validateClaimedMediaBinding(
        reservation: WalletKnsPersistedMediaChainReservation,
        expectedSourceUpdatedAtMillis: Long
    ) {
        validateUploadAcceptedMediaBinding(reservation)
        if (chainClaimSourceUpdatedAtMillis != expectedSourceUpdatedAtMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        if (
            chainIntentSha256 != reservation.chainIntentSha256 ||
            pendingRevealHandle != reservation.recoveryHandle ||
            chainReservationFingerprintSha256 != reservation.reservationFingerprintSha256 ||
            expectedCommitTransactionId != reservation.expectedCommitTransactionId ||
            expectedRevealTransactionId != reservation.expectedRevealTransactionId
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
    }

    // Requires the persisted reservation to agree field by field with the preparation, including
    // the media reference hash, before a claim is attempted.
    private fun validatePendingReservation(
        reservation: WalletKnsPersistedMediaChainReservation,
        preparation: WalletKnsVerifiedMediaChainPreparation
    ) {
        validatePersistedReservation(reservation)
        val consistent =
            reservation.mediaReferenceSha256 == preparation.verifiedMediaReference.referenceSha256 &&
                reservation.descriptorSha256 == preparation.verifiedMediaReference.descriptorSha256 &&
                reservation.providerProofSha256 == preparation.verifiedMediaReference.providerProofSha256 &&
                reservation.recoveryHandle == preparation.uploadJournalHandle &&
                reservation.route == preparation.ownerRoute &&
                reservation.identitySequence == preparation.identitySequence &&
                reservation.assetId == preparation.assetId &&
                reservation.profileFieldKey == preparation.profileFieldKey &&
                reservation.immutableMediaUrl == preparation.immutableMediaUrl &&
                reservation.chainIntentSha256 == preparation.chainIntentSha256 &&
                reservation.reservationFingerprintSha256 == preparation.reservationFingerprint &&
                reservation.expectedCommitTransactionId == preparation.expectedCommitTransactionId &&
                reservation.expectedRevealTransactionId == preparation.expectedRevealTransactionId
        if (!consistent) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    // Checks a reservation against a stored payload. The recovery handle must equal both the
    // journal handle and the payload's pending reveal handle.
    private fun validatePendingReservation(
        reservation: WalletKnsPersistedMediaChainReservation,
        payload: WalletKnsMediaUploadJournalPayload
    ) {
        validatePersistedReservation(reservation)
        val consistent =
            reservation.recoveryHandle == payload.handle &&
                reservation.recoveryHandle == payload.pendingRevealHandle &&
                reservation.route == payload.ownerRoute &&
                reservation.identitySequence == payload.identitySequence &&
                reservation.chainIntentSha256 == payload.chainIntentSha256 &&
                reservation.reservationFingerprintSha256 == payload.chainReservationFingerprintSha256 &&
                reservation.expectedCommitTransactionId == payload.expectedCommitTransactionId &&
                reservation.expectedRevealTransactionId == payload.expectedRevealTransactionId
        if (!consistent) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    // The payload and the metadata come from the same row. A state or timestamp mismatch between
    // them, or a missing claim field, is therefore reported as corruption, not as a caller error.
    internal fun issueMediaChainTicket(
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload,
        reservation: WalletKnsPersistedMediaChainReservation
    ): WalletKnsMediaChainExecutionTicket {
        validatePendingReservation(reservation, payload)
        if (
            payload.state != WalletKnsMediaUploadJournalState.ChainPending ||
            metadata.state != WalletKnsMediaUploadJournalState.ChainPending.storageValue ||
            payload.handle != metadata.handle ||
            payload.updatedAtMillis != metadata.updatedAtMillis
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord)
        }
        return WalletKnsMediaChainExecutionTicket.issue(
            WalletKnsMediaChainExecutionTicketIssuanceSeal,
            payload.handle,
            metadata.updatedAtMillis,
            payload.chainClaimSourceUpdatedAtMillis
                ?: corruptRecord(),
            payload.pendingRevealHandle ?: corruptRecord(),
            payload.chainIntentSha256 ?: corruptRecord(),
            payload.chainReservationFingerprintSha256 ?: corruptRecord(),
            payload.expectedCommitTransactionId ?: corruptRecord(),
            payload.expectedRevealTransactionId ?: corruptRecord()
        )
    }

    // The completed flag selects what must match. Before completion, the authorization's journal
    // timestamp must equal the row's current updatedAtMillis and the state must be ChainPending.
    // After completion, it must equal the recorded chainTicketUpdatedAtMillis and the state must
    // be Completed. This lets a completion be replayed.
    internal fun validateMediaChainRevealCompletionAuthorization(
        authorization: WalletKnsMediaChainRevealCompletionAuthorization,
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload,
        completed: Boolean
    ) {
        fun validate(): Boolean {
            val expectedStatus = if (completed) {
                WalletKnsMediaUploadJournalState.Completed
            } else {
                WalletKnsMediaUploadJournalState.ChainPending
            }
            val expectedUpdatedAt = if (completed) {
                payload.chainTicketUpdatedAtMillis
            } else {
                metadata.updatedAtMillis
            }
            val exactIdentity =
                payload.handle == metadata.handle &&
                    metadata.handle == authorization.uploadJournalHandle &&
                    payload.pendingRevealHandle == authorization.recoveryHandle &&
                    payload.chainIntentSha256 == authorization.chainIntentSha256 &&
                    payload.chainReservationFingerprintSha256 == authorization.reservationFingerprintSha256 &&
                    payload.expectedCommitTransactionId == authorization.expectedCommitTransactionId &&
                    payload.expectedRevealTransactionId == authorization.acceptedRevealTransactionId
            val exactLineage =
                payload.chainClaimSourceUpdatedAtMillis == authorization.claimSourceUpdatedAtMillis &&
                    expectedUpdatedAt == authorization.journalUpdatedAtMillis
            return exactIdentity &&
                exactLineage &&
                if (completed) payload.state == expectedStatus else payload.state == expectedStatus
        }
        if (!validate()) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    // Only a Completed row carrying every chain field yields a receipt. Missing fields are
    // InvalidTransition here because a Completed row from schema 2 may lack the ticket fields.
    internal fun issueMediaChainCompletionReceipt(
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload
    ): WalletKnsMediaChainCompletionReceipt {
        if (
            metadata.state != WalletKnsMediaUploadJournalState.Completed.storageValue ||
            payload.state != WalletKnsMediaUploadJournalState.Completed ||
            payload.handle != metadata.handle ||
            payload.updatedAtMillis != metadata.updatedAtMillis
        ) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
        return WalletKnsMediaChainCompletionReceipt.issue(
            WalletKnsMediaChainCompletionReceiptIssuanceSeal,
            payload.handle,
            payload.chainTicketUpdatedAtMillis
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.chainCompletionUpdatedAtMillis
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.pendingRevealHandle
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.chainIntentSha256
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.chainReservationFingerprintSha256
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.expectedCommitTransactionId
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition),
            payload.expectedRevealTransactionId
                ?: journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        )
    }

    // Rebuilds the receipt the row would issue now and requires the presented cleanup receipt to
    // match it in all eight fields.
    internal fun validateMediaChainCleanupReceipt(
        receipt: WalletKnsMediaChainCleanupReceipt,
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        payload: WalletKnsMediaUploadJournalPayload
    ) {
        val expected = issueMediaChainCompletionReceipt(metadata, payload)
        val exact =
            expected.uploadJournalHandle == receipt.uploadJournalHandle &&
                expected.chainTicketUpdatedAtMillis == receipt.chainTicketUpdatedAtMillis &&
                expected.completionUpdatedAtMillis == receipt.completionUpdatedAtMillis &&
                expected.recoveryHandle == receipt.recoveryHandle &&
                expected.chainIntentSha256 == receipt.chainIntentSha256 &&
                expected.reservationFingerprintSha256 == receipt.reservationFingerprintSha256 &&
                expected.expectedCommitTransactionId == receipt.expectedCommitTransactionId &&
                expected.acceptedRevealTransactionId == receipt.acceptedRevealTransactionId
        if (!exact) journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
    }

    // Completed chain records whose cleanup has not been acknowledged are kept. Both pruning paths
    // skip them so their receipt stays available until the acknowledgement is recorded.
    private fun isProtectedMediaChainCompletion(
        payload: WalletKnsMediaUploadJournalPayload
    ): Boolean = payload.state == WalletKnsMediaUploadJournalState.Completed &&
        payload.chainCompletionUpdatedAtMillis != null &&
        payload.chainCleanupAcknowledgedAtMillis == null

    // Runs the restart recovery transaction at most once per store instance.
    private suspend fun ensureStartupMaintenance() {
        // Fast path once maintenance has succeeded. Later calls skip the mutex entirely.
        if (restartRecoveryCompleted) return
        // Checked again under the lock because another coroutine may have finished maintenance
        // while this one was waiting.
        restartMutex.withLock {
            if (!restartRecoveryCompleted) {
                val now = validatedNow()
                database.withTransaction {
                    // The cutoff is one upload lease before now. For example, with a lease of L
                    // and now N, an Uploading row last updated at N - L - 1 is expired, but one
                    // updated at N - L is kept.
                    expireStaleUploading(
                        now - WalletKnsMediaUploadJournalPolicy.UPLOAD_CLAIM_LEASE_MILLIS,
                        now
                    )
                    pruneSafeExpiredAtStartup(now)
                }
            }
            // The flag is set only after the transaction returns. If maintenance throws, the flag
            // stays false and the next call runs maintenance again.
            restartRecoveryCompleted = true
        }
    }

    // Uploading records last touched before the cutoff lost their attempt; their outcome is unknown.
    private suspend fun expireStaleUploading(cutoffMillis: Long, now: Long) {
        // The row's own updatedAtMillis is passed as the expected value, so each row is updated
        // only if it has not changed since it was read.
        for (entity in dao.allRecords()) {
            if (state(entity.state) == WalletKnsMediaUploadJournalState.Uploading && entity.updatedAtMillis < cutoffMillis) {
                markUploadOutcomeUnknownStatus(entity.handle, entity.updatedAtMillis, now)
            }
        }
    }

    // Runs one named mutation step inside a single journal transaction.
    internal suspend fun <T> mutate(
        @Suppress("UNUSED_PARAMETER") progress: SqliteMutationProgress,
        block: suspend WalletKnsSqliteMediaUploadJournalStore.() -> T,
    ): T = database.withTransaction { block() }

    // The member overload and the extension toStatus below would have the same JVM signature. The
    // JvmName keeps them apart.
    @JvmName("toStatusOfMetadata")
    internal fun toStatus(metadata: WalletKnsMediaUploadJournalClearMetadata) = metadata.toStatus()

    internal fun toAttempt(
        payload: WalletKnsMediaUploadJournalPayload,
        metadata: WalletKnsMediaUploadJournalClearMetadata,
        authorizationId: String,
        authorizationExpiresAtMillis: Long,
    ) = payload.toAttempt(metadata, authorizationId, authorizationExpiresAtMillis)

    // Checks are ordered: the record must exist (NotFound), its timestamp must match (Conflict),
    // its state must match (InvalidTransition), and only then is the payload decrypted and
    // validated.
    internal suspend fun current(
        handle: String,
        expectedUpdatedAtMillis: Long,
        requiredState: WalletKnsMediaUploadJournalState
    ): Pair<WalletKnsMediaUploadJournalEntity, WalletKnsMediaUploadJournalPayload> {
        val entity = requiredRecord(handle)
        if (entity.updatedAtMillis != expectedUpdatedAtMillis) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        if (state(entity.state) != requiredState) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidTransition)
        }
        return entity to decodeAndValidate(entity)
    }

    // Writes the new state as a compare-and-set on handle, state and timestamp. The payload
    // mirrors the new metadata and is validated before it is encrypted, so an inconsistent payload
    // is never stored.
    internal suspend fun transitionExact(
        entity: WalletKnsMediaUploadJournalEntity,
        payload: WalletKnsMediaUploadJournalPayload,
        newState: WalletKnsMediaUploadJournalState,
        atMillis: Long,
    ): WalletKnsMediaUploadJournalClearMetadata {
        // The new timestamp is strictly greater than the old one. If the clock reads 1_000 and the
        // row was updated at 1_000, the update uses 1_001, so every transition changes the
        // expected value later callers must present.
        val updatedAtMillis = transitionTime(atMillis, entity.updatedAtMillis)
        // The retention deadline and creation time are carried over from the stored record.
        val metadata =
            entity.clearMetadata().copy(
                state = newState.storageValue,
                nextAttemptAtMillis = updatedAtMillis,
                updatedAtMillis = updatedAtMillis,
            )
        // nextAttemptAtMillis is set equal to updatedAtMillis, as validatePayload requires.
        val transitionedPayload =
            payload.copy(
                state = newState,
                nextAttemptAtMillis = metadata.nextAttemptAtMillis,
                retainedUntilMillis = metadata.retainedUntilMillis,
                createdAtMillis = metadata.createdAtMillis,
                updatedAtMillis = metadata.updatedAtMillis,
            )
        transitionedPayload.validatePayload(metadata)
        // The payload is re-encrypted with the new metadata as associated data, so the ciphertext
        // stays bound to the updated columns.
        val transitioned =
            dao.transition(
                handle = entity.handle,
                expectedState = entity.state,
                expectedUpdatedAtMillis = entity.updatedAtMillis,
                newState = metadata.state,
                newNextAttemptAtMillis = metadata.nextAttemptAtMillis,
                newRetainedUntilMillis = metadata.retainedUntilMillis,
                newUpdatedAtMillis = metadata.updatedAtMillis,
                newEncryptedPayload = encrypt(transitionedPayload, metadata),
            )
        // A row count other than one means the row changed under this transaction or no longer
        // exists.
        if (transitioned != 1) {
            journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
        }
        return metadata
    }

    // Deletes each expired row the DAO offers, except protected chain completions. Every candidate
    // is decrypted first, so a corrupt expired row stops pruning with CorruptRecord instead of
    // being deleted.
    internal suspend fun pruneSafeExpired(now: Long) {
        for (candidate in dao.safeExpired(now)) {
            if (isProtectedMediaChainCompletion(decodeAndValidate(candidate))) continue
            val deleted = dao.deleteExact(
                handle = candidate.handle,
                expectedState = candidate.state,
                expectedUpdatedAtMillis = candidate.updatedAtMillis,
            )
            if (deleted != 1) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
        }
    }

    // When every terminal row is protected, this returns quietly. The count can then remain at or
    // above maximumRows, and whether the insert may proceed is left to the caller.
    internal suspend fun pruneForCapacity(now: Long) {
        pruneSafeExpired(now)

        // Deletes the first unprotected terminal record, one at a time, until the journal is below capacity.
        while (dao.count() >= maximumRows) {
            val candidate =
                dao.terminalRecords().firstOrNull { !isProtectedMediaChainCompletion(decodeAndValidate(it)) }
                    ?: return
            val deleted = dao.deleteExact(
                handle = candidate.handle,
                expectedState = candidate.state,
                expectedUpdatedAtMillis = candidate.updatedAtMillis,
            )
            if (deleted != 1) {
                journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
            }
        }
    }

    // Decrypts every row, at most maximumRows, to compare the encrypted provider idempotency id.
    // The same id on any existing row, in any state, is DuplicateOperation.
    internal suspend fun requireUniqueProviderIdempotencyId(value: String) {
        dao.allRecords()
            .forEach { entity ->
            if (decodeAndValidate(entity).providerIdempotencyId == value) {
                journalFail(WalletKnsMediaUploadJournalFailure.DuplicateOperation)
            }
        }
    }

    // Tries a bounded number of generated handles and fails with a conflict if none is a free canonical UUID.
    internal suspend fun uniqueHandle(): String {
        // The generator's output is trimmed and lowercased before the check, so an uppercase UUID
        // from the generator is accepted in canonical form. A value that is not a UUID, or one
        // already used, consumes one of the eight tries.
        repeat(8) {
            val generated = handleGenerator().trim().lowercase(Locale.US)
            if (isCanonicalUuid(generated) && dao.record(generated) == null) return generated
        }
        journalFail(WalletKnsMediaUploadJournalFailure.Conflict)
    }

    // A non-canonical handle is reported as NotFound without querying, so malformed and unknown
    // handles look the same to callers.
    internal suspend fun requiredRecord(handle: String): WalletKnsMediaUploadJournalEntity {
        if (!isCanonicalUuid(handle)) journalFail(WalletKnsMediaUploadJournalFailure.NotFound)
        return dao.record(handle) ?: journalFail(WalletKnsMediaUploadJournalFailure.NotFound)
    }

    // Builds a fresh row with the payload encrypted under this metadata, so the result can be
    // stored without a separate encryption step.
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

    // The clear metadata is encoded as associated data. Any later change to the clear columns
    // without re-encryption makes decryption fail, and decodeAndValidate then reports the row as
    // corrupt.
    private fun encrypt(
        payload: WalletKnsMediaUploadJournalPayload,
        metadata: WalletKnsMediaUploadJournalClearMetadata,
    ): ByteArray =
        try {
            encryptionCodec.encrypt(
                plaintext = WalletKnsMediaUploadJournalPayloadCodec.encode(payload),
                aad = WalletKnsMediaUploadJournalAadCodec.encode(metadata),
            )
        } catch (failure: WalletKnsMediaUploadJournalException) {
            throw failure
        } catch (
            @Suppress("TooGenericExceptionCaught")
            _: Exception,
        ) {
            corruptRecord()
        }

    internal fun decodeAndValidate(entity: WalletKnsMediaUploadJournalEntity): WalletKnsMediaUploadJournalPayload {
        val metadata = entity.clearMetadata()
        val encodedPayload = try { encryptionCodec.decrypt(entity.encryptedPayload, WalletKnsMediaUploadJournalAadCodec.encode(metadata)) } catch (failure: WalletKnsMediaUploadJournalException) { throw failure } catch(_: Exception) { corruptRecord() }
        val payload = try { WalletKnsMediaUploadJournalPayloadCodec.decode(encodedPayload) } catch (failure: WalletKnsMediaUploadJournalException) { throw failure } catch(_: Exception) { corruptRecord() }
        // Decrypts and decodes the stored payload before validating it against its clear metadata.
        payload.validatePayload(metadata); return payload
    }

    // Checks a journal payload against its clear metadata and its descriptor; any inconsistency
    // is reported through corruptRecord().
    internal fun WalletKnsMediaUploadJournalPayload.validatePayload(
        metadata: WalletKnsMediaUploadJournalClearMetadata
    ) {
        // Checks that the payload mirrors every metadata column and the descriptor's fields, and
        // checks the format of each id and hash. The createdAtMillis cap is Long.MAX_VALUE minus
        // 604_800_000, so the retention sum on the next condition cannot overflow. Descriptor
        // lifetimes longer than 120_000 ms, or more than 2_097_152 bytes, are corrupt.
        if (schemaVersion !in 1..3 ||
            handle != metadata.handle ||
            state.storageValue != metadata.state ||
            nextAttemptAtMillis != metadata.nextAttemptAtMillis ||
            retainedUntilMillis != metadata.retainedUntilMillis ||
            createdAtMillis != metadata.createdAtMillis ||
            updatedAtMillis != metadata.updatedAtMillis ||
            !handle.isCanonicalUuid() ||
            !requestId.isCanonicalUuid() ||
            !providerIdempotencyId.isCanonicalUuid() ||
            createdAtMillis < 0L ||
            updatedAtMillis < createdAtMillis ||
            nextAttemptAtMillis != updatedAtMillis ||
            createdAtMillis > 9_223_372_036_249_975_807L ||
            retainedUntilMillis != createdAtMillis + 604_800_000L ||
            descriptorCreatedAtMillis <= 0L ||
            descriptorExpiresAtMillis <= descriptorCreatedAtMillis ||
            descriptorExpiresAtMillis - descriptorCreatedAtMillis > 120_000L ||
            createdAtMillis < descriptorCreatedAtMillis ||
            createdAtMillis >= descriptorExpiresAtMillis ||
            runCatching { descriptor.validateStatic() }.isFailure ||
            descriptor.descriptorSha256() != descriptorSha256 ||
            descriptor.createdAtMillis != descriptorCreatedAtMillis ||
            descriptor.expiresAtMillis != descriptorExpiresAtMillis ||
            descriptor.requestId != requestId ||
            descriptor.mediaSha256 != mediaSha256 ||
            descriptor.width != width ||
            descriptor.height != height ||
            descriptor.byteCount != byteCount ||
            descriptor.ownerRoute != ownerRoute ||
            descriptor.identitySequence != identitySequence ||
            !descriptorSha256.isLowerMediaHex(64) ||
            !mediaSha256.isLowerMediaHex(64) ||
            width <= 0 ||
            height <= 0 ||
            width > WalletKnsMediaKind.Banner.maximumSidePixels ||
            height > WalletKnsMediaKind.Banner.maximumSidePixels ||
            byteCount <= 0 ||
            byteCount > 2_097_152 ||
            identitySequence < 0L ||
            !WalletKnsRouteValidator.isCommunication(ownerRoute)
        ) {
            corruptRecord()
        }
        // Schema 1 payloads never carry a provider origin. Schemas 2 and 3 must carry one in
        // canonical form.
        when (schemaVersion) {
            1 -> if (providerOrigin != null) corruptRecord()
            else -> {
                val origin = providerOrigin ?: corruptRecord()
                if (!origin.isCanonicalProviderOrigin()) {
                    corruptRecord()
                }
            }
        }

        // Field groups are all-or-none: a partly filled group, such as an authorization id without
        // its expiry, is corrupt.
        val authorizationFields = listOf(
            authorizationId,
            authorizedAtMillis,
            authorizationExpiresAtMillis
        )
        val authorizationPresent = authorizationFields.all { it != null }
        if (!authorizationPresent && authorizationFields.any { it != null }) {
            corruptRecord()
        }
        if (authorizationPresent) {
            val currentAuthorizationId = authorizationId ?: corruptRecord()
            val authorizedAt = authorizedAtMillis ?: corruptRecord()
            val expires = authorizationExpiresAtMillis ?: corruptRecord()
            // The authorization must start no earlier than the descriptor and no later than the
            // row update, and last at most 60_000 ms without outliving the descriptor. For
            // example, authorizedAt 10_000 allows expiry up to 70_000 if the descriptor expires
            // after that.
            if (
                !currentAuthorizationId.isCanonicalUuid() ||
                authorizedAt < descriptorCreatedAtMillis ||
                authorizedAt > updatedAtMillis ||
                expires <= authorizedAt ||
                expires - authorizedAt > 60_000L ||
                expires > descriptorExpiresAtMillis
            ) {
                corruptRecord()
            }
        }

        val receiptFields = listOf(
            providerReceiptId,
            providerProofSha256,
            acceptedAtMillis,
            immutableMediaUrl
        )
        val receiptPresent = receiptFields.all { it != null }
        if (!receiptPresent && receiptFields.any { it != null }) {
            corruptRecord()
        }
        if (receiptPresent) {
            val currentReceiptId = providerReceiptId ?: corruptRecord()
            val proof = providerProofSha256 ?: corruptRecord()
            val accepted = acceptedAtMillis ?: corruptRecord()
            val url = immutableMediaUrl ?: corruptRecord()
            val authorizedAt = authorizedAtMillis ?: corruptRecord()
            val expires = authorizationExpiresAtMillis ?: corruptRecord()
            // A receipt relies on the authorization fields, which are read again here. Acceptance
            // must fall within the authorization window and no later than the row's last update,
            // and the media URL must be an immutable https URL.
            if (
                !currentReceiptId.isCanonicalUuid() ||
                !proof.isLowerMediaHex(64) ||
                accepted < authorizedAt ||
                accepted > updatedAtMillis ||
                accepted >= expires ||
                !url.isImmutableHttpsUrl()
            ) {
                corruptRecord()
            }
        }

        // The chain intent hash and the pending reveal handle are a pair. Either both are present
        // or both are absent.
        val chainIntentPresent = chainIntentSha256 != null && pendingRevealHandle != null
        if (!chainIntentPresent && (chainIntentSha256 != null || pendingRevealHandle != null)) {
            corruptRecord()
        }
        if (
            chainIntentPresent &&
            (
                !(chainIntentSha256 ?: "").isLowerMediaHex(64) ||
                !(pendingRevealHandle ?: "").isCanonicalUuid()
            )
        ) {
            corruptRecord()
        }
        val claimFields = listOf(
            chainClaimSourceUpdatedAtMillis,
            chainReservationFingerprintSha256,
            expectedCommitTransactionId,
            expectedRevealTransactionId
        )
        val claimPresent = claimFields.all { it != null }
        if (!claimPresent && claimFields.any { it != null }) {
            corruptRecord()
        }
        // A claim needs schema 2 or higher and a chain intent. Its source timestamp must lie in
        // createdAt..updatedAt-1, because claiming is itself an update after that source time.
        if (
            claimPresent &&
            (
                schemaVersion < 2 ||
                !chainIntentPresent ||
                (chainClaimSourceUpdatedAtMillis ?: Long.MIN_VALUE) < createdAtMillis ||
                (chainClaimSourceUpdatedAtMillis ?: Long.MAX_VALUE) >= updatedAtMillis ||
                !(chainReservationFingerprintSha256 ?: "").isLowerMediaHex(64) ||
                !(expectedCommitTransactionId ?: "").isLowerMediaHex(64) ||
                !(expectedRevealTransactionId ?: "").isLowerMediaHex(64)
            )
        ) {
            corruptRecord()
        }
        val ticketFields = listOf(
            chainTicketUpdatedAtMillis,
            chainCompletionUpdatedAtMillis
        )
        val ticketPresent = ticketFields.all { it != null }
        if (!ticketPresent && ticketFields.any { it != null }) {
            corruptRecord()
        }
        // Ticket fields need schema 3, a claim and the Completed state, and their timestamps must
        // rise strictly: claim source < ticket < completion ≤ updatedAtMillis.
        if (
            ticketPresent &&
            (
                schemaVersion < 3 ||
                !claimPresent ||
                state != WalletKnsMediaUploadJournalState.Completed ||
                (chainClaimSourceUpdatedAtMillis ?: Long.MAX_VALUE) >=
                    (chainTicketUpdatedAtMillis ?: Long.MIN_VALUE) ||
                (chainTicketUpdatedAtMillis ?: Long.MAX_VALUE) >=
                    (chainCompletionUpdatedAtMillis ?: Long.MIN_VALUE) ||
                (chainCompletionUpdatedAtMillis ?: Long.MAX_VALUE) > updatedAtMillis
            )
        ) {
            corruptRecord()
        }
        // A cleanup acknowledgement needs ticket fields. When present it must be later than
        // completion and be the last update. Without it, completion must be the last update.
        val cleanup = chainCleanupAcknowledgedAtMillis
        if (!ticketPresent && cleanup != null) {
            corruptRecord()
        }
        if (ticketPresent) {
            val completedAt = chainCompletionUpdatedAtMillis ?: corruptRecord()
            val cleanupAt = cleanup
            if (cleanupAt != null) {
                if (cleanupAt <= completedAt || cleanupAt != updatedAtMillis) {
                    corruptRecord()
                }
            } else if (completedAt != updatedAtMillis) {
                corruptRecord()
            }
        }
        // A not-accepted mark must fall within the record's lifetime, from createdAtMillis to
        // updatedAtMillis.
        authoritativeNotAcceptedAtMillis?.let { at ->
            if (at < createdAtMillis || at > updatedAtMillis) {
                corruptRecord()
            }
        }
        // Each state fixes which field groups may be present, so a payload can only describe the
        // progress its state allows.
        when (state) {
            WalletKnsMediaUploadJournalState.Staged -> {
                if (authorizationPresent || receiptPresent || chainIntentPresent || claimPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.Authorized,
            WalletKnsMediaUploadJournalState.Uploading,
            WalletKnsMediaUploadJournalState.UnknownOutcome -> {
                if (!authorizationPresent || receiptPresent || chainIntentPresent || claimPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.UploadAccepted -> {
                if (!authorizationPresent || !receiptPresent || chainIntentPresent || claimPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.ChainPending -> {
                // ChainPending rows from schema 2 may lack claim fields. From schema 3 on, the
                // claim is required.
                if (!authorizationPresent || !receiptPresent || !chainIntentPresent || (!claimPresent && schemaVersion >= 3) || ticketPresent || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.Completed -> {
                // Completed rows from schema 3 on must carry ticket fields. Earlier schemas may
                // complete without them.
                if (!authorizationPresent || !receiptPresent || !chainIntentPresent || (schemaVersion >= 3 && !ticketPresent) || authoritativeNotAcceptedAtMillis != null) {
                    corruptRecord()
                }
            }

            WalletKnsMediaUploadJournalState.Cancelled -> {
                // A cancelled record may or may not have an authorization, but a not-accepted mark
                // is only valid when an authorization exists.
                if (receiptPresent || chainIntentPresent || claimPresent || (authoritativeNotAcceptedAtMillis != null && !authorizationPresent)) {
                    corruptRecord()
                }
            }
        }
    }

    // The stored payload must repeat every field of the descriptor it was written for.
    internal fun validateBinding(
        descriptor: WalletKnsMediaDescriptor,
        payload: WalletKnsMediaUploadJournalPayload,
    ) {
        // Any failure in the static check propagates as thrown. A mismatch in the comparisons
        // below is InvalidTransition, because the descriptor comes from the caller rather than
        // from the stored row.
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

    // Exposes the full decoded payload along with a status built from the clear metadata. The
    // cleanup and ticket timestamps are not part of the record.
    internal fun WalletKnsMediaUploadJournalPayload.toRecord(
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

    // A payload without a provider origin, as schema 1 allows, cannot produce an attempt and is
    // reported as corrupt.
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

    // The stored state string is decoded through the store's state function, so an unknown storage
    // value becomes CorruptRecord.
    internal fun WalletKnsMediaUploadJournalClearMetadata.toStatus(): WalletKnsMediaUploadJournalStatus =
        WalletKnsMediaUploadJournalStatus(
            handle,
            this@WalletKnsSqliteMediaUploadJournalStore.state(state),
            nextAttemptAtMillis,
            retainedUntilMillis,
            createdAtMillis,
            updatedAtMillis,
        )

    // Reads the gate on each call, so switching the gate off takes effect for the next operation
    // without reopening the store.
    private fun requireNewWork() {
        if (!gate.isNewWorkEnabled()) journalFail(WalletKnsMediaUploadJournalFailure.FeatureDisabled)
    }

    // A negative clock reading is rejected as InvalidInput. Zero is accepted.
    private fun validatedNow(): Long =
        nowMillis().also { if (it < 0L) journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput) }

    // For example, a value of 1_000 gives 604_801_000. A value above Long.MAX_VALUE minus
    // 604_800_000 is rejected before the addition.
    internal fun retentionFrom(value: Long): Long {
        // Rejects times that would overflow once the seven-day retention is added.
        if (value > Long.MAX_VALUE - 604_800_000L) {
            journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        }
        return value + 604_800_000L
    }

    // Returns the candidate if it moves time forward, otherwise previous plus one. With previous
    // 2_000, a candidate of 2_500 gives 2_500, while 1_900 gives 2_001. A previous of
    // Long.MAX_VALUE cannot advance and fails.
    internal fun transitionTime(candidate: Long, previous: Long): Long {
        if (candidate > previous) return candidate
        if (previous >= Long.MAX_VALUE) journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
        return previous + 1L
    }

    // Any exception from the storage-value parser is reported as CorruptRecord, because the value
    // comes from a stored column.
    internal fun state(value: String): WalletKnsMediaUploadJournalState =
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

}
