/*
 * Refreshes cached balances for a wallet root by scanning its registered addresses for one
 * compartment and network, fetching snapshots from a source and persisting each success or
 * failure. refresh checks two feature flags and serializes runs with a mutex. refreshEnabled then
 * validates the request, the registry records and the cached root, and plans whether to resume the
 * unfinished run or start a new generation. It orders candidates by a per-generation SHA-256 hash,
 * drops those up to the stored cursor, keeps only due ones and attempts at most the request limit.
 * Every storage write carries the advanced scan state, so an interrupted run can resume where it
 * stopped.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletAddressRegistry
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareValuesBy
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All scan progress lives in storage. The instance itself holds only its collaborators and the
 * mutex, so the mutex serializes refreshes only on this instance.
 */
class WalletBalanceScanner(
    private val registryReader: WalletBalanceRegistryReader,
    private val storage: WalletBalanceCacheStorage,
    private val sourceFactory: WalletBalanceScannerSourceFactory,
    private val clock: WalletBalanceScannerClock
) {
    /**
     * Keeps one refresh's cache read, cursor planning and scan-state writes from interleaving with
     * another refresh on the same scanner.
     */
    private val refreshMutex = Mutex()

    suspend fun refresh(
        configuration: WalletV2FeatureConfiguration,
        request: WalletBalanceScanRequest
    ): WalletBalanceScanReport {
        // Both flags must be on. When either is off, the method returns before taking the lock or
        // touching the registry, storage or source.
        if (!configuration.foundationEnabled || !configuration.balanceAggregationEnabled) {
            return WalletBalanceScanReport.Disabled
        }
        return refreshMutex.withLock {
            refreshEnabled(request)
        }
    }

    private suspend fun refreshEnabled(request: WalletBalanceScanRequest): WalletBalanceScanReport {
        validateRequest(request)
        // A record that fails validation throws and aborts the whole refresh. It is not skipped.
        val registryRecords = registryReader.listForRoot(request.walletRootId)
        val validatedRecords = validateRegistryRecords(request.walletRootId, registryRecords)
        val initialCache = validateRootCache(
            storage.readRoot(request.walletRootId),
            request.walletRootId,
            validatedRecords
        )
        // Only records matching both the request's compartment and its network wire value are
        // scanned.
        val targetRecords = WalletBalanceScanCandidateSelector
            .select(
                walletRootId = request.walletRootId,
                records = validatedRecords,
                cachedAddresses = initialCache.snapshotsByAddress.values.map { snapshot ->
                    WalletBalanceCachedAddressKey(snapshot.walletRootId, snapshot.address)
                }
            )
            .filter { record ->
                record.compartment == request.compartment.persistedValue && record.network == request.network.wireValue
            }
        val nowAtStart = clock.nowMillis()
        val existingStateAtStart = initialCache
            .scanStatesByCompartment[request.compartment]
        val previousObservedAtStart = existingStateAtStart?.updatedAtMillis ?: 0L
        // Clamps the start time to the stored update time. For example, a clock reading of 1000
        // with a stored update of 1500 gives 1500, so stored times never move backwards.
        val readyAtStart = monotonicTime(nowAtStart, previousObservedAtStart)
        val existingStatePlan = planScanState(
            previous = existingStateAtStart,
            candidates = targetRecords,
            request = request,
            nowMillis = readyAtStart
        )
        // Ordering uses the planned generation. A resumed run rebuilds the same order as the
        // interrupted one, so the stored cursor falls at the same position, while a new generation
        // reshuffles.
        val candidates = orderedCandidates(
            targetRecords,
            initialCache.snapshotsByAddress,
            request,
            existingStatePlan.state.runGeneration
        ).let { orderedCandidates ->
            resumeSuffix(
                orderedCandidates = orderedCandidates,
                scanState = existingStatePlan.state,
                resumed = existingStatePlan.resumed
            )
        }
        // Due checks use the single start time, so an address whose TTL expires mid-run waits for
        // the next refresh.
        val dueCandidates = candidates.filter { candidate ->
            isDue(
                snapshot = candidate.snapshot,
                request = request,
                nowMillis = readyAtStart
            )
        }
        var state = existingStatePlan.state
        var processed = 0
        var successful = 0
        var unchanged = 0
        var transientFailures = 0
        var persistentFailures = 0

        // The source is built and checked only when something is due. A refresh with nothing due
        // never calls the factory.
        if (dueCandidates.isNotEmpty()) {
            val source = sourceFactory.create(request.network, request.sourceId)
            validateSourceConfiguration(source, request)
            for (candidate in dueCandidates.take(request.limit)) {
                val record = candidate.record
                // Attempt times never go below the last state update, and the same value is passed
                // as observedAtMillis, which the fetched snapshot must echo exactly.
                val attemptStartedAt = monotonicTime(clock.nowMillis(), state.updatedAtMillis)
                when (val outcome = fetchOutcome(source, record, request, attemptStartedAt)) {
                    is FetchOutcome.Success -> {
                        // The cursor is advanced before the write, so the persisted state points
                        // at this record together with its reconciliation.
                        state = state.advanced(record, attemptStartedAt, failed = false)
                        // An unchanged snapshot still counts as successful and is still
                        // reconciled, which refreshes its success time.
                        val snapshotUnchanged = candidate.snapshot?.hasLastGoodSnapshot == true &&
                            candidate.snapshot.snapshotHash == outcome.snapshot.snapshotHash
                        storage.reconcileSuccess(
                            WalletBalanceSuccessfulReconciliation(
                                walletRootId = request.walletRootId,
                                address = record.address,
                                utxos = outcome.snapshot.utxos,
                                snapshotHash = outcome.snapshot.snapshotHash,
                                lastAttemptAtMillis = attemptStartedAt,
                                lastSuccessAtMillis = attemptStartedAt,
                                scanState = state
                            )
                        )
                        successful = checkedCountIncrement(successful)
                        if (snapshotUnchanged) unchanged = checkedCountIncrement(unchanged)
                    }

                    is FetchOutcome.Failure -> {
                        state = state.advanced(record, attemptStartedAt, failed = true)
                        val failureClass = outcome.failureClass
                        // The retry time is derived from the failure class and the previous
                        // snapshot, and it is stored alongside the failure.
                        val nextRetry = WalletBalanceRetryPolicy.nextRetryAtMillis(
                            failureClass = failureClass,
                            address = record.address,
                            attemptAtMillis = attemptStartedAt,
                            previousSnapshot = candidate.snapshot
                        )
                        storage.recordFailure(
                            WalletBalanceFailedReconciliation(
                                walletRootId = request.walletRootId,
                                address = record.address,
                                failureClass = failureClass,
                                lastAttemptAtMillis = attemptStartedAt,
                                nextRetryAtMillis = nextRetry,
                                scanState = state
                            )
                        )
                        // Non-transient failures are reported as invalidCount.
                        if (failureClass.isTransientSourceFailure()) {
                            transientFailures = checkedCountIncrement(transientFailures)
                        } else {
                            persistentFailures = checkedCountIncrement(persistentFailures)
                        }
                    }
                }
                processed = checkedCountIncrement(processed)
            }
        }

        // For example, with 5 due and a limit of 3, processed is 3, so the limit is reported as
        // reached and the state stays uncompleted for the next refresh to resume. With nothing
        // due, 0 equals 0 and the cycle completes.
        val hasMoreDueCandidates = processed < dueCandidates.size
        val cycleCompleted = if (!hasMoreDueCandidates) {
            val completedAt = monotonicTime(clock.nowMillis(), state.updatedAtMillis)
            // Completion is read from the state that storage returns, not from the local copy.
            val completedState = storage.recordScanState(
                state.copy(
                    lastCompletedAtMillis = completedAt,
                    updatedAtMillis = completedAt
                )
            )
            completedState.lastCompletedAtMillis != null
        } else {
            false
        }

        // Candidates before a resumed cursor are counted in candidateCount but in neither dueCount
        // nor notDueCount.
        return WalletBalanceScanReport(
            candidateCount = targetRecords.size,
            dueCount = dueCandidates.size,
            attemptedCount = processed,
            successfulCount = successful,
            unchangedCount = unchanged,
            transientFailureCount = transientFailures,
            invalidCount = persistentFailures,
            notDueCount = candidates.size - dueCandidates.size,
            gateDisabled = false,
            limitReached = hasMoreDueCandidates,
            completed = cycleCompleted
        )
    }

    /**
     * Maps one fetch and its validation to an outcome, so a bad address records a failure and the
     * loop moves on to the next candidate.
     */
    private suspend fun fetchOutcome(
        source: WalletBalanceScannerSource,
        record: WalletAddressEntity,
        request: WalletBalanceScanRequest,
        observedAtMillis: Long
    ): FetchOutcome {
        // Cancellation and storage errors propagate; any other error becomes a failed outcome.
        return try {
            val snapshot = source.fetch(record, observedAtMillis)
            validateFetchedSnapshot(snapshot, record, request, observedAtMillis)
            FetchOutcome.Success(snapshot)
        } catch (error: CancellationException) {
            throw error
        } catch (error: WalletBalanceStorageException) {
            throw error
        } catch (error: WalletBalanceSourceException) {
            // A LocalStorage class raised here is thrown from inside the catch clause, so the
            // later catch clauses do not intercept it and it leaves the method.
            FetchOutcome.Failure(requirePersistableSourceFailure(error.failureClass))
        } catch (error: WalletBalanceValidationException) {
            FetchOutcome.Failure(requirePersistableSourceFailure(error.failureClass))
        } catch (error: Exception) {
            // Any other exception, including one thrown by validation helpers outside these types,
            // is recorded as a Transport failure.
            FetchOutcome.Failure(WalletBalanceFailureClass.Transport)
        }
    }
}

