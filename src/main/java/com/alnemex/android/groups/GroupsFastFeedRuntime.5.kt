package com.alnemex.android.groups

import android.content.Context
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import java.util.Locale
import kotlinx.coroutines.delay

object GroupsFastFeedRuntime {

    /**
     * Only these skip reasons keep the wake pending; any other reason, or null, lets it be
     * dropped.
     */
    internal fun shouldRetainPendingWake(skippedReason: String?): Boolean =
        when (skippedReason) {
            "request_failed",
            "sync_failed",
            "push_disabled",
            "identity_missing",
            -> true
            else -> false
        }

    private suspend fun applyRequesterStatus(
        database: AlneMexDatabase,
        walletAddress: String,
        wake: GroupsFastFeedWakePayload,
        kind: GroupsFastFeedWakeNotificationKind?,
    ) {
        val account = walletAddress.trim().lowercase(Locale.US)
        // A blank wallet address leaves group membership unchanged.
        if (account.isEmpty()) return
        // The timestamp is never earlier than the wake's own creation time; a missing
        // createdAtMillis counts as 0, so the wall clock is used.
        val now = maxOf(wake.createdAtMillis ?: 0L, System.currentTimeMillis())
        val groups = GroupRepository(database)
        when (kind) {
            GroupsFastFeedWakeNotificationKind.JoinRequestAccepted,
            GroupsFastFeedWakeNotificationKind.PublicJoinAccepted,
            -> {
                val epochKeys = AlneMexGroupsV2EpochKeyStore(
                    SyncStateRepository(database),
                    database.groupV2EpochKeyDao(),
                )
                // The requester is marked accepted only once an epoch key for the group is already
                // stored; without one the invite is left unchanged.
                if (epochKeys.currentKey(wake.groupId) != null) {
                    groups.acceptInvite(wake.groupId, account, now)
                }
            }
            GroupsFastFeedWakeNotificationKind.JoinRequestRejected ->
                groups.declineInvite(wake.groupId, account, now)
            else -> Unit
        }
    }

    /**
     * Any one of the three signals is enough; the "gjr_" event-id prefix is matched
     * case-insensitively.
     */
    internal fun isJoinRequestWake(wake: GroupsFastFeedWakePayload): Boolean =
        wake.notificationKind?.trim()?.equals("join_request", ignoreCase = true) == true ||
            wake.supportSyncHint == AlneMexSupportSyncHint.JoinRequestsChanged ||
            wake.eventId?.trim()?.lowercase(Locale.ROOT)?.startsWith("gjr_") == true

    private fun compactWakeAddress(address: String): String {
        val clean = address.trim()
        // Addresses of up to 24 characters are kept whole; a 40-character address becomes 12 +
        // "..." + 8 = 23 characters.
        return if (clean.length <= 24) clean else "${clean.take(12)}...${clean.takeLast(8)}"
    }

    suspend fun syncVisibleGroup(
        context: Context,
        groupId: String,
        reason: String,
        burstAttempts: Int = 3,
        waitTimeoutMillis: Long? = null,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedForegroundSyncResult {
        val cleanGroupId = groupId.trim()
        if (cleanGroupId.isEmpty()) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "no_group")
        }

        var last: GroupsFastFeedForegroundSyncResult = GroupsFastFeedForegroundSyncResult(
            skippedReason = "not_started",
        )
        // Zero or negative burstAttempts still runs exactly one attempt.
        val attempts = burstAttempts.coerceAtLeast(1)
        for (index in 0 until attempts) {
            if (index > 0) {
                // Pause between burst attempts; only the first attempt uses the wait timeout.
                delay(450L)
            }
            last = syncGroups(
                context = context,
                groupIds = listOf(cleanGroupId),
                reason = "${reason}_attempt_${index + 1}",
                visibleWaitTimeoutMillis = if (index == 0) waitTimeoutMillis else null,
                client = client,
            )
            // Keep bursting only while an attempt made progress without being skipped.
            if (
                last.skippedReason != null ||
                last.summary.skippedReason != null ||
                (
                    last.summary.fetchedEvents == 0 &&
                        last.materialized.materializedEvents == 0 &&
                        !last.summary.hasMore
                    )
            ) {
                break
            }
        }
        // The group id is cut to 32 characters in the log message.
        log(
            context.applicationContext,
            "groups_fast_feed_visible_sync_done",
            message = "reason=$reason; group=${cleanGroupId.take(32)}; requested=${last.summary.requestedGroups}; fetched=${last.summary.fetchedEvents}; stored=${last.summary.storedEvents}; scanned=${last.materialized.scannedEvents}; materialized=${last.materialized.materializedEvents}; blocked=${last.materialized.blockedEvents}; failed=${last.materialized.failedEvents}; pendingAck=${last.summary.pendingAckGroups}; hasMore=${last.summary.hasMore}; skipped=${last.skippedReason ?: last.summary.skippedReason ?: ""}",
        )
        // This is the final attempt's result, not a total across attempts.
        return last
    }

}
