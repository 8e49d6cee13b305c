package com.alnemex.android.groups

import android.content.Context
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.push.AlneMexFcmTokenRuntime
import com.alnemex.android.wallet.WalletRepository

object GroupsFastFeedRuntime {
    suspend fun refreshFcmRegistration(
        context: Context,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedRegistrationRuntimeResult {
        val appContext = context.applicationContext
        // Without a token nothing is registered, and the result says why.
        val token = AlneMexFcmTokenRuntime.currentTokenOrNull()
            ?: return GroupsFastFeedRegistrationRuntimeResult(attempted = false, reason = "token_missing")
        val walletRepository = WalletRepository(appContext, AlneMexDatabaseProvider.get(appContext))
        return registerFcmToken(appContext, walletRepository, token, forceRefresh = false, client = client)
    }

    /**
     * Returns how many acks remain pending. It returns 0 when the flag is off, push work is
     * disallowed, there is no identity, or nothing is pending.
     */
    suspend fun ackPendingCursorsAfterOutboxDrain(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): Int {
        if (!GroupsFastFeedFeatureFlags.enabled) return 0
        val appContext = context.applicationContext
        if (!pushWorkAllowed(appContext)) return 0
        val database = AlneMexDatabaseProvider.get(appContext)
        val identity = syncIdentity(appContext, WalletRepository(appContext, database)) ?: return 0
        // Re-checked after the suspending identity lookup so no ack goes out if push work stopped
        // being allowed meanwhile.
        if (!pushWorkAllowed(appContext)) return 0
        val repository = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(SyncStateRepository(database), database))
        val beforePending = repository.pendingAcks().size
        if (beforePending == 0) return 0
        // Nothing was acked here, so every pending ack is reported as still outstanding.
        if (!pushWorkAllowed(appContext)) return beforePending
        val remaining = GroupsFastFeedSyncer(repository = repository, client = client).ackPending(identity)
        // Acks left after the drain are logged as a warning.
        val level = if (remaining > 0) "WARN" else "INFO"
        log(
            appContext,
            "groups_fast_feed_pending_acks_synced",
            detail = "reason=$reason; before=$beforePending; pending=$remaining",
            level = level,
        )
        return remaining
    }

    private suspend fun activeGroupIds(database: AlneMexDatabase): List<String> =
        GroupRepository(database).listActiveGroups()
            .map { it.groupId.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()

    /**
     * Merges three sources. Entries are trimmed, blanks dropped and duplicates merged, so " g1"
     * and "g1" yield one "g1". Sorting keeps the order stable.
     */
    private suspend fun foregroundSyncGroupIds(database: AlneMexDatabase, walletAddress: String): List<String> =
        (
            GroupRepository(database).listPushRegistrationEligibleGroupIds(walletAddress) +
                GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(SyncStateRepository(database), database))
                    .pendingMaterializationGroupIds(limit = 200) +
                database.groupFastFeedJoinRequestDao().outboundPendingGroupIds(walletAddress)
            )
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()

    private suspend fun syncIdentity(
        context: Context,
        walletRepository: WalletRepository,
    ): GroupsFastFeedSyncIdentity? {
        // Without an account-0 binding there is no identity, so callers skip the work.
        val binding = walletRepository.walletV2GroupAccount0Binding() ?: return null
        return syncIdentityForAccount0Binding(
            binding = binding,
            deviceId = stableDeviceId(context),
        ) { phrase ->
            walletRepository.signWalletV2GroupRawUtf8(phrase, binding.route)
        }
    }

}