/**
 * Upper bound on UTXOs accepted in one fetched snapshot. A larger result is treated as
 * source-inconsistent.
 */
private const val maximumFetchedUtxoCount = 10_000

// Orders by the per-run hash first; the derivation path and address break ties.
private val orderedCandidateComparator = Comparator<OrderedCandidate> { left, right ->
    val hashOrder = compareUnsigned(left.orderHash, right.orderHash)
    // Unsigned byte comparison decides almost every pair, because 32-byte digests rarely tie.
    if (hashOrder != 0) {
        hashOrder
    } else {
        // The fallback keeps the sort total and deterministic even when two digests are equal.
        compareValuesBy(
            left.record,
            right.record,
            WalletAddressEntity::derivationSchemeVersion,
            WalletAddressEntity::account,
            WalletAddressEntity::chain,
            WalletAddressEntity::addressIndex,
            WalletAddressEntity::address,
        )
    }
}

/**
 * Exposes the registry's listForRoot through the scanner's reader interface.
 */
fun WalletAddressRegistry.asWalletBalanceRegistryReader(): WalletBalanceRegistryReader {
    val registry = this
    return object : WalletBalanceRegistryReader {
        override suspend fun listForRoot(walletRootId: String) = registry.listForRoot(walletRootId)
    }
}

