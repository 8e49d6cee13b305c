/*
 * Stores a queue of Watchtower registration jobs in Room, along with a per-plan projection of
 * Watchtower status and receipts. Payloads are sealed with a crypto object that is set up once and
 * cached; only keyed lookup tags and schedule fields stay in clear columns. A caller enqueues a
 * payload, a worker takes the next due row with claimDue, and the worker finishes it through
 * retry, block or complete, each of which goes through mutateClaim. Once a row is REGISTERED,
 * applyStatus and applyReceiptPage write a projection head and receipt rows under the same queue
 * tag, and projection reads them back. Errors other than the store's own exception are wrapped as
 * LOCAL_STORAGE by storageBoundary.
 */
package com.alnemex.android.wallet.programmablebackup

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs as one Room transaction, so reading the head and receipts, checking capacity and writing
 * cannot interleave with another writer. It returns STALE when the stored cursor differs from
 * requestedAfter and the page is not a replay. It returns IDEMPOTENT when nothing would change,
 * and APPLIED after writing.
 */
private suspend fun RoomProgrammableBackupWatchQueueStore.applyReceiptPageInTransaction(
    metadataCrypto: ProgrammableBackupWatchQueueCrypto,
    identity: ProgrammableBackupWatchProjectionIdentity,
    page: ProgrammableBackupWatchtowerReceiptPage,
    requestedAfter: ProgrammableBackupWatchtowerReceiptCursor?,
    storedAtMillis: Long,
): ProgrammableBackupWatchProjectionWriteAction = database.withTransaction {
    // Metadata and both capacity states are checked again inside the transaction. A key mismatch
    // or an over-limit table therefore fails before any stored row is used.
    validateMetadataAndCapacity(metadataCrypto)
    // registeredEntity throws unless the queue row for this identity exists, decodes, and is
    // REGISTERED with an acknowledgement. Receipts therefore attach only to a registered plan. Its
    // queueTag keys both the head row and the receipt rows.
    val previousEntity = registeredEntity(identity, metadataCrypto)
    val existingEntity = projectionDao.headByQueueTag(previousEntity.queueTag)
    // With no head row yet, an empty head stands in (no status, null cursor, hasMore false). A
    // first page requested with requestedAfter == null therefore counts as current.
    val existing = existingEntity?.let { openProjectionHead(it, metadataCrypto) }
        ?: emptyProjectionHead(identity)
    // A decrypted head whose identity differs from the requested one does not belong to this plan,
    // even though its queue tag matched.
    if (existing.identity != identity) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }

    // Stored receipts are decrypted and sorted with receiptComparator, the order a valid page also
    // uses. receiptPageIsExactReplay compares the two lists element by element, so the sort
    // matters.
    val materialized = projectionDao.receiptsByQueueTag(
        queueTag = previousEntity.queueTag,
        limit = 129,
    )
        .map { entity -> openProjectionReceipt(entity, identity, metadataCrypto) }
        .sortedWith(receiptComparator)
    // receiptIndex raises INTEGRITY_FAILURE if two stored rows decrypt to the same receipt id.
    val materializedById = receiptIndex(materialized)
    // A page receipt whose id is already stored must be equal in every field, otherwise the result
    // is CONFLICT. This runs before the cursor check, so it also applies to pages that end up
    // STALE.
    page.receipts.forEach { receipt ->
        val stored = materializedById[receipt.receiptId]
        if (stored != null && stored != receipt) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
        }
    }

    // The page was fetched after a different cursor than the stored one. Example: the stored
    // cursor is (200, b) and the page was requested after (100, a) with nextCursor (200, b). If
    // hasMore also matches and the stored receipts in (100, a] to (200, b] equal the page, the
    // result is IDEMPOTENT. Otherwise it is STALE and nothing is written.
    if (existing.receiptCursor != requestedAfter) {
        val healsExactReplay = existing.receiptCursor == page.nextCursor &&
            existing.hasMore == page.hasMore &&
            receiptPageIsExactReplay(
                page = page,
                requestedAfter = requestedAfter,
                currentReceipts = materialized,
            )
        return@withTransaction if (healsExactReplay) {
            ProgrammableBackupWatchProjectionWriteAction.IDEMPOTENT
        } else {
            ProgrammableBackupWatchProjectionWriteAction.STALE
        }
    }

    // The mutable copy lets receipts earlier in this page satisfy causal references from later
    // receipts in the same page.
    val knownById = materializedById.toMutableMap()
    val newReceiptEntities = buildList {
        page.receipts.forEach { receipt ->
            if (knownById[receipt.receiptId] == receipt) return@forEach
            // A reverted reference must name a known receipt, and an execution-start reference
            // must name a known EXECUTION_STARTED receipt. Because the page is ascending, a
            // reference to a receipt later in the same page fails with CONFLICT.
            validateCausalReferences(receipt, knownById)
            add(
                sealedProjectionReceipt(
                    receipt,
                    identity,
                    previousEntity.queueTag,
                    storedAtMillis,
                    metadataCrypto,
                ),
            )
            // The receipt is added only after sealing succeeds, and only from then on can later
            // receipts in the page reference it.
            knownById[receipt.receiptId] = receipt
        }
    }
    // Status and its fetch time are carried over unchanged; only the cursor and hasMore come from
    // the page.
    val next = ProgrammableBackupWatchProjectionHeadPayload(
        identity = identity,
        status = existing.status,
        statusFetchedAtMillis = existing.statusFetchedAtMillis,
        receiptCursor = page.nextCursor,
        hasMore = page.hasMore,
    )
    // Data class equality on the head payload: with no new receipts and the same cursor and
    // hasMore, no write happens.
    if (newReceiptEntities.isEmpty() && next == existing) {
        return@withTransaction ProgrammableBackupWatchProjectionWriteAction.IDEMPOTENT
    }

    // The head timestamp never moves backwards. A stored 5000 with storedAtMillis 4000 keeps 5000;
    // no existing head and 4000 gives 4000.
    val headEntity = sealedProjectionHead(
        next,
        previousEntity.queueTag,
        max(existingEntity?.updatedAtMillis ?: 0L, storedAtMillis),
        metadataCrypto,
    )
    // Capacity is checked after sealing, so real ciphertext sizes count, and before the first
    // write, so a failing page stores nothing. The old head bytes are subtracted because the head
    // is replaced in place.
    requireProjectionCapacity(
        replacingHeadBytes = existingEntity?.encryptedPayload?.size?.toLong() ?: 0L,
        withHeadBytes = headEntity.encryptedPayload.size.toLong(),
        insertingHead = existingEntity == null,
        insertingReceipts = newReceiptEntities,
    )

    // A new head is inserted. An existing head is swapped only if its stored timestamp and
    // ciphertext still equal what was read; otherwise the result is CONFLICT.
    if (existingEntity == null) {
        projectionDao.insertHead(headEntity)
    } else {
        replaceProjectionHead(existingEntity, headEntity)
    }
    // Receipt inserts run in the same transaction as the head write. An exception from any insert
    // aborts withTransaction, which rolls back the head change as well.
    newReceiptEntities.forEach { projectionDao.insertReceipt(it) }
    ProgrammableBackupWatchProjectionWriteAction.APPLIED
}

/**
 * Room-backed store for the encrypted programmable backup watch queue and its Watchtower projection.
 *
 * Rows hold only derived lookup tags, schedule metadata and sealed payloads. Every payload is
 * validated before it is sealed and again after it is opened.
 */
