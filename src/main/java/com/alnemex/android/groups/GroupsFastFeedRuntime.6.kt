package com.alnemex.android.groups

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.SyncMarkerEntity
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import kotlinx.coroutines.delay

object GroupsFastFeedRuntime {
    private const val FOREGROUND_SYNC_BETWEEN_ATTEMPTS_DELAY_MS = 450L
    private const val PUBLIC_HISTORY_BOOTSTRAP_MARKER_SOURCE_PREFIX = "groups_fast_feed_public_history_v12"

    suspend fun syncKnownGroups(
        context: Context,
        reason: String,
        burstAttempts: Int,
        client: GroupsFastFeedNetworking,
    ): GroupsFastFeedForegroundSyncResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "feature_disabled")
        }

        val appContext = context.applicationContext
        val database = AlneMexDatabaseProvider.get(appContext)
        val binding = WalletRepository(appContext, database).walletV2GroupAccount0Binding()
        val walletAddress = binding?.address.orEmpty()
        // Public defaults are bootstrapped only when a wallet binding has an address.
        if (walletAddress.isNotEmpty()) {
            bootstrapPublicDefaultsIfDue(appContext, "${reason}_public_defaults", client)
        }
        // Without a wallet address, every active group is synced instead.
        val groupIds = if (walletAddress.isEmpty()) {
            activeGroupIds(database)
        } else {
            foregroundSyncGroupIds(database, walletAddress)
        }
        if (groupIds.isEmpty()) {
            log(appContext, "groups_fast_feed_known_sync_skipped_no_groups", detail = "reason=$reason")
            return GroupsFastFeedForegroundSyncResult(skippedReason = "no_groups")
        }

        var lastResult = GroupsFastFeedForegroundSyncResult(skippedReason = "not_started")
        // Guarantees at least one attempt when burstAttempts is zero or negative, so lastResult is
        // always replaced.
        val attempts = maxOf(burstAttempts, 1)
        // Stop the burst early once an attempt is skipped or brings nothing new.
        for (index in 0 until attempts) {
            lastResult = syncGroups(appContext, groupIds, "${reason}_attempt_${index + 1}", client = client)
            if (lastResult.skippedReason != null || lastResult.summary.skippedReason != null) {
                break
            }
            // An attempt that fetched nothing still continues the burst while the server reports
            // more pages.
            val nothingMoved = lastResult.summary.fetchedEvents == 0 &&
                lastResult.materialized.materializedEvents == 0 &&
                !lastResult.summary.hasMore
            if (nothingMoved) {
                break
            }
            // Waits only between attempts, never after the last one.
            if (index + 1 < attempts) delay(FOREGROUND_SYNC_BETWEEN_ATTEMPTS_DELAY_MS)
        }

        log(
            appContext,
            "groups_fast_feed_known_sync_done",
            detail = "reason=$reason; groups=${groupIds.size}; requested=${lastResult.summary.requestedGroups}; " +
                "fetched=${lastResult.summary.fetchedEvents}; stored=${lastResult.summary.storedEvents}; " +
                "scanned=${lastResult.materialized.scannedEvents}; materialized=${lastResult.materialized.materializedEvents}; " +
                "blocked=${lastResult.materialized.blockedEvents}; failed=${lastResult.materialized.failedEvents}; " +
                "pendingAck=${lastResult.summary.pendingAckGroups}; hasMore=${lastResult.summary.hasMore}; " +
                "skipped=${lastResult.skippedReason ?: lastResult.summary.skippedReason.orEmpty()}",
        )
        return lastResult
    }

    private fun publicHistoryMarkerSource(
        wallet: String,
        deviceId: String,
        groupId: String,
    ): String {
        // Parts are trimmed and lowercased with Locale.US before hashing, so " 0xAB" and "0xab"
        // yield the same marker regardless of device locale.
        val fingerprint = sha256Hex(
            listOf(wallet, deviceId, groupId)
                .joinToString(separator = "|") { it.trim().lowercase(Locale.US) },
        ).take(32)
        return "${PUBLIC_HISTORY_BOOTSTRAP_MARKER_SOURCE_PREFIX}:$fingerprint"
    }

    private suspend fun persistPublicHistoryMarker(
        database: AlneMexDatabase,
        source: String,
        marker: PublicHistoryBootstrapMarker,
        nowMs: Long,
    ): Boolean {
        val entity = SyncMarkerEntity(
            id = source,
            value = marker.cursor,
            updatedAt = nowMs,
        )
        database.syncMarkerDao().upsert(entity)
        // The write counts as persisted only when the row read back compares equal to the entity
        // just written.
        return database.syncMarkerDao().get(source) == entity
    }

}