/**
 * The network and source id are copied once when the adapter is created. Fetches delegate straight
 * to the REST source.
 */
fun WalletBalanceSingleAddressRestSource.asWalletBalanceScannerSource(): WalletBalanceScannerSource {
    return object : WalletBalanceScannerSource {
        override val network: KaspaNetwork = this@asWalletBalanceScannerSource.network
        override val sourceId: String = this@asWalletBalanceScannerSource.sourceId

        override suspend fun fetch(
            record: WalletAddressEntity,
            observedAtMillis: Long,
        ): WalletBalanceFetchedSnapshot {
            return this@asWalletBalanceScannerSource.fetch(record, observedAtMillis)
        }
    }
}

/**
 * Rejects a request before any registry or storage read.
 */
internal fun validateRequest(request: WalletBalanceScanRequest) {
    validateWalletRootId(request.walletRootId)
    validateSourceId(request.sourceId)

    // TTL must lie within 0 to 30 days, which is 2,592,000,000 ms. A TTL of 0 makes every Fresh
    // address due at once.
    if (request.freshnessTtlMillis !in 0..30L * 24L * 60L * 60L * 1_000L) {
        malformed("Balance freshness TTL is outside the supported range")
    }
    // Between 1 and 128 addresses are attempted per refresh.
    if (request.limit !in 1..128) {
        malformed("Balance scan limit is outside the supported range")
    }
}

/**
 * Returns the records in their input order after checking each one. Any violation throws a
 * SourceInconsistent validation exception for the whole list.
 */
