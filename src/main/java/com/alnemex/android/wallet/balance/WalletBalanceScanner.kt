package com.alnemex.android.wallet.balance

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class WalletBalanceScanner(
    private val registryReader: WalletBalanceRegistryReader,
    private val storage: WalletBalanceCacheStorage,
    private val sourceFactory: WalletBalanceScannerSourceFactory,
    private val clock: WalletBalanceScannerClock
) {
    /**
     * Refreshes run one at a time, so the scan state read at the start cannot be advanced by
     * another refresh before this one persists it.
     */
    private val refreshMutex = Mutex()

    suspend fun refresh(
        configuration: WalletV2FeatureConfiguration,
        request: WalletBalanceScanRequest
    ): WalletBalanceScanReport {
        // A disabled feature returns before taking the lock and touches neither the registry nor
        // storage.
        if (!configuration.foundationEnabled || !configuration.balanceAggregationEnabled) {
            return WalletBalanceScanReport.Disabled
        }
        return refreshMutex.withLock {
            refreshEnabled(request)
        }
    }

    private suspend fun refreshEnabled(request: WalletBalanceScanRequest): WalletBalanceScanReport {
        validateRequest(request)
        val registryRecords = registryReader.listForRoot(request.walletRootId)
        val validatedRecords = validateRegistryRecords(request.walletRootId, registryRecords)
        val initialCache = validateRootCache(
            storage.readRoot(request.walletRootId),
            request.walletRootId,
            validatedRecords
        )
        // Candidates are chosen from the whole root, then narrowed to the requested compartment
        // and network.
        val targetRecords = WalletBalanceScanCandidateSelector
            .select(
                walletRootEntityId = request.walletRootId,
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
        // With no stored state for this compartment, 0 is the baseline.
        val previousObservedAtStart = existingStateAtStart?.updatedAtMillis ?: 0L
        val readyAtStart = monotonicTime(nowAtStart, previousObservedAtStart)
        val existingStatePlan = planScanState(
            existing = existingStateAtStart,
            targets = targetRecords,
            request = request,
            nowMillis = readyAtStart
        )
        // Ordering uses the plan's run generation, and only the suffix the plan resumes from is
        // kept.
        val candidates = orderedCandidates(
            targetRecords,
            initialCache.snapshotsByAddress,
            request,
            existingStatePlan.state.runGeneration
        ).let { orderedCandidates ->
            resumeSuffix(
                candidates = orderedCandidates,
                state = existingStatePlan.state,
                requested = existingStatePlan.resumed
            )
        }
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

        // The source is only created when at least one address is due.
        if (dueCandidates.isNotEmpty()) {
            val source = sourceFactory.create(request.network, request.sourceId)
            validateSourceConfiguration(source, request)
            // With 10 due and a limit of 4, four are attempted and hasMoreDueCandidates is true.
            for (candidate in dueCandidates.take(request.limit)) {
                val record = candidate.record
                // Each attempt's time is derived against the state's latest update, which moves
                // forward after every attempt.
                val attemptStartedAt = monotonicTime(clock.nowMillis(), state.updatedAtMillis)
                when (val outcome = fetchOutcome(source, record, request, attemptStartedAt)) {
                    is FetchOutcome.Success -> {
                        // The state is advanced before the write so the stored snapshot carries
                        // the scan position that includes this address.
                        state = advanced(state, record, attemptStartedAt, failed = false)
                        // A first success is never counted as unchanged, because it needs an
                        // earlier good snapshot with the same hash.
                        val snapshotUnchanged = candidate.snapshot?.hasLastGoodSnapshot == true &&
                            candidate.snapshot.snapshotHash == outcome.snapshot.snapshotHash
                        storage.reconcileSuccess(
                            WalletBalanceSuccessfulReconciliation(
                                walletRootId = request.walletRootId,
                                address = record.address,
                                utxos = outcome.snapshot.utxos,
                                snapshotHash = outcome.snapshot.snapshotHash,
                                observedAtMillis = attemptStartedAt,
                                refreshedAtMillis = attemptStartedAt,
                                scanState = state
                            )
                        )
                        successful = checkedCountIncrement(successful)
                        if (snapshotUnchanged) unchanged = checkedCountIncrement(unchanged)
                    }

                    is FetchOutcome.Failure -> {
                        state = advanced(state, record, attemptStartedAt, failed = true)
                        val failureClass = outcome.failureClass
                        val nextRetry = WalletBalanceRetryPolicy.nextRetryAtMillis(
                            failureClass = failureClass,
                            address = record.address,
                            nowMillis = attemptStartedAt,
                            snapshot = candidate.snapshot
                        )
                        storage.recordFailure(
                            WalletBalanceFailedReconciliation(
                                walletRootId = request.walletRootId,
                                address = record.address,
                                failureClass = failureClass,
                                failedAtMillis = attemptStartedAt,
                                nextRetryAtMillis = nextRetry,
                                scanState = state
                            )
                        )
                        // Failures are counted as transient or persistent by class, while every
                        // failure is stored the same way.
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

        // The limit truncated this run only when fewer were attempted than were due; with nothing
        // due, 0 < 0 is false and the cycle still completes.
        val hasMoreDueCandidates = processed < dueCandidates.size
        val cycleCompleted = if (!hasMoreDueCandidates) {
            val completedAt = monotonicTime(clock.nowMillis(), state.updatedAtMillis)
            val completedState = storage.recordScanState(
                state.copy(
                    lastCompletedAtMillis = completedAt,
                    updatedAtMillis = completedAt
                )
            )
            // Completion is read from the state storage returned, not from the local copy.
            completedState.lastCompletedAtMillis != null
        } else {
            false
        }

        return WalletBalanceScanReport(
            registeredAddressCount = targetRecords.size,
            candidateAddressCount = dueCandidates.size,
            attemptedAddressCount = processed,
            successfulAddressCount = successful,
            unchangedAddressCount = unchanged,
            transientFailureCount = transientFailures,
            persistentFailureCount = persistentFailures,
            skippedAddressCount = candidates.size - dueCandidates.size,
            disabled = false,
            hasMoreDueCandidates = hasMoreDueCandidates,
            cycleCompleted = cycleCompleted
        )
    }

    private suspend fun fetchOutcome(
        source: WalletBalanceScannerSource,
        record: WalletAddressEntity,
        request: WalletBalanceScanRequest,
        observedAtMillis: Long
    ): FetchOutcome {
        // Cancellation and storage errors propagate; any other error becomes a failed outcome.
        return try {
            val snapshot = source.fetch(record, observedAtMillis)
            // Validation runs inside the try, so a rejected snapshot is recorded as a failure for
            // that address instead of aborting the refresh.
            validateFetchedSnapshot(snapshot, record, request, observedAtMillis)
            FetchOutcome.Success(snapshot)
        } catch (error: CancellationException) {
            // This CancellationException is the type coroutine cancellation uses, so it must be
            // rethrown before the generic Exception branch turns it into a failed outcome.
            throw error
        } catch (error: WalletBalanceStorageException) {
            throw error
        } catch (error: WalletBalanceSourceException) {
            FetchOutcome.Failure(requirePersistableSourceFailure(error.failureClass))
        } catch (error: WalletBalanceValidationException) {
            FetchOutcome.Failure(requirePersistableSourceFailure(error.failureClass))
        } catch (error: Exception) {
            // Any unclassified error is recorded as Transport.
            FetchOutcome.Failure(WalletBalanceFailureClass.Transport)
        }
    }
}
