package com.alnemex.android.groups

import android.content.Context
import android.util.Log
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

object GroupsFastFeedRuntime {
    private val publicDefaultsBootstrapMutex = Mutex()
    private val publicDefaultsBootstrapSuccessGate = GroupsFastFeedPublicDefaultsSuccessGate(
        ttlMillis = 900_000L,
    )

    internal suspend fun bootstrapPublicDefaultsIfDue(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedPublicDefaultsBootstrapResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "feature_disabled",
            )
        }
        val app = context.applicationContext
        val database = AlneMexDatabaseProvider.get(app)
        val walletRepository = WalletRepository(app, database)
        val account0Binding = walletRepository.walletV2GroupAccount0Binding()
            ?: return GroupsFastFeedPublicDefaultsBootstrapResult(skippedReason = "identity_missing")
        val deviceId = stableDeviceId(app)
        val identityKey = publicDefaultsBootstrapIdentityKey(
            walletAddress = account0Binding.address,
            deviceId = deviceId,
        )

        // The freshness check and the bootstrap share one lock. Concurrent callers for the same
        // identity therefore wait, then see the recorded success and skip instead of bootstrapping
        // twice.
        return publicDefaultsBootstrapMutex.withLock {
            publicDefaultsBootstrapSuccessGate.freshAgeMillisOrNull(
                identityKey = identityKey,
                nowMillis = System.currentTimeMillis(),
            )?.let { ageMillis ->
                log(
                    app,
                    "groups_fast_feed_public_defaults_skipped_recent",
                    detail = "reason=$reason; ageMillis=$ageMillis",
                )
                // withLock is inline, so this return leaves the whole function and still releases
                // the lock.
                return GroupsFastFeedPublicDefaultsBootstrapResult(
                    skippedReason = "recent",
                )
            }

            val identity = syncIdentityForAccount0Binding(
                account0Binding,
                deviceId,
            ) { signaturePreimage ->
                walletRepository.signWalletV2GroupRawUtf8(
                    signaturePreimage,
                    account0Binding.route,
                )
            } ?: return GroupsFastFeedPublicDefaultsBootstrapResult(skippedReason = "identity_missing")

            bootstrapPublicDefaultsForIdentity(
                context = app,
                database = database,
                identity = identity,
                reason = reason,
                client = client,
            ).also { result ->
                if (result.completedSuccessfully) {
                    // Only a successful result opens the 15-minute (900_000 ms) skip window. Any
                    // other result leaves the gate open, so the next call tries again.
                    publicDefaultsBootstrapSuccessGate.recordSuccess(
                        identityKey = identityKey,
                        nowMillis = System.currentTimeMillis(),
                    )
                }
            }
        }
    }

    private fun publicDefaultsBootstrapIdentityKey(
        walletAddress: String,
        deviceId: String,
    ): String {
        // The address is trimmed and lowercased with Locale.US so case and device locale never
        // split one identity. For example, " 0xAB " with "dev1" gives "0xab|dev1". The device id
        // keeps its case.
        return "${walletAddress.trim().lowercase(Locale.US)}|${deviceId.trim()}"
    }

    suspend fun handleWake(
        context: Context,
        data: Map<String, String>,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedWakeSyncResult {
        val payload = GroupsFastFeedWakePayload.fromData(data)
            ?: return GroupsFastFeedWakeSyncResult(
                applied = false,
                skippedReason = "not_group_wake",
            )
        return handleWakePayload(
            context = context,
            payload = payload,
            client = client,
            allowPublicDefaultsFallback = true,
            allowPendingWakeQueue = true,
        )
    }

    private suspend fun syncPendingWakes(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): Int {
        val app = context.applicationContext
        val pending = GroupsFastFeedPendingWakeStore.list(app)
        if (pending.isEmpty()) return 0

        var processedCount = 0
        var remainingCount = 0
        for (wake in pending) {
            if (!pushWorkAllowed(app)) {
                // Everything not yet attempted stays pending.
                remainingCount += pending.size - processedCount
                break
            }
            // Replays pass false for both flags, while handleWake passes true.
            val result = handleWakePayload(
                context = app,
                payload = wake,
                client = client,
                allowPublicDefaultsFallback = false,
                allowPendingWakeQueue = false,
            )
            processedCount += 1
            if (shouldRetainPendingWake(result.skippedReason)) {
                remainingCount += 1
            }
        }
        log(app, "groups_fast_feed_pending_wakes_synced", detail = "reason=$reason; attempted=${pending.size}; pending=$remainingCount")
        // This counts retained wakes plus any left untried after push work was blocked, not the
        // store size.
        return remainingCount
    }

    private val pendingWakeSingleFlight = GroupsFastFeedPendingWakeSingleFlight()

    suspend fun drainPendingWakesCoalesced(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): Int {
        val app = context.applicationContext
        if (!pushWorkAllowed(app)) {
            // When push work is blocked, nothing is drained and the whole stored queue counts as
            // remaining.
            return GroupsFastFeedPendingWakeStore.list(app).size
        }
        val database = AlneMexDatabaseProvider.get(app)
        val identityAddress = WalletRepository(app, database)
            .loadStoredWallet()
            ?.address
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
            ?: "identity-missing"
        // The flight is keyed by the normalized address. The first lambda only writes a log line.
        return pendingWakeSingleFlight.run(
            identityAddress,
            "groups-fast-feed",
            {
                Log.i("AlneMexGroupsFastFeed", "Groups pending wake drain joined active flight reason=$reason")
            },
        ) {
            syncPendingWakes(
                context = app,
                reason = reason,
                client = client,
            )
        }
    }

}