internal fun validateRegistryRecords(
    walletRootId: String,
    records: List<WalletAddressEntity>,
): List<WalletAddressEntity> {
    val addresses = HashSet<String>(records.size)
    val paths = HashSet<RegistryPath>(records.size)
    return records.map { record ->
        val validated = try {
            WalletAddressRegistry.validated(record)
        } catch (_: IllegalArgumentException) {
            sourceInconsistent("Balance registry record failed validation")
        }
        // The record must already equal its validated form, which means the registry must store
        // canonical entries, and it must belong to the requested root.
        if (validated != record || validated.walletRootId != walletRootId) {
            sourceInconsistent("Balance registry scope is not canonical")
        }
        val address = KaspaAddress.decode(validated.address)
            ?: sourceInconsistent("Balance registry address failed validation")
        // The 32-byte payload is compared below with the decoded 64-hex-character public key.
        if (address.type != KaspaAddressType.PubKey || address.payload.size != 32) {
            sourceInconsistent("Balance registry address type is unsupported")
        }
        // The address prefix must match the network recorded on the entry.
        if (address.hrp != validated.network.toKaspaNetwork().hrp) {
            sourceInconsistent("Balance registry network binding is inconsistent")
        }
        val publicKey = validated.publicKeyHex.decodeCanonicalHex()
        if (!address.payload.contentEquals(publicKey)) {
            sourceInconsistent("Balance registry public key binding is inconsistent")
        }
        // Both sets persist across the map, so an address or derivation path repeated anywhere in
        // the list is rejected.
        if (!addresses.add(validated.address)) {
            sourceInconsistent("Balance registry contains a duplicate address")
        }
        if (!paths.add(validated.registryPath())) {
            sourceInconsistent("Balance registry contains a duplicate derivation path")
        }
        validated
    }
}

/**
 * Checks that cached data belongs to this root and to the validated registry. Violations are
 * treated as storage corruption.
 */
internal fun validateRootCache(
    cached: WalletBalanceRootRead,
    walletRootId: String,
    records: List<WalletAddressEntity>,
): ValidatedRootCache {
    if (cached.walletRootId != walletRootId) {
        throw WalletBalanceStorageException("Wallet balance cache crossed wallet root scope")
    }
    val recordAddresses = records.mapTo(HashSet()) { it.address }
    val snapshotsByAddress = HashMap<String, WalletBalanceAddressSnapshot>(
        cached.addressSnapshots.size,
    )
    // Each snapshot address must be registered and may appear only once. The put returns the
    // earlier value on a repeat.
    cached.addressSnapshots.forEach { snapshot ->
        if (snapshot.address !in recordAddresses || snapshotsByAddress.put(
                snapshot.address,
                snapshot,
            ) != null
        ) {
            throw WalletBalanceStorageException("Wallet balance cache contains an invalid snapshot scope")
        }
    }
    val utxoKeys = HashSet<CachedOutpoint>(cached.utxos.size)
    cached.utxos.forEach { utxo ->
        val key = CachedOutpoint(utxo.transactionId, utxo.outputIndex)
        // A UTXO is rejected if its address has no snapshot or if its transaction id and output
        // index repeat.
        if (utxo.address !in recordAddresses || utxo.address !in snapshotsByAddress || !utxoKeys.add(key)) {
            throw WalletBalanceStorageException("Wallet balance cache contains an invalid UTXO scope")
        }
    }
    val scanStates = HashMap<WalletBalanceCompartment, WalletBalanceScanState>(
        cached.scanStates.size,
    )
    // At most one scan state may exist per compartment.
    cached.scanStates.forEach { state ->
        if (scanStates.put(state.compartment, state) != null) {
            throw WalletBalanceStorageException("Wallet balance cache contains duplicate scan state")
        }
    }
    return ValidatedRootCache(snapshotsByAddress, scanStates)
}

/**
 * Decides whether to resume the previous state unchanged or to start a fresh generation with an
 * empty cursor and zeroed counters.
 */
