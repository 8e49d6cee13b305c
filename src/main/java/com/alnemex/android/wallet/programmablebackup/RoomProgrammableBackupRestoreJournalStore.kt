/*
 * Keeps an encrypted restore journal in a Room database, one row per wallet root tag, each holding
 * a sealed canonical bundle plus clear stage, generation, revision and time fields. Every public
 * call validates its input, gets the shared crypto object (built lazily at most once and cached in
 * initializedCrypto), derives tags from it and then reads or writes inside a Room transaction.
 * Writes check metadata and capacity limits (128 rows, 16 MiB of ciphertext) and use exact-match
 * updates. When prepare or advance hits an SQLite error, a second transaction re-reads the row and
 * accepts it only if it already holds the exact requested result. Rows read back go through
 * decode, which rejects any row whose fields, payload or tags do not agree.
 */
package com.alnemex.android.wallet.programmablebackup

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Store over one journal database. allowKeyCreation is passed through unchanged and is not read by
 * the methods shown here; the public constructor sets it to true only when the database did not
 * exist before it was opened.
 */
public class RoomProgrammableBackupRestoreJournalStore internal constructor(
    private val database: ProgrammableBackupRestoreJournalDatabase,
    private val aesKeyProvider: ProgrammableBackupRestoreJournalAesKeyProvider,
    private val hmacKeyProvider: ProgrammableBackupRestoreJournalHmacKeyProvider,
    internal val allowKeyCreation: Boolean,
    private val bundleValidator: ProgrammableBackupRestoreJournalBundleValidator =
        NativeProgrammableBackupRestoreJournalBundleValidator,
) {
    /**
     * Marked volatile so the unlocked fast-path reads in readyCrypto and existingLookupCrypto see
     * a value that was published under initializationMutex.
     */
    @Volatile
    private var initializedCrypto: ProgrammableBackupRestoreJournalCrypto? = null

    /**
     * Serializes the slow path of readyCrypto and existingLookupCrypto, so two coroutines cannot
     * both build the crypto state in separate transactions.
     */
    private val initializationMutex = Mutex()

    /**
     * Taken from the database once at construction; every query in this class goes through this
     * DAO.
     */
    internal val dao: ProgrammableBackupRestoreJournalDao = database.restoreJournalDao()

    /**
     * Public entry point that unwraps an opened database and uses the Android Keystore key
     * providers and the native validator unless others are given.
     */
    public constructor(
        openedDatabase: ProgrammableBackupRestoreJournalOpenedDatabase,
        aesKeyProvider: ProgrammableBackupRestoreJournalAesKeyProvider =
            AndroidKeystoreProgrammableBackupRestoreJournalAesKeyProvider(),
        hmacKeyProvider: ProgrammableBackupRestoreJournalHmacKeyProvider =
            AndroidKeystoreProgrammableBackupRestoreJournalHmacKeyProvider(),
        bundleValidator: ProgrammableBackupRestoreJournalBundleValidator =
            NativeProgrammableBackupRestoreJournalBundleValidator,
    ) : this(
        database = openedDatabase.database,
        aesKeyProvider = aesKeyProvider,
        hmacKeyProvider = hmacKeyProvider,
        allowKeyCreation = !openedDatabase.existedBeforeOpen,
        bundleValidator = bundleValidator,
    )

    /**
     * Creates or replaces the journal row for the bundle's wallet. It returns a result whose
     * action records how the row was reached, such as REPLACED or RESUMED.
     */
    public suspend fun prepare(
        canonicalBundle: ByteArray,
        preparedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalPrepareResult {
        // Validation runs before any crypto or database work, so a malformed bundle never makes
        // the store create or load keys.
        val validated = validateIncomingBundle(canonicalBundle)
        // The prepare time must be positive and cannot be earlier than the bundle's own export
        // time. For example, exportedAt 1000 with preparedAt 999 fails with INVALID_TIME.
        if (preparedAtMillis <= 0L || preparedAtMillis < validated.exportedAtMillis) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_TIME)
        }
        // Tags are computed outside the transaction, so the same byte arrays can be reused if the
        // concurrent-resolution path has to run.
        val crypto = readyCrypto()
        val walletRootTag = crypto.walletRootTag(validated.walletRootId)
        val bundleTag = crypto.bundleTag(validated.canonicalBundle())
        // Any SQLite error, including a constraint violation from a competing writer, falls
        // through to a fresh transaction that inspects what was actually committed.
        return try {
            database.withTransaction {
                prepareJournal(
                    crypto = crypto,
                    validated = validated,
                    walletRootTag = walletRootTag,
                    bundleTag = bundleTag,
                    preparedAtMillis = preparedAtMillis,
                    bundleBytes = validated.canonicalBundle(),
                )
            }
        } catch (error: SQLiteConstraintException) {
            // Constraint violations pass no original error, so a conflict raised from here has no
            // cause attached.
            resolveConcurrentPrepare(
                validated = validated,
                walletRootTag = walletRootTag,
                bundleTag = bundleTag,
                preparedAtMillis = preparedAtMillis,
                crypto = crypto,
            )
        } catch (error: SQLiteException) {
            // Other SQLite errors are passed as originalError so they become the cause of a
            // CONCURRENT_CONFLICT failure.
            resolveConcurrentPrepare(
                validated = validated,
                walletRootTag = walletRootTag,
                bundleTag = bundleTag,
                preparedAtMillis = preparedAtMillis,
                crypto = crypto,
                originalError = error,
            )
        }
    }

    /**
     * Returns the decoded entry for a wallet root id, or whatever loadEntry yields when no row
     * exists.
     */
    public suspend fun load(walletRootId: String): ProgrammableBackupRestoreJournalEntry? {
        try {
            // Any exception from the id check is turned into INVALID_BUNDLE, so callers see one
            // failure type for a bad id.
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (error: Exception) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE, error)
        }
        // Uses readyCrypto, so unlike hasRows this call may initialize the crypto state.
        val crypto = readyCrypto()
        val walletRootTag = crypto.walletRootTag(walletRootId)
        // Reading inside a transaction keeps the row and the state checked by loadEntry consistent
        // with each other.
        return database.withTransaction { loadEntry(crypto, walletRootTag, walletRootId) }
    }

    /**
     * Cheap existence check that never creates crypto state.
     */
    public suspend fun hasRows(walletRootId: String): Boolean {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (error: Exception) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE, error)
        }
        // When existingLookupCrypto finds no crypto to use it returns null, and the method answers
        // false without querying rows.
        val crypto =
            existingLookupCrypto()
                ?: return false
        val walletRootTag = crypto.walletRootTag(walletRootId)
        // Runs outside a transaction; it is a single query on the wallet tag only.
        return dao.hasRowsForWallet(walletRootTag)
    }

    /**
     * Lists decoded entries, optionally filtered by stage.
     */
    public suspend fun list(
        stage: ProgrammableBackupRestoreJournalStage? = null,
        limit: Int = 128,
    ): List<ProgrammableBackupRestoreJournalEntry> {
        // The limit range 1..128 matches the 128-row capacity, so one call can return the whole
        // journal.
        if (limit !in 1..128) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_LIMIT)
        }
        val crypto = readyCrypto()
        return database.withTransaction { listEntries(crypto, stage, limit) }
    }

    /**
     * Moves a row forward by exactly one stage, using the cursor as an optimistic-concurrency
     * token.
     */
    public suspend fun advance(
        expected: ProgrammableBackupRestoreJournalCursor,
        updatedAtMillis: Long,
    ): ProgrammableBackupRestoreJournalEntry {
        // A cursor that fails its own provenance check is rejected before any database access.
        if (!expected.hasValidProvenance()) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.STALE_CURSOR)
        }
        // A stage with no successor cannot be advanced, so this fails with TERMINAL_STAGE.
        val nextStage =
            expected.stage.next()
                ?: restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.TERMINAL_STAGE)
        // The new time must be strictly later than the cursor's time. For example, a cursor at
        // 5000 rejects both 5000 and 4999.
        if (updatedAtMillis <= expected.updatedAtMillis || updatedAtMillis <= 0L) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_TIME)
        }
        // addExact turns a Long.MAX_VALUE revision into STALE_CURSOR instead of letting it wrap to
        // a negative number.
        val targetRevision =
            try {
                Math.addExact(expected.revision, 1L)
            } catch (error: ArithmeticException) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.STALE_CURSOR, error)
            }
        // Revision and stage raw value move together. A cursor at revision 1 gives target 2, which
        // is accepted only if the next stage's rawValue is 2.
        if (targetRevision != nextStage.rawValue.toLong()) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.STALE_CURSOR)
        }
        val crypto = readyCrypto()
        // The tags are taken from the cursor, not recomputed, so the update addresses exactly the
        // row the cursor came from.
        val walletRootTag = expected.walletRootTag()
        val bundleTag = expected.bundleTag()
        // Only SQLiteException is handled here; journal failures raised inside advanceAttempt
        // propagate unchanged.
        return try {
            database.withTransaction {
                advanceAttempt(
                    crypto = crypto,
                    walletRootTag = walletRootTag,
                    expected = expected,
                    nextStage = nextStage,
                    nextRevision = targetRevision,
                    updatedAtMillis = updatedAtMillis,
                    walletBundleTag = bundleTag,
                )
            }
        } catch (error: SQLiteException) {
            // Gives the advance another chance by checking whether the row already reached the
            // exact target state.
            resolveConcurrentAdvance(
                expected = expected,
                nextStage = nextStage,
                targetRevision = targetRevision,
                updatedAtMillis = updatedAtMillis,
                crypto = crypto,
                originalError = error,
            )
        }
    }

    // Double-checked initialization: the crypto is built at most once under the mutex.
    private suspend fun readyCrypto(): ProgrammableBackupRestoreJournalCrypto {
        // Fast path without the lock once the crypto state has been published.
        initializedCrypto?.let { return it }
        return initializationMutex.withLock {
            // Re-checked under the lock because another coroutine may have finished initialization
            // while this one waited.
            initializedCrypto?.let { return it }
            // The value is cached only after the transaction returns normally; a failure leaves
            // the field null so a later call tries again.
            database.withTransaction { readyCryptoState() }
                .also { initializedCrypto = it }
        }
    }

    /**
     * Like readyCrypto, but may return null. A null result is not cached, so a later readyCrypto
     * can still initialize the state.
     */
    private suspend fun existingLookupCrypto(): ProgrammableBackupRestoreJournalCrypto? {
        initializedCrypto?.let { return it }
        return initializationMutex.withLock {
            initializedCrypto?.let { return it }
            // The safe call skips caching when the lookup transaction finds nothing.
            database.withTransaction { existingLookupTransaction() }?.also { initializedCrypto = it }
        }
    }

    /**
     * Builds a crypto object from both key providers, passing createIfAbsent unchanged to each
     * provider.
     */
    internal fun acquireCrypto(createIfAbsent: Boolean): ProgrammableBackupRestoreJournalCrypto =
        ProgrammableBackupRestoreJournalCrypto(
            aesKey = aesKeyProvider.acquire(createIfAbsent),
            hmacKey = hmacKeyProvider.acquire(createIfAbsent),
        )

    /**
     * Checks the single metadata row against the given keys, then checks the capacity limits; each
     * failure throws.
     */
    internal suspend fun validateMetadataAndCapacity(
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ) {
        val metadata = dao.metadata()
        val metadataCount = dao.metadataCount()
        // Exactly one metadata row must exist. Zero rows or duplicate rows both count as
        // CORRUPT_METADATA.
        if (metadataCount != 1 || metadata == null) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
        }
        verifyMetadata(metadata, crypto)
        validateCapacityState()
    }

    /**
     * Checks the fixed clear fields of the metadata row first, then lets the crypto confirm that
     * the stored key checks match its keys.
     */
    internal fun verifyMetadata(
        metadata: ProgrammableBackupRestoreJournalMetadataEntity,
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ) {
        // The singleton id and schema version must both be 1, the HMAC check must be exactly 32
        // bytes and the encrypted check must be non-empty.
        if (
            metadata.singletonId != 1 ||
            metadata.storageSchemaVersion != 1 ||
            metadata.hmacKeyCheck.size != 32 ||
            metadata.encryptedKeyCheck.isEmpty()
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA)
        }
        // A key mismatch from crypto is reported as CORRUPT_METADATA with the original exception
        // as its cause.
        try {
            crypto.verifyMetadata(metadata.hmacKeyCheck, metadata.encryptedKeyCheck)
        } catch (error: ProgrammableBackupRestoreJournalException) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_METADATA, error)
        }
    }

    /**
     * Returns the current row count and total ciphertext bytes after checking both against the
     * hard limits.
     */
    internal suspend fun validateCapacityState(): Pair<Int, Long> {
        val rowCount = dao.rowCount()
        // A null sum is treated as 0 bytes.
        val ciphertextBytes = dao.totalCiphertextBytes() ?: 0L
        // At most 128 rows and 16 MiB of ciphertext in total.
        if (
            rowCount < 0 ||
            rowCount > 128 ||
            ciphertextBytes < 0L ||
            ciphertextBytes > 16_777_216L
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CAPACITY_EXCEEDED)
        }
        return rowCount to ciphertextBytes
    }

    /**
     * Checks that one more row carrying additionalBytes still fits.
     */
    internal suspend fun requireCapacityForInsert(additionalBytes: Long) {
        val (rowCount, bytes) = validateCapacityState()
        val totalBytes = checkedAdd(bytes, additionalBytes)
        // Uses >= because the insert adds a row: at 128 rows it fails. Byte example: 16,000,000
        // used plus 700,000 gives 16,700,000, which fits; plus 800,000 gives 16,800,000, which
        // exceeds 16,777,216.
        if (
            rowCount >= 128 ||
            totalBytes > 16_777_216L
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CAPACITY_EXCEEDED)
        }
    }

    /**
     * A replacement keeps the row count, so only bytes are checked: the old payload is subtracted
     * and the new one added.
     */
    internal suspend fun requireCapacityForReplacement(oldBytes: Long, newBytes: Long) {
        val (_, totalBytes) = validateCapacityState()
        // A negative result means the old payload is larger than the recorded total, so the totals
        // are inconsistent and the call fails.
        val afterDelete = totalBytes - oldBytes
        if (
            afterDelete < 0L ||
            checkedAdd(afterDelete, newBytes) > 16_777_216L
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CAPACITY_EXCEEDED)
        }
    }

    /**
     * Replaces a finished row with a newer bundle for the same wallet, moving to the next
     * generation with a fresh PREPARED state.
     */
    internal suspend fun replaceTerminal(
        currentEntity: ProgrammableBackupRestoreJournalEntity,
        current: ProgrammableBackupRestoreJournalEntry,
        validated: ProgrammableBackupRestoreJournalValidatedBundle,
        walletRootTag: ByteArray,
        bundleTag: ByteArray,
        preparedAtMillis: Long,
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ): ProgrammableBackupRestoreJournalPrepareResult {
        // Only a row at LOCAL_COMPLETE may be replaced; any other stage is an active restore and
        // conflicts.
        if (current.stage != ProgrammableBackupRestoreJournalStage.LOCAL_COMPLETE) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.ACTIVE_CONFLICT)
        }
        // The new bundle must be for the same wallet and network, be strictly newer by export
        // time, and be prepared after the row's last update.
        if (
            validated.walletRootId != current.walletRootId ||
            validated.network != current.network ||
            validated.exportedAtMillis <= current.exportedAtMillis ||
            preparedAtMillis <= current.updatedAtMillis
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.ACTIVE_CONFLICT)
        }
        // A generation counter at Long.MAX_VALUE makes this fail with ACTIVE_CONFLICT instead of
        // wrapping.
        val generation =
            try {
                Math.addExact(current.generation, 1L)
            } catch (error: ArithmeticException) {
                restoreJournalFailure(
                    ProgrammableBackupRestoreJournalFailure.ACTIVE_CONFLICT,
                    error,
                )
            }
        val entity =
            preparedEntity(
                validated = validated,
                walletRootTag = walletRootTag,
                bundleTag = bundleTag,
                generation = generation,
                preparedAtMillis = preparedAtMillis,
                crypto = crypto,
            )
        // Capacity is checked after sealing, because the new ciphertext size is only known then.
        requireCapacityForReplacement(
            oldBytes = currentEntity.encryptedPayload.size.toLong(),
            newBytes = entity.encryptedPayload.size.toLong(),
        )
        // Compare-and-set: the row is rewritten only if every expected field still equals what was
        // read, so a concurrent change makes the update count differ from 1.
        val updated =
            dao.replaceTerminalExact(
                walletRootTag = walletRootTag,
                expectedBundleTag = currentEntity.bundleTag,
                expectedGeneration = currentEntity.generation,
                expectedStage = currentEntity.stage,
                expectedRevision = currentEntity.revision,
                expectedUpdatedAtMillis = currentEntity.updatedAtMillis,
                newBundleTag = entity.bundleTag,
                newGeneration = entity.generation,
                newCreatedAtMillis = entity.createdAtMillis,
                newEncryptedPayload = entity.encryptedPayload,
            )
        // Exactly one updated row means this call's replacement was applied.
        if (updated == 1) {
            return ProgrammableBackupRestoreJournalPrepareResult(
                ProgrammableBackupRestoreJournalPrepareAction.REPLACED,
                decode(entity, crypto),
            )
        }
        // On a lost race the row is re-read. If it already equals this exact prepared target, the
        // call still reports REPLACED; any other state is CONCURRENT_CONFLICT.
        val raced = dao.byWalletRootTag(walletRootTag)?.let { decode(it, crypto) }
        if (
            raced != null &&
                matchesPreparedTarget(
                    entry = raced,
                    validated = validated,
                    bundleTag = bundleTag,
                    generation = generation,
                    preparedAtMillis = preparedAtMillis,
                    crypto = crypto,
                )
        ) {
            return ProgrammableBackupRestoreJournalPrepareResult(
                ProgrammableBackupRestoreJournalPrepareAction.REPLACED,
                raced,
            )
        }
        restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CONCURRENT_CONFLICT)
    }

    /**
     * Builds a PREPARED row at revision 0 with equal created and updated times, then seals the
     * bundle.
     */
    internal fun preparedEntity(
        validated: ProgrammableBackupRestoreJournalValidatedBundle,
        walletRootTag: ByteArray,
        bundleTag: ByteArray,
        generation: Long,
        preparedAtMillis: Long,
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ): ProgrammableBackupRestoreJournalEntity {
        val draft = ProgrammableBackupRestoreJournalEntity(
            storageSchemaVersion = 1,
            walletRootTag = walletRootTag.copyOf(),
            bundleTag = bundleTag.copyOf(),
            stage = ProgrammableBackupRestoreJournalStage.PREPARED.rawValue,
            generation = generation,
            revision = 0,
            createdAtMillis = preparedAtMillis,
            updatedAtMillis = preparedAtMillis,
            encryptedPayload = byteArrayOf(0),
        )
        // The bundle is sealed with draft.aad(). decode opens it with aad() of the stored entity,
        // so the two must produce the same bytes for the row to decode.
        return draft.copy(
            encryptedPayload = crypto.sealBundle(validated.canonicalBundle(), draft.aad()),
        )
    }

    /**
     * Turns a stored row into an entry and throws CORRUPT_RECORD unless the clear fields, the
     * opened payload and both tags agree.
     */
    internal fun decode(
        entity: ProgrammableBackupRestoreJournalEntity,
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ): ProgrammableBackupRestoreJournalEntry {
        // Clear fields are checked before decryption, so malformed rows are rejected without
        // trying to open the payload.
        val stage = validateClearFields(entity)
        val canonicalBundle =
            try {
                crypto.openBundle(entity.encryptedPayload, entity.aad())
            } catch (error: Exception) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD, error)
            }
        // The decrypted bytes go through the same validation as incoming bundles, with failures
        // reported as CORRUPT_RECORD.
        val validated = validateStoredBundle(canonicalBundle)
        val expectedWalletTag = crypto.walletRootTag(validated.walletRootId)
        val expectedBundleTag = crypto.bundleTag(canonicalBundle)
        // Tags are recomputed from the decrypted content and compared with the stored ones, so a
        // payload moved under another row's tags is rejected.
        if (
            !crypto.tagsEqual(expectedWalletTag, entity.walletRootTag) ||
            !crypto.tagsEqual(expectedBundleTag, entity.bundleTag) ||
            entity.createdAtMillis < validated.exportedAtMillis
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
        }
        return ProgrammableBackupRestoreJournalEntry(
            backupId = validated.backupId,
            walletRootId = validated.walletRootId,
            network = validated.network,
            exportedAtMillis = validated.exportedAtMillis,
            stage = stage,
            generation = entity.generation,
            revision = entity.revision,
            createdAtMillis = entity.createdAtMillis,
            updatedAtMillis = entity.updatedAtMillis,
            canonicalBundleValue = canonicalBundle,
            walletRootTagValue = entity.walletRootTag,
            bundleTagValue = entity.bundleTag,
        )
    }

    /**
     * Checks the unencrypted columns and returns the decoded stage.
     */
    private fun validateClearFields(
        entity: ProgrammableBackupRestoreJournalEntity,
    ): ProgrammableBackupRestoreJournalStage {
        val stage =
            ProgrammableBackupRestoreJournalStage.fromRawValue(entity.stage)
                ?: restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
        // Revision must equal the stage raw value. PREPARED rows need updated equal to created,
        // later stages need updated strictly greater. The payload may be at most 1,048,605 bytes,
        // slightly more than the 1,048,576-byte bundle limit.
        if (
            entity.storageSchemaVersion != 1 ||
            entity.walletRootTag.size != 32 ||
            entity.bundleTag.size != 32 ||
            entity.generation < 1L ||
            entity.revision < 0L ||
            entity.revision != stage.rawValue.toLong() ||
            entity.createdAtMillis <= 0L ||
            entity.updatedAtMillis < entity.createdAtMillis ||
            (stage == ProgrammableBackupRestoreJournalStage.PREPARED &&
                entity.updatedAtMillis != entity.createdAtMillis) ||
            (stage != ProgrammableBackupRestoreJournalStage.PREPARED &&
                entity.updatedAtMillis <= entity.createdAtMillis) ||
            entity.encryptedPayload.isEmpty() ||
            entity.encryptedPayload.size > 1_048_605
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
        }
        return stage
    }

    /**
     * Runs the bundle validator and checks the result; journal failures keep their code and any
     * other error becomes INVALID_BUNDLE.
     */
    private fun validateIncomingBundle(
        canonicalBundle: ByteArray,
    ): ProgrammableBackupRestoreJournalValidatedBundle {
        // Bundles must be 1 to 1,048,576 bytes before the validator is called.
        if (
            canonicalBundle.isEmpty() ||
                canonicalBundle.size > 1_048_576
        ) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE)
        }
        return try {
            // The validator gets a copy, so it cannot change the caller's array.
            val validated = bundleValidator.validate(canonicalBundle.copyOf())
            // The canonical form must equal the input byte for byte, so a valid but non-canonical
            // encoding is rejected.
            if (
                !validated.canonicalBundle().contentEquals(canonicalBundle) ||
                    validated.exportedAtMillis <= 0L
            ) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE)
            }
            ProgrammableBackupMaterialValidation.requireWalletRootId(validated.walletRootId)
            validated
        } catch (error: ProgrammableBackupRestoreJournalException) {
            throw error
        } catch (error: Exception) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE, error)
        }
    }

    /**
     * Uses the same checks as incoming bundles but reports any failure as CORRUPT_RECORD, because
     * this data was read back from storage.
     */
    internal fun validateStoredBundle(
        canonicalBundle: ByteArray,
    ): ProgrammableBackupRestoreJournalValidatedBundle {
        try {
            return validateIncomingBundle(canonicalBundle)
        } catch (error: Exception) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD, error)
        }
    }

    /**
     * Runs after a failed prepare transaction. It re-reads the row and returns success only if the
     * committed row already holds this bundle.
     */
    private suspend fun resolveConcurrentPrepare(
        validated: ProgrammableBackupRestoreJournalValidatedBundle,
        walletRootTag: ByteArray,
        bundleTag: ByteArray,
        preparedAtMillis: Long,
        crypto: ProgrammableBackupRestoreJournalCrypto,
        originalError: Exception? = null,
    ): ProgrammableBackupRestoreJournalPrepareResult {
        return database.withTransaction {
            validateMetadataAndCapacity(crypto)
            val raced =
                dao.byWalletRootTag(walletRootTag)?.let { decode(it, crypto) }
            // The committed row must have the same bundle tag and identical canonical bytes before
            // either acceptance rule applies.
            if (
                raced != null &&
                    crypto.tagsEqual(raced.bundleTag(), bundleTag) &&
                    raced.canonicalBundle().contentEquals(validated.canonicalBundle())
            ) {
                // True when the row is exactly what this call would have written: PREPARED,
                // revision 0, and both times equal to preparedAtMillis.
                val samePrepared =
                    raced.stage == ProgrammableBackupRestoreJournalStage.PREPARED &&
                        raced.revision == 0L &&
                        raced.createdAtMillis == preparedAtMillis &&
                        raced.updatedAtMillis == preparedAtMillis
                val sameBundleRetry = raced.exportedAtMillis == validated.exportedAtMillis
                // Any other matching row with the same bytes but a different state fails with
                // CONCURRENT_CONFLICT.
                if (samePrepared || sameBundleRetry) {
                    return@withTransaction ProgrammableBackupRestoreJournalPrepareResult(
                        if (raced.generation == 1L && samePrepared) {
                            ProgrammableBackupRestoreJournalPrepareAction.RESUMED
                        } else {
                            ProgrammableBackupRestoreJournalPrepareAction.REPLACED
                        },
                        raced,
                    )
                }
            }
            restoreJournalFailure(
                ProgrammableBackupRestoreJournalFailure.CONCURRENT_CONFLICT,
                originalError,
            )
        }
    }

    /**
     * Runs after a failed advance transaction. It succeeds only if the row already shows this
     * exact advance, which makes a repeated advance with the same arguments idempotent.
     */
    private suspend fun resolveConcurrentAdvance(
        expected: ProgrammableBackupRestoreJournalCursor,
        nextStage: ProgrammableBackupRestoreJournalStage,
        targetRevision: Long,
        updatedAtMillis: Long,
        crypto: ProgrammableBackupRestoreJournalCrypto,
        originalError: Exception,
    ): ProgrammableBackupRestoreJournalEntry = database.withTransaction {
        validateMetadataAndCapacity(crypto)
        val raced = dao.byWalletRootTag(expected.walletRootTag())?.let { decode(it, crypto) }
        // Any other committed state, including a missing row, fails with CONCURRENT_CONFLICT and
        // keeps the SQLite error as the cause.
        if (
            raced != null &&
                matchesAdvanceTarget(
                    entry = raced,
                    expected = expected,
                    targetStage = nextStage,
                    targetRevision = targetRevision,
                    targetUpdatedAtMillis = updatedAtMillis,
                    crypto = crypto,
                )
        ) {
            return@withTransaction raced
        }
        restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CONCURRENT_CONFLICT, originalError)
    }

    /**
     * True when the entry is still in the exact state the cursor recorded, with tags compared
     * through crypto.tagsEqual.
     */
    internal fun matchesCursor(
        entry: ProgrammableBackupRestoreJournalEntry,
        cursor: ProgrammableBackupRestoreJournalCursor,
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ): Boolean =
        crypto.tagsEqual(entry.walletRootTag(), cursor.walletRootTag()) &&
            crypto.tagsEqual(entry.bundleTag(), cursor.bundleTag()) &&
            entry.stage == cursor.stage &&
            entry.generation == cursor.generation &&
            entry.revision == cursor.revision &&
            entry.updatedAtMillis == cursor.updatedAtMillis

    /**
     * True when the entry shows the cursor's row moved to the target stage, revision and time
     * within the same generation.
     */
    internal fun matchesAdvanceTarget(
        entry: ProgrammableBackupRestoreJournalEntry,
        expected: ProgrammableBackupRestoreJournalCursor,
        targetStage: ProgrammableBackupRestoreJournalStage,
        targetRevision: Long,
        targetUpdatedAtMillis: Long,
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ): Boolean =
        crypto.tagsEqual(entry.walletRootTag(), expected.walletRootTag()) &&
            crypto.tagsEqual(entry.bundleTag(), expected.bundleTag()) &&
            entry.stage == targetStage &&
            entry.generation == expected.generation &&
            entry.revision == targetRevision &&
            entry.updatedAtMillis == targetUpdatedAtMillis

    /**
     * True when the entry is exactly the PREPARED row this bundle, generation and time would
     * produce, with both identity fields and bytes compared.
     */
    private fun matchesPreparedTarget(
        entry: ProgrammableBackupRestoreJournalEntry,
        validated: ProgrammableBackupRestoreJournalValidatedBundle,
        bundleTag: ByteArray,
        generation: Long,
        preparedAtMillis: Long,
        crypto: ProgrammableBackupRestoreJournalCrypto,
    ): Boolean =
        entry.walletRootId == validated.walletRootId &&
            entry.backupId == validated.backupId &&
            entry.network == validated.network &&
            entry.exportedAtMillis == validated.exportedAtMillis &&
            entry.canonicalBundle().contentEquals(validated.canonicalBundle()) &&
            crypto.tagsEqual(entry.bundleTag(), bundleTag) &&
            entry.stage == ProgrammableBackupRestoreJournalStage.PREPARED &&
            entry.generation == generation &&
            entry.revision == 0L &&
            entry.createdAtMillis == preparedAtMillis &&
            entry.updatedAtMillis == preparedAtMillis

    /**
     * Overflow while adding byte counts is reported as CAPACITY_EXCEEDED, since no real total can
     * reach Long.MAX_VALUE.
     */
    private fun checkedAdd(left: Long, right: Long): Long =
        try {
            Math.addExact(left, right)
        } catch (error: ArithmeticException) {
            restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CAPACITY_EXCEEDED, error)
        }
}
