/*
 * Evaluates privacy clusters for one wallet root and saves the result, retrying when storage
 * reports a conflict. evaluate returns Disabled unless both feature flags are on, then checks the
 * request. Under a mutex it loads and checks the address registry and reads the stored root. It
 * confirms the stored clusters can be rebuilt from the stored state, folds the new observations
 * into that state and writes the snapshot back. Storage errors become engine failures, while
 * coroutine cancellation is rethrown rather than mapped.
 */
package com.alnemex.android.wallet.privacy

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * hashBytes defaults to WalletPrivacyGraph.defaultHashBytes and is passed to each graph evaluation
 * below.
 */
class PersistentWalletPrivacyEngine(
    private val registryLoader: suspend (String) -> List<WalletAddressEntity>,
    private val storage: WalletPrivacyStorage,
    private val hashBytes: (ByteArray) -> ByteArray = WalletPrivacyGraph::defaultHashBytes
) {
    companion object {
        /**
         * Number of read-evaluate-write rounds allowed before a storage conflict becomes a
         * StorageConflict failure.
         */
        const val MaximumPersistAttempts = 3
    }

    /**
     * Serializes evaluate calls on this instance so one call's read and write steps don't
     * interleave with another's.
     */
    private val mutex = Mutex()

    suspend fun evaluate(
        configuration: WalletV2FeatureConfiguration,
        walletRootId: String,
        observations: List<WalletPrivacyTransactionObservation>
    ): WalletPrivacyEngineResult {
        if (!configuration.foundationEnabled || !configuration.privacyClusterEnabled) {
            return WalletPrivacyEngineResult.Disabled
        }

        // A list size can't be negative, so only more than 256 observations fail here; an empty
        // list passes.
        if (!WalletPrivacyGraph.isCanonicalRootId(walletRootId) || observations.size !in 0..256) {
            fail(WalletPrivacyEngineFailure.InvalidRequest)
        }

        return mutex.withLock {
            // Loader errors become RegistryUnavailable while cancellation passes through; the
            // loaded list is then checked against the root id.
            val registry = try {
                registryLoader(walletRootId)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                fail(WalletPrivacyEngineFailure.RegistryUnavailable)
            }.let { WalletPrivacyGraph.validatedRegistry(it, walletRootId) }

            for (attempt in 1..MaximumPersistAttempts) {
                // Stops between attempts if the caller's coroutine has been cancelled.
                coroutineContext.ensureActive()
                // Each attempt reads afresh, so a retry works on whatever state the conflicting
                // writer left.
                val current = readRoot(walletRootId)
                // The stored clusters must be reproducible from the stored state alone.
                if (current.walletRootId != walletRootId ||
                    WalletPrivacyGraph.evaluate(
                        walletRootId,
                        registry,
                        emptyList(),
                        current.state,
                        hashBytes
                    ).clusters != current.clusters
                ) {
                    fail(WalletPrivacyEngineFailure.InvalidState)
                }

                // The new snapshot builds on the stored state plus this call's observations.
                val snapshot = WalletPrivacyGraph.evaluate(
                    walletRootId,
                    registry,
                    observations,
                    current.state,
                    hashBytes
                )
                try {
                    // The counts passed here come from this attempt's read, alongside the new
                    // snapshot.
                    storage.replaceRoot(
                        snapshot,
                        current.observationCount,
                        current.relationCount
                    )
                    return@withLock WalletPrivacyEngineResult.Evaluated(snapshot)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: WalletPrivacyStorageException) {
                    when (failure.failure) {
                        // Before the last attempt a conflict falls out of the when and the loop
                        // tries again; for example, conflicts on attempts 1 and 2 lead to attempt
                        // 3, and a conflict there fails.
                        WalletPrivacyStorageFailure.StorageConflict ->
                            if (attempt == MaximumPersistAttempts) {
                                fail(WalletPrivacyEngineFailure.StorageConflict)
                            }
                        WalletPrivacyStorageFailure.InvalidRequest,
                        WalletPrivacyStorageFailure.InvalidState ->
                            fail(WalletPrivacyEngineFailure.InvalidState)
                        WalletPrivacyStorageFailure.LocalStorage ->
                            fail(WalletPrivacyEngineFailure.StorageFailure)
                    }
                } catch (error: Throwable) {
                    // Any other error from the write, apart from cancellation caught above, counts
                    // as a storage failure.
                    fail(WalletPrivacyEngineFailure.StorageFailure)
                }
            }
            fail(WalletPrivacyEngineFailure.StorageConflict)
        }
    }

    /**
     * Maps read errors the same way as write errors, except that a conflict on read fails at once
     * instead of being retried.
     */
    private suspend fun readRoot(walletRootId: String): WalletPrivacyRootRead =
        try {
            storage.readRoot(walletRootId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: WalletPrivacyStorageException) {
            when (failure.failure) {
                WalletPrivacyStorageFailure.StorageConflict ->
                    fail(WalletPrivacyEngineFailure.StorageConflict)
                WalletPrivacyStorageFailure.InvalidRequest,
                WalletPrivacyStorageFailure.InvalidState ->
                    fail(WalletPrivacyEngineFailure.InvalidState)
                WalletPrivacyStorageFailure.LocalStorage ->
                    fail(WalletPrivacyEngineFailure.StorageFailure)
            }
        } catch (error: Throwable) {
            fail(WalletPrivacyEngineFailure.StorageFailure)
        }
}