internal fun planScanState(
    previous: WalletBalanceScanState?,
    candidates: List<WalletAddressEntity>,
    request: WalletBalanceScanRequest,
    nowMillis: Long,
): PlannedScanState {
    // Resuming requires an unfinished run from the same source id with an unambiguous cursor. A
    // completed run, or a switch of source, always starts a new generation.
    val resume = previous != null &&
        previous.lastCompletedAtMillis == null &&
        previous.sourceId == request.sourceId &&
        hasUsableCursor(previous, candidates)
    if (resume) return PlannedScanState(previous, resumed = true)

    // For example, previous generation 4 gives 5, and no previous state gives 1. Overflow at
    // Long.MAX_VALUE is treated as storage corruption.
    val runGeneration = previous?.let {
        try {
            Math.addExact(it.runGeneration, 1L)
        } catch (_: ArithmeticException) {
            throw WalletBalanceStorageException("Wallet balance scan generation overflow")
        }
    } ?: 1L
    return PlannedScanState(
        WalletBalanceScanState(
            walletRootId = request.walletRootId,
            compartment = request.compartment,
            runGeneration = runGeneration,
            afterAccount = null,
            afterChain = null,
            afterAddressIndex = null,
            sourceId = request.sourceId,
            attemptedCount = 0L,
            failureCount = 0L,
            startedAtMillis = nowMillis,
            lastCompletedAtMillis = null,
            updatedAtMillis = nowMillis,
        ),
        resumed = false,
    )
}

// A cursor is usable when it is fully unset before any attempt, or fully set and matching exactly one candidate.
private fun hasUsableCursor(
    scanState: WalletBalanceScanState,
    candidates: List<WalletAddressEntity>,
): Boolean {
    // The cursor is compared on account, chain and index only, not on the derivation scheme
    // version.
    val cursor = listOf(
        scanState.afterAccount,
        scanState.afterChain,
        scanState.afterAddressIndex,
    )
    // An empty cursor is valid only if nothing has been attempted yet.
    if (cursor.all { it == null }) return scanState.attemptedCount == 0L
    if (cursor.any { it == null }) return false
    // Two candidates differing only in scheme version would count 2 here, which makes the cursor
    // unusable and forces a new generation.
    return candidates.count { record ->
        record.account == scanState.afterAccount &&
            record.chain == scanState.afterChain &&
            record.addressIndex == scanState.afterAddressIndex
    } == 1
}

internal fun orderedCandidates(
    candidates: List<WalletAddressEntity>,
    snapshotsByAddress: Map<String, WalletBalanceAddressSnapshot>,
    request: WalletBalanceScanRequest,
    runGeneration: Long,
): List<OrderedCandidate> {
    // Each candidate is paired with its cached snapshot, which is null when the address has never
    // been stored.
    return candidates.map { record ->
        OrderedCandidate(
            record = record,
            snapshot = snapshotsByAddress[record.address],
            orderHash = scanOrderHash(record, request, runGeneration),
        )
    }.sortedWith(orderedCandidateComparator)
}

/**
 * Returns the ordered candidates after the cursor. For example, with order A, B, C, D and the
 * cursor at B, it returns C and D.
 */
internal fun resumeSuffix(
    orderedCandidates: List<OrderedCandidate>,
    scanState: WalletBalanceScanState,
    resumed: Boolean,
): List<OrderedCandidate> {
    // A new generation, or a resumed state with no attempts, scans the whole list.
    if (!resumed || scanState.attemptedCount == 0L) return orderedCandidates
    val index = orderedCandidates.indexOfFirst { candidate ->
        candidate.record.account == scanState.afterAccount &&
            candidate.record.chain == scanState.afterChain &&
            candidate.record.addressIndex == scanState.afterAddressIndex
    }
    if (index < 0) {
        // The plan guaranteed exactly one match among the targets, so a miss here is treated as
        // inconsistent stored state.
        throw WalletBalanceStorageException("Wallet balance scan cursor is missing from its generation")
    }
    return orderedCandidates.drop(index + 1)
}

internal fun isDue(
    snapshot: WalletBalanceAddressSnapshot?,
    request: WalletBalanceScanRequest,
    nowMillis: Long,
): Boolean {
    // An address with no snapshot is always due.
    val status = snapshot?.scanStatus ?: return true
    return when (status) {
        WalletBalanceScanStatus.Fresh -> {
            // requireNotNull throws IllegalArgumentException when a Fresh snapshot lacks a success
            // time.
            val completedAt = requireNotNull(snapshot.lastSuccessAtMillis)
            // For example, with success at 1000 and a TTL of 600, it is due at 1600 but not at
            // 1599. A clock earlier than the success time is never due.
            nowMillis >= completedAt && nowMillis - completedAt >= request.freshnessTtlMillis
        }
        WalletBalanceScanStatus.Stale -> {
            // Stale and Failed snapshots are due once their retry time has passed, or at once if
            // none is set.
            snapshot.nextRetryAtMillis == null || snapshot.nextRetryAtMillis <= nowMillis
        }
        WalletBalanceScanStatus.Failed -> {
            snapshot.nextRetryAtMillis == null || snapshot.nextRetryAtMillis <= nowMillis
        }
        // An Invalid snapshot is retried only when a different source is requested.
        WalletBalanceScanStatus.Invalid -> snapshot.lastSourceId != request.sourceId
    }
}