class RoomProgrammableBackupWatchQueueStore internal constructor(
    internal val database: ProgrammableBackupWatchQueueDatabase,
    internal val aesKeyProvider: ProgrammableBackupWatchQueueAesKeyProvider,
    internal val allowKeyCreation: Boolean,
    internal val randomness: ProgrammableBackupWatchQueueRandomness = SecureProgrammableBackupWatchQueueRandomness,
) {
    /**
     * allowKeyCreation is true only when the opened database reported that no artifacts existed
     * before opening. An existing database therefore never gets permission to create a new key.
     */
    constructor(
        openedDatabase: ProgrammableBackupWatchQueueOpenedDatabase,
        aesKeyProvider: ProgrammableBackupWatchQueueAesKeyProvider =
            AndroidKeystoreProgrammableBackupWatchQueueAesKeyProvider(),
        randomness: ProgrammableBackupWatchQueueRandomness = SecureProgrammableBackupWatchQueueRandomness,
    ) : this(
        database = openedDatabase.database,
        aesKeyProvider = aesKeyProvider,
        allowKeyCreation = openedDatabase.artifactsExistedBeforeOpen.not(),
        randomness = randomness,
    )

    /**
     * Queue rows and projection rows live in the same database but are reached through separate
     * DAOs.
     */
    internal val dao = database.watchQueueDao()
    internal val projectionDao = database.watchProjectionDao()
    // Receipts are ordered by observation time, then by receipt id.
    internal val receiptComparator = compareBy<ProgrammableBackupWatchtowerReceipt> { it.observedAtMillis }
        .thenBy { it.receiptId }
    /**
     * Serialises first-time crypto setup, so concurrent callers run the initialisation transaction
     * at most once per successful result.
     */
    private val initializationMutex = Mutex()
    /**
     * Volatile lets the lock-free fast path in readyCrypto and existingLookupCrypto see a crypto
     * object published by another thread.
     */
    @Volatile private var initializedCrypto: ProgrammableBackupWatchQueueCrypto? = null

    /**
     * The five keyed lookup tags of one queue row; validateEntityShape requires each to be 32
     * bytes. Data class equality compares ByteArray fields by reference, so compare tags with
     * contentEquals or crypto.tagsEqual, never with ==.
     */
    internal data class Tags(
        val queueTag: ByteArray,
        val walletRootTag: ByteArray,
        val contractTag: ByteArray,
        val serviceTag: ByteArray,
        val planHeadTag: ByteArray,
    )

    /**
     * Inserts a PENDING row due at createdAtMillis with zero attempts. It returns IDEMPOTENT when
     * a row for the same service, plan and sequence already holds the same identity and seed
     * bytes. Any other existing row for that plan slot raises CONFLICT.
     */
    suspend fun enqueue(
        payload: ProgrammableBackupWatchQueuePayload,
        createdAtMillis: Long,
    ): ProgrammableBackupWatchQueueEnqueueAction {
        if (createdAtMillis <= 0L) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_TIME)
        }
        /**
         * Only complete may attach an acknowledgement, so an incoming payload that already carries
         * one is rejected.
         */
        if (payload.canonicalAcknowledgementJson() != null) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
        }
        val plaintext = payload.canonicalData()
        /**
         * A malformed incoming seed is INVALID_RECORD here, while decodeStoredSeed reports the
         * same failure as INTEGRITY_FAILURE.
         */
        val seed = decodeIncomingSeed(payload.canonicalSeedJson())
        val crypto = readyCrypto()
        val tags = tags(payload, seed, crypto)
        /**
         * Sealing happens before the transaction; inside it run only the metadata and capacity
         * checks, the lookup and the insert.
         */
        val entity = sealedEntity(
            tags = tags,
            planSequence = seed.binding.sequence,
            state = ProgrammableBackupWatchQueueState.PENDING,
            attemptCount = 0L,
            nextAttemptAtMillis = createdAtMillis,
            claimExpiresAtMillis = null,
            claimTokenTag = null,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = createdAtMillis,
            plaintext = plaintext,
            crypto = crypto,
        )
        return try {
            database.withTransaction {
                validateMetadataAndCapacity(crypto)
                // The lookup is by service tag, plan head tag and sequence rather than queue tag.
                // A second enqueue with a different planSha256 for the same slot is found here and
                // fails in requireIdempotent.
                val existing = dao.byPlanIdentity(
                    serviceTag = tags.serviceTag,
                    planHeadTag = tags.planHeadTag,
                    planSequence = seed.binding.sequence,
                )
                if (existing != null) {
                    requireIdempotent(existing, payload, seed, tags, crypto)
                    ProgrammableBackupWatchQueueEnqueueAction.IDEMPOTENT
                } else {
                    // Fails if 1024 rows already exist or the new ciphertext would push the queue
                    // total past 16_777_216 bytes.
                    requireCapacityForInsert(entity.encryptedPayload.size.toLong())
                    dao.insert(entity)
                    ProgrammableBackupWatchQueueEnqueueAction.INSERTED
                }
            }
        } catch (error: ProgrammableBackupWatchQueueException) {
            // The store's own failures pass through unchanged.
            throw error
        } catch (error: SQLiteConstraintException) {
            // A constraint violation is handled as a concurrent insert of the same plan. A fresh
            // transaction looks up the winner and returns IDEMPOTENT only if the winner matches.
            // SQLiteConstraintException is caught first because it is a subclass of
            // SQLiteException.
            return resolveConcurrentEnqueue(payload, seed, tags, crypto, error)
        } catch (error: SQLiteException) {
            // The retry transaction revalidates metadata before comparing the stored row.
            return resolveConcurrentEnqueue(payload, seed, tags, crypto, error)
        }
    }

    /**
     * Looks up one row by the queue tag derived from all four identity fields and returns null
     * when no row has that tag. The identity is validated before crypto is set up, so bad input
     * never touches the key.
     */
    suspend fun entry(
        serviceId: String,
        planId: String,
        planSequence: Long,
        planSha256: String,
    ): ProgrammableBackupWatchQueueEntry? {
        validateLookupIdentity(serviceId, planId, planSequence, planSha256)
        val crypto = readyCrypto()
        val queueTag = crypto.queueTag(serviceId, planId, planSequence, planSha256)
        return storageBoundary {
            val entity = dao.byQueueTag(queueTag) ?: return@storageBoundary null
            decode(entity, crypto)
        }
    }

    /**
     * Returns decoded rows for one wallet, optionally filtered by state. A limit of 0 or 65 fails
     * with INVALID_LIMIT before any key or storage work.
     */
    suspend fun list(
        walletRootId: String,
        state: ProgrammableBackupWatchQueueState? = null,
        limit: Int = 64,
    ): List<ProgrammableBackupWatchQueueEntry> {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
        }
        if (limit !in 1..64) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_LIMIT)
        }
        val crypto = readyCrypto()
        val walletRootTag = crypto.walletRootTag(walletRootId)
        return storageBoundary {
            list(crypto, state, walletRootTag, limit, walletRootId)
        }
    }

    /**
     * Existence check that never creates a key; reports false when the queue was never initialised.
     */
    suspend fun hasRows(walletRootId: String): Boolean {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
        }
        // When existingLookupCrypto returns null, the check ends with false and no database query
        // runs. Once any crypto is cached, the cached object is used.
        val crypto = existingLookupCrypto() ?: return false
        return storageBoundary {
            // Rows are matched by the keyed wallet root tag, so the plain wallet id never reaches
            // the query.
            val walletRootTag = crypto.walletRootTag(walletRootId)
            dao.hasRowsForWallet(walletRootTag)
        }
    }

    /**
     * Records one Watchtower status snapshot for a registered plan.
     */
    suspend fun applyStatus(
        status: ProgrammableBackupWatchtowerStatusSnapshot,
        identity: ProgrammableBackupWatchProjectionIdentity,
        fetchedAtMillis: Long,
    ): ProgrammableBackupWatchProjectionWriteAction {
        if (fetchedAtMillis <= 0L) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_TIME)
        }
        // The encoded result is discarded. Only an exception from building or encoding the head
        // matters here, and it surfaces before crypto setup or any storage access.
        ProgrammableBackupWatchProjectionHeadPayload(identity, status, fetchedAtMillis, null, false).canonicalData()
        val crypto = readyCrypto()
        return storageBoundary { applyStatusTransaction(crypto, identity, status, fetchedAtMillis) }
    }

    /**
     * Stores one validated, ascending receipt page for a registered plan. An exact replay stores
     * nothing; capacity is checked before the first write.
     */
    suspend fun applyReceiptPage(
        page: ProgrammableBackupWatchtowerReceiptPage,
        requestedAfter: ProgrammableBackupWatchtowerReceiptCursor?,
        identity: ProgrammableBackupWatchProjectionIdentity,
        storedAtMillis: Long,
    ): ProgrammableBackupWatchProjectionWriteAction {
        if (storedAtMillis <= 0L) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_TIME)
        }
        // The page shape is validated before crypto or storage are touched, so a malformed page
        // never opens a transaction.
        validateReceiptPage(page, requestedAfter, identity)
        val crypto = readyCrypto()
        return storageBoundary {
            applyReceiptPageInTransaction(crypto, identity, page, requestedAfter, storedAtMillis)
        }
    }

    suspend fun projection(
        identity: ProgrammableBackupWatchProjectionIdentity,
        receiptLimit: Int = 128,
    ): ProgrammableBackupWatchProjection? {
        // The upper bound of 128 equals the per-plan receipt limit enforced in
        // requireProjectionCapacity.
        if (receiptLimit !in 1..128) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_LIMIT)
        }
        val crypto = readyCrypto()
        return storageBoundary { projectionTransaction(crypto, identity, receiptLimit) }
    }

    /**
     * Claims the next due row until nowMillis + claimDurationMillis. Example: now 1000 with
     * duration 30000 gives an expiry of 31000. A duration of 0 or 300001 fails with INVALID_TIME.
     */
    suspend fun claimDue(nowMillis: Long, claimDurationMillis: Long): ProgrammableBackupWatchQueueClaim? {
        // The sum is computed with overflow checking before the range checks, so a sum beyond
        // Long.MAX_VALUE also reports INVALID_TIME.
        val nextClaimExpiry = checkedAdd(nowMillis, claimDurationMillis)
        if (nowMillis <= 0L || claimDurationMillis !in 1L..300_000L ||
            nextClaimExpiry <= nowMillis
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_TIME)
        }
        val crypto = readyCrypto()
        return storageBoundary { claimDueTransaction(crypto, nowMillis, nextClaimExpiry) }
    }

    /**
     * Returns the claimed row to PENDING at nextAttemptAtMillis, which must be after
     * updatedAtMillis and at most one day later. Example: updatedAtMillis 10000 accepts 10001
     * through 86410000.
     */
    suspend fun retry(
        claim: ProgrammableBackupWatchQueueClaim,
        nextAttemptAtMillis: Long,
        updatedAtMillis: Long,
    ): ProgrammableBackupWatchQueueEntry = mutateClaim(claim, updatedAtMillis) { current, payload, crypto ->
        val latest = checkedAdd(
            updatedAtMillis,
            86_400_000L,
        )
        if (nextAttemptAtMillis <= updatedAtMillis || nextAttemptAtMillis > latest) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_TIME)
        }
        // attemptCount is kept as is. At 32 or more, the row becomes BLOCKED with
        // nextAttemptAtMillis 0 instead of PENDING, because validateEntityShape accepts PENDING
        // only below 32 attempts.
        val exhausted = current.attemptCount >= 32L
        sealedEntity(
            tags = tags(current), planSequence = current.planSequence,
            state = if (exhausted) ProgrammableBackupWatchQueueState.BLOCKED else ProgrammableBackupWatchQueueState.PENDING,
            attemptCount = current.attemptCount,
            nextAttemptAtMillis = if (exhausted) 0L else nextAttemptAtMillis,
            claimExpiresAtMillis = null, claimTokenTag = null, createdAtMillis = current.createdAtMillis,
            updatedAtMillis = updatedAtMillis, plaintext = payload.canonicalData(), crypto = crypto,
        )
    }

    /**
     * Moves the claimed row to BLOCKED, clearing schedule and claim fields and resealing the
     * unchanged payload.
     */
    suspend fun block(
        claim: ProgrammableBackupWatchQueueClaim, updatedAtMillis: Long,
    ): ProgrammableBackupWatchQueueEntry = mutateClaim(claim, updatedAtMillis) { current, payload, crypto ->
        sealedEntity(
            tags = tags(current), planSequence = current.planSequence,
            state = ProgrammableBackupWatchQueueState.BLOCKED,
            attemptCount = current.attemptCount, nextAttemptAtMillis = 0L, claimExpiresAtMillis = null,
            claimTokenTag = null, createdAtMillis = current.createdAtMillis, updatedAtMillis = updatedAtMillis,
            plaintext = payload.canonicalData(), crypto = crypto,
        )
    }

    /**
     * Checks that the acknowledgement is a canonical JSON object valid for the stored seed. It
     * then stores the row as REGISTERED with the acknowledgement added to the sealed payload.
     */
    suspend fun complete(
        claim: ProgrammableBackupWatchQueueClaim,
        canonicalAcknowledgementJson: ByteArray,
        updatedAtMillis: Long,
    ): ProgrammableBackupWatchQueueEntry = mutateClaim(claim, updatedAtMillis) { current, payload, crypto ->
        val seed = decodeStoredSeed(payload.canonicalSeedJson())
        try {
            ProgrammableBackupWatchQueuePayloadCodec.requireCanonicalObject(canonicalAcknowledgementJson)
            ProgrammableBackupWatchtowerRegistrationContract.validateAcknowledgement(canonicalAcknowledgementJson, seed)
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
        }
        // The completed payload keeps the wallet, contract, service and seed bytes, and adds only
        // the acknowledgement.
        val completed = ProgrammableBackupWatchQueuePayload(
            payload.walletRootId, payload.contractId,
            payload.serviceId, payload.canonicalSeedJson(),
            canonicalAcknowledgementJson,
        )
        sealedEntity(
            tags = tags(current), planSequence = current.planSequence,
            state = ProgrammableBackupWatchQueueState.REGISTERED,
            attemptCount = current.attemptCount, nextAttemptAtMillis = 0L, claimExpiresAtMillis = null,
            claimTokenTag = null, createdAtMillis = current.createdAtMillis, updatedAtMillis = updatedAtMillis,
            plaintext = completed.canonicalData(), crypto = crypto,
        )
    }

    /**
     * Copies each tag, so the new entity never shares arrays with the row it replaces.
     */
    internal fun tags(entity: ProgrammableBackupWatchQueueEntity) = Tags(
        entity.queueTag.copyOf(), entity.walletRootTag.copyOf(), entity.contractTag.copyOf(),
        entity.serviceTag.copyOf(), entity.planHeadTag.copyOf(),
    )

    /**
     * Derives all five tags from decrypted or incoming fields. decode compares these against the
     * stored clear columns.
     */
    internal fun tags(
        payload: ProgrammableBackupWatchQueuePayload,
        seed: ProgrammableBackupWatchtowerRegistrationSeed,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): Tags {
        return Tags(
            queueTag = crypto.queueTag(payload.serviceId, seed.binding.planId, seed.binding.sequence, seed.planSha256),
            walletRootTag = crypto.walletRootTag(payload.walletRootId),
            contractTag = crypto.contractTag(payload.walletRootId, payload.contractId),
            serviceTag = crypto.serviceTag(payload.serviceId),
            planHeadTag = crypto.planHeadTag(seed.binding.planId),
        )
    }

    /**
     * Snapshot of projection table totals, read by validateProjectionCapacityState and reused by
     * requireProjectionCapacity.
     */
    internal data class ProjectionCapacity(
        val heads: Int,
        val receipts: Int,
        val maximumReceiptsPerHead: Int,
        val ciphertextBytes: Long,
    )

    /**
     * Returns the queue row for a REGISTERED plan whose decoded identity equals the requested
     * projection identity. An invalid identity or a missing row is INVALID_RECORD; a row in any
     * other state is CONFLICT.
     */
    internal suspend fun registeredEntity(
        identity: ProgrammableBackupWatchProjectionIdentity,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchQueueEntity {
        if (!identity.isValid()) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
        }
        val queueEntity = dao.byQueueTag(
            crypto.queueTag(identity.serviceId, identity.planId, identity.planSequence, identity.planSha256),
        ) ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
        val queue = decode(queueEntity, crypto)
        if (queue.state != ProgrammableBackupWatchQueueState.REGISTERED || queue.acknowledgement == null ||
            ProgrammableBackupWatchProjectionIdentity.fromEntry(queue) != identity
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
        }
        return queueEntity
    }

    internal fun emptyProjectionHead(identity: ProgrammableBackupWatchProjectionIdentity): ProgrammableBackupWatchProjectionHeadPayload {
        return ProgrammableBackupWatchProjectionHeadPayload(identity, null, null, null, false)
    }

    /**
     * Rejects a page whose plan fields or network differ from the identity, or whose
     * chainAuthority flag is set. It also rejects more than 32 receipts, hasMore with no receipts,
     * a malformed cursor, any invalid receipt, and receipts not strictly ascending.
     */
    private fun validateReceiptPage(
        page: ProgrammableBackupWatchtowerReceiptPage,
        requestedAfter: ProgrammableBackupWatchtowerReceiptCursor?,
        identity: ProgrammableBackupWatchProjectionIdentity,
    ) {
        if (!identity.isValid() || page.serviceId != identity.serviceId || page.planId != identity.planId ||
            page.sequence != identity.planSequence || page.planSha256 != identity.planSha256 ||
            page.network != identity.network || page.chainAuthority ||
            page.receipts.size > 32 ||
            page.hasMore && page.receipts.isEmpty() ||
            requestedAfter != null && (
                requestedAfter.observedAtMillis <= 0L ||
                        ProgrammableBackupWatchtowerMobileCodec.isLowerHex(requestedAfter.receiptId, 32).not()
                ) ||
            page.receipts.any { !ProgrammableBackupWatchProjectionReceiptPayload.isValid(it, identity) } ||
            !receiptsAreStrictlyOrdered(page.receipts)
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
        }
        // The first receipt must lie strictly after requestedAfter. With a cursor at time 100, a
        // first receipt at time 99, or at time 100 with an id not greater than the cursor's,
        // fails.
        requestedAfter?.let { cursor ->
            page.receipts.firstOrNull()?.let { first ->
                if (!isStrictlyAfter(first, cursor)) {
                    watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
                }
            }
        }
        // nextCursor must be the last receipt's cursor. For an empty page it must be
        // requestedAfter itself, including null on an empty first page.
        val expectedNext = page.receipts.lastOrNull()?.let(::receiptCursor) ?: requestedAfter
        if (page.nextCursor != expectedNext) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
    }

    /**
     * Maps receipt id to receipt, keeping input order, and fails on the first repeated id.
     */
    internal fun receiptIndex(
        receipts: List<ProgrammableBackupWatchtowerReceipt>,
    ): Map<String, ProgrammableBackupWatchtowerReceipt> {
        val index = LinkedHashMap<String, ProgrammableBackupWatchtowerReceipt>()
        for (receipt in receipts) {
            if (index.put(receipt.receiptId, receipt) != null) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            }
        }
        return index
    }

    private fun receiptsAreStrictlyOrdered(receipts: List<ProgrammableBackupWatchtowerReceipt>): Boolean {
        // The comparator orders by time, then id, so strict order already excludes equal (time,
        // id) pairs. The id-set check below also rejects one id appearing at two different times.
        if ((1 until receipts.size).any { receiptComparator.compare(receipts[it - 1], receipts[it]) >= 0 }) {
            return false
        }
        // Receipt ids must also be unique.
        return receipts.map { it.receiptId }.toSet().size == receipts.size
    }

    /**
     * A page is a replay only if requestedAfter is the cursor of a stored receipt and the page has
     * a non-null nextCursor. In addition, the stored receipts in (requestedAfter, nextCursor] must
     * equal the page in order. An empty first page is never a replay here because its nextCursor
     * is null.
     */
    internal fun receiptPageIsExactReplay(
        page: ProgrammableBackupWatchtowerReceiptPage,
        requestedAfter: ProgrammableBackupWatchtowerReceiptCursor?,
        currentReceipts: List<ProgrammableBackupWatchtowerReceipt>,
    ): Boolean {
        if (requestedAfter != null && currentReceipts.none { receiptCursor(it) == requestedAfter }) return false
        val boundary = page.nextCursor ?: return false
        // A replay means the stored receipts inside the page window equal the page exactly.
        val inPage = currentReceipts.filter { receipt ->
            (requestedAfter == null || isStrictlyAfter(receipt, requestedAfter)) &&
                !isStrictlyAfter(receipt, boundary)
        }
        return inPage == page.receipts
    }

    /**
     * Uses the same time-then-id order as receiptComparator, so cursor checks agree with the sort
     * order.
     */
    private fun isStrictlyAfter(
        receipt: ProgrammableBackupWatchtowerReceipt,
        cursor: ProgrammableBackupWatchtowerReceiptCursor,
    ) = receipt.observedAtMillis > cursor.observedAtMillis ||
        receipt.observedAtMillis == cursor.observedAtMillis && receipt.receiptId > cursor.receiptId

    /**
     * A cursor is just a receipt's time and id, so page boundaries compare with isStrictlyAfter in
     * the same order.
     */
    internal fun receiptCursor(receipt: ProgrammableBackupWatchtowerReceipt) =
        ProgrammableBackupWatchtowerReceiptCursor(receipt.observedAtMillis, receipt.receiptId)

    internal fun validateCausalReferences(
        receipt: ProgrammableBackupWatchtowerReceipt,
        known: Map<String, ProgrammableBackupWatchtowerReceipt>,
    ) {
        receipt.revertedReceiptId?.let {
            if (known[it] == null) watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
        }
        receipt.executionStartedReceiptId?.let {
            if (known[it]?.kind != ProgrammableBackupWatchtowerReceiptKind.EXECUTION_STARTED) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
            }
        }
    }

    /**
     * Builds the entity with a one-byte placeholder ciphertext so the clear columns can be
     * validated before sealing. After sealing, the entity is validated again with the real
     * ciphertext, which must be 30 to 4125 bytes.
     */
    internal fun sealedProjectionHead(
        payload: ProgrammableBackupWatchProjectionHeadPayload,
        queueTag: ByteArray,
        updatedAtMillis: Long,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchProjectionHeadEntity {
        val plaintext = payload.canonicalData()
        val entity = ProgrammableBackupWatchProjectionHeadEntity(
            storageSchemaVersion = 1,
            queueTag = queueTag.copyOf(),
            updatedAtMillis = updatedAtMillis,
            encryptedPayload = byteArrayOf(0),
        )
        validateProjectionHeadEntity(entity, allowPlaceholderCiphertext = true)
        // The AAD is taken from the entity that still holds the placeholder, and the copy changes
        // only encryptedPayload.
        val sealed = entity.copy(encryptedPayload = crypto.sealProjectionHead(plaintext, entity.aad()))
        validateProjectionHeadEntity(sealed)
        return sealed
    }

    internal fun openProjectionHead(
        entity: ProgrammableBackupWatchProjectionHeadEntity,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchProjectionHeadPayload {
        // The shape is checked before decrypting, so a malformed row fails as INTEGRITY_FAILURE
        // without a decryption attempt.
        validateProjectionHeadEntity(entity)
        return ProgrammableBackupWatchProjectionHeadPayload.decode(
            crypto.openProjectionHead(entity.encryptedPayload, entity.aad()),
        )
    }

    internal fun sealedProjectionReceipt(
        receipt: ProgrammableBackupWatchtowerReceipt,
        identity: ProgrammableBackupWatchProjectionIdentity,
        queueTag: ByteArray,
        storedAtMillis: Long,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchProjectionReceiptEntity {
        // canonicalData receives the identity, and decode later receives it too; a receipt
        // decrypted under another plan's identity is therefore not accepted as this plan's.
        val plaintext = ProgrammableBackupWatchProjectionReceiptPayload(receipt).canonicalData(identity)
        val entity = ProgrammableBackupWatchProjectionReceiptEntity(
            storageSchemaVersion = 1,
            queueTag = queueTag.copyOf(),
            receiptTag = crypto.projectionReceiptTag(queueTag, receipt.receiptId),
            observedAtMillis = receipt.observedAtMillis,
            storedAtMillis = storedAtMillis,
            encryptedPayload = byteArrayOf(0),
        )
        validateProjectionReceiptEntity(entity, allowPlaceholderCiphertext = true)
        val sealed = entity.copy(encryptedPayload = crypto.sealProjectionReceipt(plaintext, entity.aad()))
        validateProjectionReceiptEntity(sealed)
        return sealed
    }

    internal fun openProjectionReceipt(
        entity: ProgrammableBackupWatchProjectionReceiptEntity,
        identity: ProgrammableBackupWatchProjectionIdentity,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchtowerReceipt {
        validateProjectionReceiptEntity(entity)
        val payload = ProgrammableBackupWatchProjectionReceiptPayload.decode(
            crypto.openProjectionReceipt(entity.encryptedPayload, entity.aad()), identity,
        )
        // The receipt tag is recomputed from the decrypted id, and the clear time must equal the
        // decrypted time. A row whose clear columns do not match its ciphertext fails with
        // INTEGRITY_FAILURE.
        val expectedTag = crypto.projectionReceiptTag(entity.queueTag, payload.receipt.receiptId)
        if (crypto.tagsEqual(entity.receiptTag, expectedTag).not() ||
            entity.observedAtMillis != payload.receipt.observedAtMillis
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
        return payload.receipt
    }

    /**
     * A stored head needs schema version 1, a 32-byte queue tag, a positive timestamp and, unless
     * a placeholder is allowed, 30 to 4125 bytes of ciphertext.
     */
    private fun validateProjectionHeadEntity(
        entity: ProgrammableBackupWatchProjectionHeadEntity,
        allowPlaceholderCiphertext: Boolean = false,
    ) {
        val ciphertextSize = entity.encryptedPayload.size
        if (entity.storageSchemaVersion != 1 ||
            entity.queueTag.size != 32 || entity.updatedAtMillis <= 0L ||
            allowPlaceholderCiphertext.not() && ciphertextSize !in 30 until 4126
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
    }

    /**
     * A stored receipt needs schema version 1, two 32-byte tags, positive times and, unless a
     * placeholder is allowed, 30 to 2077 bytes of ciphertext.
     */
    private fun validateProjectionReceiptEntity(
        entity: ProgrammableBackupWatchProjectionReceiptEntity,
        allowPlaceholderCiphertext: Boolean = false,
    ) {
        val ciphertextSize = entity.encryptedPayload.size
        if (entity.storageSchemaVersion != 1 ||
            entity.queueTag.size != 32 || entity.receiptTag.size != 32 ||
            entity.observedAtMillis <= 0L || entity.storedAtMillis <= 0L ||
            allowPlaceholderCiphertext.not() && ciphertextSize !in 30 until 2078
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
    }

    /**
     * Compare-and-swap on the head. The update must match exactly one row with the previously read
     * timestamp and ciphertext, otherwise the result is CONFLICT.
     */
    internal suspend fun replaceProjectionHead(
        current: ProgrammableBackupWatchProjectionHeadEntity,
        target: ProgrammableBackupWatchProjectionHeadEntity,
    ) {
        if (projectionDao.replaceHeadExact(
                queueTag = current.queueTag,
                newUpdatedAtMillis = target.updatedAtMillis,
                newEncryptedPayload = target.encryptedPayload,
                expectedUpdatedAtMillis = current.updatedAtMillis,
                expectedEncryptedPayload = current.encryptedPayload,
            ) != 1
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
        }
    }

    /**
     * Reads the projection totals and fails if the stored state is already out of range. The
     * limits are 1024 heads, 4096 receipts, 128 receipts per head, and 8_388_608 ciphertext bytes.
     */
    internal suspend fun validateProjectionCapacityState(): ProjectionCapacity {
        val capacity = ProjectionCapacity(
            heads = projectionDao.headCount(),
            receipts = projectionDao.receiptCount(),
            maximumReceiptsPerHead = projectionDao.maximumReceiptCountPerHead(),
            ciphertextBytes = projectionDao.totalCiphertextBytes(),
        )
        if (capacity.heads !in 0..1024 ||
            capacity.receipts !in 0..4096 ||
            capacity.maximumReceiptsPerHead !in 0..128 ||
            capacity.ciphertextBytes !in 0L..8_388_608L
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CAPACITY_EXCEEDED)
        }
        return capacity
    }

    internal suspend fun requireProjectionCapacity(
        replacingHeadBytes: Long,
        withHeadBytes: Long,
        insertingHead: Boolean,
        insertingReceipts: List<ProgrammableBackupWatchProjectionReceiptEntity>,
    ) {
        val insertedHeadCount = if (insertingHead) 1 else 0
        val capacity = validateProjectionCapacityState()
        // Each new receipt ciphertext may be at most 2077 bytes, and the new head 1 to 4125 bytes,
        // matching the shape validators.
        if (replacingHeadBytes < 0L || withHeadBytes !in 1L until 4126L ||
            insertingReceipts.any { it.encryptedPayload.size > 2077 }
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CAPACITY_EXCEEDED)
        }
        // A receipt tag repeated within one batch is rejected. The scan is quadratic, but a page
        // has at most 32 receipts.
        insertingReceipts.forEachIndexed { index, entity ->
            if (insertingReceipts.take(index).any { it.receiptTag.contentEquals(entity.receiptTag) }) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.CAPACITY_EXCEEDED)
            }
        }
        // All inserted receipts must share one queue tag, so the per-plan count below covers every
        // one of them.
        val queueTag = insertingReceipts.firstOrNull()?.queueTag
        if (queueTag != null && insertingReceipts.any { it.queueTag.contentEquals(queueTag).not() }) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
        }
        // With no receipts to insert, the per-plan count is 0 and the 128 limit holds trivially.
        val currentPlanReceiptCount = queueTag?.let { projectionDao.receiptCount(it) } ?: 0
        val insertedCiphertextBytes = insertingReceipts.sumOf { it.encryptedPayload.size.toLong() }
        // Example: the total is 1000 bytes, the old head 200, the new head 250, and the new
        // receipts 300. 800 is then compared against 8_388_608 minus 550.
        val ciphertextAfterReplacement =
            capacity.ciphertextBytes - replacingHeadBytes
        if (capacity.heads + insertedHeadCount > 1024 ||
            capacity.receipts + insertingReceipts.size > 4096 ||
            currentPlanReceiptCount + insertingReceipts.size > 128 ||
            ciphertextAfterReplacement < 0L ||
            exceedsProjectionCiphertextCapacity(
                ciphertextAfterReplacement,
                withHeadBytes + insertedCiphertextBytes,
            )
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CAPACITY_EXCEEDED)
        }
    }

    /**
     * Requires updatedAtMillis to be later than the claimed entry's updatedAtMillis and a 32-byte
     * token. It then derives the queue tag and runs the transactional overload inside
     * storageBoundary.
     */
    private suspend fun mutateClaim(
        claim: ProgrammableBackupWatchQueueClaim,
        updatedAtMillis: Long,
        target: (ProgrammableBackupWatchQueueEntity, ProgrammableBackupWatchQueuePayload, ProgrammableBackupWatchQueueCrypto) -> ProgrammableBackupWatchQueueEntity,
    ): ProgrammableBackupWatchQueueEntry {
        val token = claim.token()
        if (updatedAtMillis <= claim.entry.updatedAtMillis || token.size != 32) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_TIME)
        }
        val identity = claim.entry.identity
        validateLookupIdentity(identity.serviceId, identity.planId, identity.planSequence, identity.planSha256)
        val crypto = readyCrypto()
        val queueTag = crypto.queueTag(identity.serviceId, identity.planId, identity.planSequence, identity.planSha256)
        return storageBoundary { mutateClaim(crypto, queueTag, claim, updatedAtMillis, token, target) }
    }

    /**
     * Double-checked initialisation. A failed setup caches nothing, because also runs only on
     * success, so the next call tries again.
     */
    private suspend fun readyCrypto(): ProgrammableBackupWatchQueueCrypto {
        initializedCrypto?.let { return it }
        return initializationMutex.withLock {
            initializedCrypto ?: storageBoundary { readyCryptoTransaction() }.also { initializedCrypto = it }
        }
    }

    /**
     * Opens an already-existing queue without creating a key. Returns null when the queue was
     * never initialised.
     */
    private suspend fun existingLookupCrypto(): ProgrammableBackupWatchQueueCrypto? {
        // A null result is not cached, so a later readyCrypto can still initialise the queue.
        initializedCrypto?.let { return it }
        return initializationMutex.withLock {
            initializedCrypto ?: storageBoundary { existingLookupCryptoRunner() }?.also { initializedCrypto = it }
        }
    }

    /**
     * Requires exactly one metadata row that verifies against this crypto, then both capacity
     * states, in that order, so key mismatches surface before capacity errors.
     */
    internal suspend fun validateMetadataAndCapacity(crypto: ProgrammableBackupWatchQueueCrypto) {
        val metadata = dao.metadata()
        // metadataCount is checked as well as the null result, so a table with two metadata rows
        // fails instead of using whichever row metadata() returns.
        if (dao.metadataCount() != 1 || metadata == null) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        verifyMetadata(metadata, crypto)
        validateCapacityState()
        validateProjectionCapacityState()
    }

    internal fun verifyMetadata(
        metadata: ProgrammableBackupWatchQueueMetadataEntity,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ) {
        validateMetadataShape(metadata)
        crypto.verifyMetadata(metadata.hmacKeyCheck, metadata.wrappedLookupKey, metadata.encryptedKeyCheck)
    }

    /**
     * Singleton id and schema version must be 1. The wrapped lookup key must be 61 bytes, the HMAC
     * check 32 bytes, and the encrypted check 30 to 256 bytes.
     */
    internal fun validateMetadataShape(metadata: ProgrammableBackupWatchQueueMetadataEntity) {
        if (metadata.singletonId != 1 ||
            metadata.storageSchemaVersion != 1 ||
            metadata.wrappedLookupKey.size != 61 ||
            metadata.hmacKeyCheck.size != 32 || metadata.encryptedKeyCheck.size !in 30..256
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }

    /**
     * Runs after an insert failed on a storage error. It looks up the row that is now stored for
     * the same plan slot and returns IDEMPOTENT only if that row matches the request. If no row is
     * found, the original error is reported as LOCAL_STORAGE.
     */
    private suspend fun resolveConcurrentEnqueue(
        payload: ProgrammableBackupWatchQueuePayload,
        seed: ProgrammableBackupWatchtowerRegistrationSeed,
        tags: Tags,
        crypto: ProgrammableBackupWatchQueueCrypto,
        originalError: Exception,
    ): ProgrammableBackupWatchQueueEnqueueAction {
        return try {
            database.withTransaction {
                validateMetadataAndCapacity(crypto)
                val winner = dao.byPlanIdentity(
                    serviceTag = tags.serviceTag,
                    planHeadTag = tags.planHeadTag,
                    planSequence = seed.binding.sequence,
                ) ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.LOCAL_STORAGE, originalError)
                requireIdempotent(winner, payload, seed, tags, crypto)
                ProgrammableBackupWatchQueueEnqueueAction.IDEMPOTENT
            }
        } catch (error: ProgrammableBackupWatchQueueException) {
            throw error
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.LOCAL_STORAGE, error)
        }
    }

    /**
     * Compares the queue tag (which covers planSha256), the decoded identity and the exact seed
     * bytes. State and acknowledgement are not compared, so re-enqueueing an already registered
     * plan with the same seed is IDEMPOTENT.
     */
    internal fun requireIdempotent(
        existing: ProgrammableBackupWatchQueueEntity,
        payload: ProgrammableBackupWatchQueuePayload,
        seed: ProgrammableBackupWatchtowerRegistrationSeed,
        tags: Tags,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ) {
        val decoded = decode(existing, crypto)
        val requestedIdentity = identity(payload, seed)
        if (crypto.tagsEqual(existing.queueTag, tags.queueTag).not() ||
            decoded.identity != requestedIdentity ||
            decoded.canonicalSeedJson().contentEquals(payload.canonicalSeedJson()).not()
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.CONFLICT)
    }

    private fun identity(
        payload: ProgrammableBackupWatchQueuePayload,
        seed: ProgrammableBackupWatchtowerRegistrationSeed,
    ) = ProgrammableBackupWatchQueueIdentity(
        payload.walletRootId, payload.contractId, payload.serviceId,
        seed.binding.planId, seed.binding.sequence, seed.planSha256,
    )

    /**
     * Validates the clear columns, including the per-state rules, on an entity with a placeholder
     * ciphertext. It then seals the plaintext with that entity's AAD, so every write path shares
     * one shape check.
     */
    internal fun sealedEntity(
        tags: Tags,
        planSequence: Long,
        state: ProgrammableBackupWatchQueueState,
        attemptCount: Long,
        nextAttemptAtMillis: Long,
        claimExpiresAtMillis: Long?,
        claimTokenTag: ByteArray?,
        createdAtMillis: Long,
        updatedAtMillis: Long,
        plaintext: ByteArray,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchQueueEntity {
        val metadata = ProgrammableBackupWatchQueueEntity(
            storageSchemaVersion = 1,
            queueTag = tags.queueTag.copyOf(),
            walletRootTag = tags.walletRootTag.copyOf(),
            contractTag = tags.contractTag.copyOf(),
            serviceTag = tags.serviceTag.copyOf(),
            planHeadTag = tags.planHeadTag.copyOf(),
            planSequence = planSequence,
            state = state.rawValue,
            attemptCount = attemptCount,
            nextAttemptAtMillis = nextAttemptAtMillis,
            claimExpiresAtMillis = claimExpiresAtMillis,
            claimTokenTag = claimTokenTag?.copyOf(),
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
            encryptedPayload = byteArrayOf(0),
        )
        validateEntityShape(metadata, allowPlaceholderCiphertext = true)
        return metadata.copy(encryptedPayload = crypto.sealPayload(plaintext, metadata.aad()))
    }

    internal fun decode(
        entity: ProgrammableBackupWatchQueueEntity,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchQueueEntry = decode(entity, openPayload(entity, crypto), crypto)

    /**
     * Tags and sequence derived from the decrypted payload must equal the clear columns, so a
     * ciphertext paired with another row's columns fails with INTEGRITY_FAILURE.
     */
    internal fun decode(
        entity: ProgrammableBackupWatchQueueEntity,
        payload: ProgrammableBackupWatchQueuePayload,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchQueueEntry {
        validateEntityShape(entity)
        val seed = decodeStoredSeed(payload.canonicalSeedJson())
        val expectedTags = tags(payload, seed, crypto)
        if (entity.planSequence != seed.binding.sequence ||
            crypto.tagsEqual(entity.queueTag, expectedTags.queueTag).not() ||
            crypto.tagsEqual(entity.walletRootTag, expectedTags.walletRootTag).not() ||
            crypto.tagsEqual(entity.contractTag, expectedTags.contractTag).not() ||
            crypto.tagsEqual(entity.serviceTag, expectedTags.serviceTag).not() ||
            crypto.tagsEqual(entity.planHeadTag, expectedTags.planHeadTag).not()
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        val state = ProgrammableBackupWatchQueueState.fromRawValue(entity.state)
            ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        // An acknowledgement may appear only in a REGISTERED row and must validate against the
        // seed. Together with the next check, a row is REGISTERED exactly when it carries an
        // acknowledgement.
        val acknowledgement = payload.canonicalAcknowledgementJson()?.let { data ->
            if (state != ProgrammableBackupWatchQueueState.REGISTERED) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            }
            try {
                ProgrammableBackupWatchtowerRegistrationContract.validateAcknowledgement(data, seed)
            } catch (error: Exception) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
            }
        }
        if (state == ProgrammableBackupWatchQueueState.REGISTERED && acknowledgement == null) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
        return ProgrammableBackupWatchQueueEntry(
            identity = identity(payload, seed),
            seed = seed,
            acknowledgement = acknowledgement,
            state = state,
            attemptCount = entity.attemptCount,
            nextAttemptAtMillis = entity.nextAttemptAtMillis,
            claimExpiresAtMillis = entity.claimExpiresAtMillis,
            createdAtMillis = entity.createdAtMillis,
            updatedAtMillis = entity.updatedAtMillis,
            canonicalSeedJson = payload.canonicalSeedJson(),
        )
    }

    /**
     * Every failure while opening or decoding becomes INTEGRITY_FAILURE. An exception that already
     * has that failure is rethrown as is instead of being wrapped a second time.
     */
    internal fun openPayload(
        entity: ProgrammableBackupWatchQueueEntity,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ): ProgrammableBackupWatchQueuePayload {
        validateEntityShape(entity)
        return try {
            ProgrammableBackupWatchQueuePayload.decode(crypto.openPayload(entity.encryptedPayload, entity.aad()))
        } catch (error: ProgrammableBackupWatchQueueException) {
            if (error.failure == ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE) throw error
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
        }
    }

    /**
     * Returns whichever is due first: the first pending row due by now, or the first claim expired
     * by now. On a tie the pending row wins. Example: pending due at 500 and a claim expired at
     * 400 returns the expired claim.
     */
    internal suspend fun dueEntity(nowMillis: Long): ProgrammableBackupWatchQueueEntity? {
        val pending = dao.firstPendingDue(nowMillis)
        val expired = dao.firstExpiredClaim(nowMillis)
        if (pending == null || expired != null && !isDueBeforeOrEqual(pending, expired)) return expired
        return pending
    }

    /**
     * Orders due rows by due time, then by creation time, then by unsigned queue tag bytes.
     */
    private fun isDueBeforeOrEqual(
        left: ProgrammableBackupWatchQueueEntity,
        right: ProgrammableBackupWatchQueueEntity,
    ): Boolean {
        // PENDING rows compare by nextAttemptAtMillis and other rows by claim expiry; a missing
        // expiry sorts last as Long.MAX_VALUE.
        val leftTime = if (left.state == ProgrammableBackupWatchQueueState.PENDING.rawValue) {
            left.nextAttemptAtMillis
        } else {
            left.claimExpiresAtMillis ?: Long.MAX_VALUE
        }
        val rightTime = if (right.state == ProgrammableBackupWatchQueueState.PENDING.rawValue) {
            right.nextAttemptAtMillis
        } else {
            right.claimExpiresAtMillis ?: Long.MAX_VALUE
        }
        if (leftTime != rightTime) return leftTime < rightTime
        if (left.createdAtMillis != right.createdAtMillis) return left.createdAtMillis < right.createdAtMillis
        // Last tie-break by unsigned bytes, so 0x80 sorts after 0x7f, not before it as signed
        // bytes would.
        return left.queueTag.compareUnsignedBytes(right.queueTag) <= 0
    }

    /**
     * Moves at most one expired claim returned by firstExpiredExhaustedClaim to BLOCKED per call,
     * resealing its unchanged payload with updatedAtMillis set to nowMillis.
     */
    internal suspend fun blockOneExpiredExhaustedClaim(
        nowMillis: Long,
        crypto: ProgrammableBackupWatchQueueCrypto,
    ) {
        val exhausted = dao.firstExpiredExhaustedClaim(nowMillis) ?: return
        val payload = openPayload(exhausted, crypto)
        val blocked = sealedEntity(
            tags = tags(exhausted),
            planSequence = exhausted.planSequence,
            state = ProgrammableBackupWatchQueueState.BLOCKED,
            attemptCount = exhausted.attemptCount,
            nextAttemptAtMillis = 0L,
            claimExpiresAtMillis = null,
            claimTokenTag = null,
            createdAtMillis = exhausted.createdAtMillis,
            updatedAtMillis = nowMillis,
            plaintext = payload.canonicalData(),
            crypto = crypto,
        )
        replace(exhausted, blocked)
    }

    /**
     * Checks capacity with the old row's bytes removed, then swaps only if every mutable column
     * still holds the value read earlier. Any difference, such as another worker's claim, gives
     * STALE_CLAIM.
     */
    internal suspend fun replace(
        current: ProgrammableBackupWatchQueueEntity,
        target: ProgrammableBackupWatchQueueEntity,
    ) {
        requireCapacityForReplacement(current.encryptedPayload.size.toLong(), target.encryptedPayload.size.toLong())
        if (dao.replaceExact(
                queueTag = current.queueTag,
                newState = target.state,
                newAttemptCount = target.attemptCount,
                newNextAttemptAtMillis = target.nextAttemptAtMillis,
                newClaimExpiresAtMillis = target.claimExpiresAtMillis,
                newClaimTokenTag = target.claimTokenTag,
                newUpdatedAtMillis = target.updatedAtMillis,
                newEncryptedPayload = target.encryptedPayload,
                expectedState = current.state,
                expectedAttemptCount = current.attemptCount,
                expectedNextAttemptAtMillis = current.nextAttemptAtMillis,
                expectedClaimExpiresAtMillis = current.claimExpiresAtMillis,
                expectedClaimTokenTag = current.claimTokenTag,
                expectedUpdatedAtMillis = current.updatedAtMillis,
                expectedEncryptedPayload = current.encryptedPayload,
            ) != 1
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.STALE_CLAIM)
    }

    /**
     * The queue table may hold at most 1024 rows and 16_777_216 ciphertext bytes; a stored state
     * outside this range fails at once.
     */
    internal suspend fun validateCapacityState(): Pair<Int, Long> {
        val rowCount = dao.rowCount()
        val ciphertextBytes = dao.totalCiphertextBytes()
        if (rowCount !in 0..1024 || ciphertextBytes !in 0L..16_777_216L
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.CAPACITY_EXCEEDED)
        return rowCount to ciphertextBytes
    }

    internal suspend fun requireCapacityForInsert(additionalBytes: Long) {
        val (rowCount, ciphertextBytes) = validateCapacityState()
        // With 1024 rows already stored, one more insert would exceed the limit, hence >= rather
        // than >.
        if (rowCount >= 1024 ||
            exceedsCiphertextCapacity(ciphertextBytes, additionalBytes)
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.CAPACITY_EXCEEDED)
    }

    private suspend fun requireCapacityForReplacement(oldBytes: Long, newBytes: Long) {
        val (_, ciphertextBytes) = validateCapacityState()
        // Example: a total of 5000 bytes with an old row of 1200 leaves 3800 to compare against
        // the limit minus the new row's size.
        val afterRemovingOld = ciphertextBytes - oldBytes
        if (afterRemovingOld < 0L || exceedsCiphertextCapacity(afterRemovingOld, newBytes)) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.CAPACITY_EXCEEDED)
        }
    }

    /**
     * PENDING needs 0 to 31 attempts, a positive due time and no claim. CLAIMED needs 1 to 32
     * attempts, a due time of 0, a claim expiry after updatedAtMillis and a 32-byte token tag.
     * REGISTERED and BLOCKED need a due time of 0 and no claim. Outside the placeholder case,
     * ciphertext must be 30 to 32797 bytes.
     */
    private fun validateEntityShape(
        entity: ProgrammableBackupWatchQueueEntity,
        allowPlaceholderCiphertext: Boolean = false,
    ) {
        val state = ProgrammableBackupWatchQueueState.fromRawValue(entity.state)
            ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        val tags = listOf(entity.queueTag, entity.walletRootTag, entity.contractTag, entity.serviceTag, entity.planHeadTag)
        val stateShapeValid = when (state) {
            ProgrammableBackupWatchQueueState.PENDING -> entity.attemptCount in 0L until 32L &&
                    entity.nextAttemptAtMillis > 0L && entity.claimExpiresAtMillis == null &&
                    entity.claimTokenTag == null
            ProgrammableBackupWatchQueueState.CLAIMED -> entity.attemptCount in 1L until 33L &&
                    entity.nextAttemptAtMillis == 0L && entity.claimExpiresAtMillis != null &&
                    entity.claimExpiresAtMillis > entity.updatedAtMillis && entity.claimTokenTag?.size == 32
            ProgrammableBackupWatchQueueState.REGISTERED,
            ProgrammableBackupWatchQueueState.BLOCKED,
            -> entity.nextAttemptAtMillis == 0L && entity.claimExpiresAtMillis == null && entity.claimTokenTag == null
        }
        val ciphertextSize = entity.encryptedPayload.size
        if (entity.storageSchemaVersion != 1 ||
            tags.any { it.size != 32 } || entity.planSequence <= 0L || entity.attemptCount !in
            0L until 33L || entity.nextAttemptAtMillis < 0L ||
            entity.createdAtMillis <= 0L || entity.updatedAtMillis < entity.createdAtMillis || !stateShapeValid ||
            allowPlaceholderCiphertext.not() && ciphertextSize !in 30 until 32798
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }

    private fun validateLookupIdentity(serviceId: String, planId: String, planSequence: Long, planSha256: String) {
        try {
            ProgrammableBackupWatchtowerRegistrationContract.validateServiceId(serviceId)
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
        }
        // planId and planSha256 must be exactly 64 lowercase hex characters, so uppercase or
        // shorter input fails with INVALID_RECORD.
        val regex = Regex("^[0-9a-f]{64}$")
        if (!regex.matches(planId) || !regex.matches(planSha256) || planSequence <= 0L
        ) watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
    }

    private fun decodeIncomingSeed(data: ByteArray): ProgrammableBackupWatchtowerRegistrationSeed = try {
        ProgrammableBackupWatchtowerRegistrationContract.decodeSeed(data)
    } catch (error: Exception) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
    }

    private fun decodeStoredSeed(data: ByteArray): ProgrammableBackupWatchtowerRegistrationSeed = try {
        ProgrammableBackupWatchtowerRegistrationContract.decodeSeed(data)
    } catch (error: Exception) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
    }

    /**
     * Math.addExact throws on overflow. For example, Long.MAX_VALUE + 1 reports INVALID_TIME
     * instead of wrapping to a negative time.
     */
    private fun checkedAdd(left: Long, right: Long): Long = try {
        Math.addExact(left, right)
    } catch (error: ArithmeticException) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_TIME, error)
    }

    /**
     * Byte-wise unsigned comparison; when one array is a prefix of the other, the shorter one
     * sorts first.
     */
    private fun ByteArray.compareUnsignedBytes(other: ByteArray): Int {
        for (index in 0 until minOf(size, other.size)) {
            val difference = (this[index].toInt() and 0xff).compareTo(other[index].toInt() and 0xff)
            if (difference != 0) return difference
        }
        return size.compareTo(other.size)
    }

    /**
     * Store exceptions pass through unchanged; any other Exception from storage or crypto becomes
     * LOCAL_STORAGE, with the error as cause.
     */
    private suspend fun <T> storageBoundary(action: suspend () -> T): T = try {
        action()
    } catch (error: ProgrammableBackupWatchQueueException) {
        throw error
    } catch (error: Exception) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.LOCAL_STORAGE, error)
    }

    /**
     * The queue limit is 16_777_216 bytes. Example: a current total of 16_777_000 plus 300 exceeds
     * it, because 16_777_000 is greater than 16_777_216 minus 300, which is 16_776_916.
     */
    private fun exceedsCiphertextCapacity(currentBytes: Long, additionalBytes: Long): Boolean =
        currentBytes < 0L || additionalBytes < 0L ||
                additionalBytes > 16_777_216L ||
                currentBytes > 16_777_216L - additionalBytes

    // Compares against the remaining capacity so the sum of both totals is never computed.
    private fun exceedsProjectionCiphertextCapacity(currentBytes: Long, additionalBytes: Long): Boolean =
        currentBytes < 0L || additionalBytes < 0L ||
                additionalBytes > 8_388_608L ||
                currentBytes > 8_388_608L - additionalBytes
}