/**
 * The hash is deterministic for the same root, compartment, generation, source and address. Resume
 * relies on this, and each new generation gets a different order.
 */
private fun scanOrderHash(
    record: WalletAddressEntity,
    request: WalletBalanceScanRequest,
    runGeneration: Long,
): ByteArray {
    return sha256(
        listOf(
            "alnemex-wallet-balance-order-v1",
            request.walletRootId,
            request.compartment.persistedValue,
            runGeneration.toString(),
            request.sourceId,
            record.address,
        ),
    )
}

/**
 * Moves the cursor to the attempted record, counts the attempt and any failure, and clears
 * completion so the state reads as in progress.
 */
internal fun WalletBalanceScanState.advanced(
    record: WalletAddressEntity,
    attemptTime: Long,
    failed: Boolean,
): WalletBalanceScanState {
    return copy(
        afterAccount = record.account,
        afterChain = record.chain,
        afterAddressIndex = record.addressIndex,
        attemptedCount = checkedLongIncrement(attemptedCount, "Balance scan attempt counter overflow"),
        failureCount = if (failed) {
            checkedLongIncrement(failureCount, "Balance scan failure counter overflow")
        } else {
            failureCount
        },
        lastCompletedAtMillis = null,
        updatedAtMillis = attemptTime,
    )
}

/**
 * Rejects a snapshot whose root, address, source or observation time differs from the request,
 * whose hash is not 64 lowercase hex characters, that holds more than 10,000 UTXOs, or that
 * contains an Unknown spend class.
 */
internal fun validateFetchedSnapshot(
    snapshot: WalletBalanceFetchedSnapshot,
    record: WalletAddressEntity,
    request: WalletBalanceScanRequest,
    attemptTime: Long,
) {
    if (
        snapshot.walletRootId != request.walletRootId ||
        snapshot.address != record.address ||
        snapshot.sourceId != request.sourceId ||
        snapshot.observedAtMillis != attemptTime ||
        !canonicalSha256Pattern.matches(snapshot.snapshotHash) ||
        snapshot.utxos.size > maximumFetchedUtxoCount ||
        snapshot.utxos.any { utxo ->
            utxo.walletRootId != request.walletRootId ||
                utxo.address != record.address ||
                utxo.spendClass == WalletBalanceSpendClass.Unknown ||
                utxo.observedAtMillis != attemptTime
        }
    ) {
        sourceInconsistent("Balance source result crossed the requested scope")
    }

    // Each outpoint must be strictly after the previous one in the order defined by
    // CachedOutpoint.
    var previous: CachedOutpoint? = null
    var total = 0L
    for (utxo in snapshot.utxos) {
        val current = CachedOutpoint(utxo.transactionId, utxo.outputIndex)
        if (previous != null && !current.isStrictlyAfter(previous)) {
            sourceInconsistent("Balance source result has inconsistent outpoint ordering")
        }
        // The running total only checks that the summed amounts fit in a Long. It is not returned.
        total = try {
            Math.addExact(total, utxo.amountSompi.value)
        } catch (_: ArithmeticException) {
            sourceInconsistent("Balance source result total exceeds the supported range")
        }
        previous = current
    }
}

/**
 * Runs outside fetchOutcome, so a mismatched source aborts the refresh before any attempt instead
 * of being recorded per address.
 */
internal fun validateSourceConfiguration(
    source: WalletBalanceScannerSource,
    request: WalletBalanceScanRequest,
) {
    // A failing source id check becomes false here and is reported below as the same
    // SourceInconsistent error.
    val sourceIdValid = try {
        validateSourceId(source.sourceId)
        true
    } catch (_: WalletBalanceValidationException) {
        false
    }
    if (
        !sourceIdValid ||
        source.network != request.network ||
        source.sourceId != request.sourceId
    ) {
        sourceInconsistent("Balance source factory returned an inconsistent source")
    }
}

/**
 * A failure that claims local storage cannot be stored as a per-address source failure, so it is
 * raised as a storage exception instead.
 */
internal fun requirePersistableSourceFailure(
    failureClass: WalletBalanceFailureClass,
): WalletBalanceFailureClass {
    if (failureClass == WalletBalanceFailureClass.LocalStorage) {
        throw WalletBalanceStorageException()
    }
    return failureClass
}

/**
 * Rejects negative clock readings. Otherwise it returns the later of the two times; for example,
 * raw 900 with a minimum of 1000 gives 1000.
 */
internal fun monotonicTime(
    rawTime: Long,
    minimum: Long,
): Long {
    if (rawTime < 0L) {
        malformed("Balance scanner clock returned an invalid time")
    }
    return max(rawTime, minimum)
}

/**
 * Counter overflow is reported as a storage exception carrying the given message.
 */
private fun checkedLongIncrement(value: Long, storageError: String): Long {
    return try {
        Math.addExact(value, 1L)
    } catch (_: ArithmeticException) {
        throw WalletBalanceStorageException(storageError)
    }
}

internal fun checkedCountIncrement(value: Int): Int {
    return try {
        Math.addExact(value, 1)
    } catch (_: ArithmeticException) {
        throw WalletBalanceStorageException("Balance scan report counter overflow")
    }
}

/**
 * Clamps the sum at cap without overflowing. For example, with cap 100, 60 + 50 gives 100 because
 * 60 > 100 - 50, while 30 + 50 gives 80.
 */
internal fun saturatedAdd(left: Long, right: Long, cap: Long): Long {
    return if (left >= cap || right >= cap || left > cap - right) cap else left + right
}

/**
 * With cap 100, 40 doubles to 80 and 60 gives 100, because 60 > 100 / 2.
 */
internal fun saturatedDouble(value: Long, cap: Long): Long {
    return if (value >= cap || value > cap / 2L) cap else value * 2L
}

/**
 * The path includes the scheme version, so only records sharing all four fields count as
 * duplicates.
 */
private fun WalletAddressEntity.registryPath(): RegistryPath {
    return RegistryPath(
        derivationSchemeVersion = derivationSchemeVersion,
        account = account,
        chain = chain,
        addressIndex = addressIndex,
    )
}

/**
 * Any network string other than the two known values fails validation as SourceInconsistent.
 */
private fun String.toKaspaNetwork(): KaspaNetwork {
    return when (this) {
        "mainnet" -> KaspaNetwork.Mainnet
        "testnet" -> KaspaNetwork.Testnet
        else -> sourceInconsistent("Balance registry network failed validation")
    }
}

/**
 * Inverse of toKaspaNetwork. It is used to filter registry records by the requested network.
 */
internal val KaspaNetwork.wireValue: String
    get() = when (this) {
        KaspaNetwork.Mainnet -> "mainnet"
        KaspaNetwork.Testnet -> "testnet"
    }

private fun String.decodeCanonicalHex(): ByteArray {
    // Accepts exactly 64 lowercase hex characters, so uppercase digits are rejected, and yields 32
    // bytes.
    if (length != 64 || any { it !in '0'..'9' && it !in 'a'..'f' }) {
        sourceInconsistent("Balance registry public key failed validation")
    }
    return ByteArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

/**
 * Joins the lines with newlines and hashes the UTF-8 bytes.
 */
internal fun sha256(lines: List<String>): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    return digest.digest(lines.joinToString(separator = "\n").toByteArray(Charsets.UTF_8))
}

/**
 * Compares bytes as 0 to 255, so 0x80 sorts after 0x7f. On equal bytes the shorter array sorts
 * first.
 */
private fun compareUnsigned(left: ByteArray, right: ByteArray): Int {
    for (index in left.indices) {
        val result = (left[index].toInt() and 0xff).compareTo(right[index].toInt() and 0xff)
        if (result != 0) return result
    }
    return left.size.compareTo(right.size)
}

/**
 * Returning Nothing lets callers use this function after an elvis operator or as a when branch.
 */
private fun sourceInconsistent(message: String): Nothing {
    throw WalletBalanceValidationException(
        WalletBalanceFailureClass.SourceInconsistent,
        message,
    )
}

/**
 * Matches exactly 64 lowercase hex characters, the expected form of a snapshot hash.
 */
private val canonicalSha256Pattern = Regex("^[0-9a-f]{64}$")
