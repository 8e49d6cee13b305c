package com.alnemex.android.groups

import android.content.Context
import android.util.Log
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.wallet.WalletRepository

object GroupsFastFeedRuntime {
    private suspend fun syncGroups(
        context: Context,
        groupIds: List<String>,
        reason: String,
        visibleWaitTimeoutMillis: Long? = null,
        client: GroupsFastFeedNetworking
    ): GroupsFastFeedForegroundSyncResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "feature_disabled")
        }

        // Blank and repeated ids are dropped, so " g1" and "g1" sync once. Duplicates are found
        // case-sensitively, unlike the public-group check further down.
        val groups = groupIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (groups.isEmpty()) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "no_groups")
        }

        val appContext = context.applicationContext
        val wakeReason = reason == "wake"
        // For wake syncs, push permission is checked again after each costly step, so work stops
        // as soon as it is withdrawn and the result keeps whatever summaries were already built.
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "push_disabled")
        }
        val database = AlneMexDatabaseProvider.get(appContext)
        val walletRepository = WalletRepository(appContext, database)
        val identity = syncIdentity(appContext, walletRepository)
            ?: return GroupsFastFeedForegroundSyncResult(skippedReason = "identity_missing")
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "push_disabled")
        }
        val groupRepository = GroupRepository(database)
        // Wake-triggered syncs skip the outbox drain to keep push work short.
        val outboxDrainResult = if (wakeReason) {
            GroupsFastFeedOutboxDrainResult()
        } else {
            try {
                GroupsFastFeedOutbox(database, client)
                    .drainDue(
                        handler = { envelope ->
                            groupRepository.appendOutboxEnvelope(identity, envelope)
                        }
                    )
            } catch (e: Throwable) {
                // A failed drain must not block the sync, so it is logged and replaced by an empty
                // result. Cancellation is rethrown first so it is never swallowed.
                throwIfGroupsFastFeedCancellation(e)
                Log.w("AlneMexGroupsFastFeed", "Failed to drain Groups Fast Feed outbox before sync reason=$reason", e)
                GroupsFastFeedOutboxDrainResult()
            }
        }
        val syncStateRepository = SyncStateRepository(database)
        val stateStore = GroupsFastFeedRoomStateStore(
            syncStateRepository = syncStateRepository,
            database = database
        )
        val localRepository = GroupsFastFeedLocalRepository(stateStore)
        val syncer = GroupsFastFeedSyncer(
            localRepository = localRepository,
            networking = client
        )
        val epochKeyStore = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao())
        val cryptoProvider = AlneMexGroupsV2AesGcmBodyCryptoProvider(
            keyProvider = { keyRef -> epochKeyStore.getKey(keyRef) }
        )
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "push_disabled")
        }
        // One timestamp is shared by every step so they all agree on "now".
        val nowMillis = System.currentTimeMillis()
        val publicHistoryBootstrap = if (wakeReason) {
            PublicHistoryBootstrapPreparation()
        } else {
            preparePublicHistoryBootstrap(
                database = database,
                groupIds = groups,
                identity = identity,
                syncer = syncer,
                nowMillis = nowMillis
            )
        }
        val singleGroupVisibleSyncTimeout = visibleWaitTimeoutMillis
        // The bounded visible wait applies only when a timeout is given and exactly one group
        // remains after cleanup. Otherwise all groups take the batch path, which acks one item at
        // a time on wake and five otherwise.
        val syncSummary = (if (singleGroupVisibleSyncTimeout != null && groups.size == 1) {
            syncer.waitVisibleGroup(
                groupId = groups.first(),
                identity = identity,
                timeoutMillis = singleGroupVisibleSyncTimeout,
                nowMillis = nowMillis
            )
        } else {
            syncer.syncKnownGroups(
                groupIds = groups,
                identity = identity,
                limitPerGroup = 200,
                ackBatchLimit = if (wakeReason) 1 else 5,
                nowMillis = nowMillis
            )
        }).let { summary ->
            summary.copy(
                fetchedEvents = summary.fetchedEvents + publicHistoryBootstrap.fetchedEvents,
                storedEvents = summary.storedEvents + publicHistoryBootstrap.storedEvents,
                hasMore = summary.hasMore || publicHistoryBootstrap.hasMore
            )
        }
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(syncSummary = syncSummary, skippedReason = "push_disabled")
        }
        val materializer = GroupsFastFeedMaterializer(
            localRepository = localRepository,
            groupRepository = groupRepository,
            bodyCryptoProvider = { groupId, envelope -> cryptoProvider.decrypt(groupId, envelope) },
            bodyCryptoHandler = { groupId, message, body ->
                GroupsFastFeedNotifications.onMessageMaterialized(context, groupId, message, body)
            }
        )
        var materializationSummary = materializer.materialize(
            groupIds = groups,
            selfWallet = identity.wallet,
            limit = 1000,
            applyDecryptedBodies = true,
            nowMillis = nowMillis
        )
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(
                syncSummary = syncSummary,
                materializationSummary = materializationSummary,
                skippedReason = "push_disabled"
            )
        }
        val selfJoinRecoveryResult = groupRepository.recoverSelfJoinMembership(
            groupIds = groups,
            selfWallet = identity.wallet
        )
        // Recovering a self-join can make events materializable that were blocked in the first
        // pass, so a second pass runs and its counts are added to the first.
        if (selfJoinRecoveryResult > 0) {
            materializationSummary += materializer.materialize(
                groupIds = groups,
                selfWallet = identity.wallet,
                limit = 1000,
                applyDecryptedBodies = true,
                nowMillis = nowMillis
            )
        }
        // Deduping runs only when new rows were written. One group failing is logged and the loop
        // moves on to the others.
        if (materializationSummary.materializedEvents > 0) {
            groups.forEach { groupId ->
                try {
                    database.groupMessageDao().dedupeByStableKeyForGroup(groupId)
                } catch (e: Throwable) {
                    throwIfGroupsFastFeedCancellation(e)
                    Log.w("AlneMexGroupsFastFeed", "Failed to dedupe group messages groupId=$groupId reason=$reason", e)
                }
            }
        }
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(
                syncSummary = syncSummary,
                materializationSummary = materializationSummary,
                skippedReason = "push_disabled"
            )
        }
        // Bootstrap is finalized only after materialization, so the events it fetched have already
        // been applied.
        val pendingBootstrapCandidates = publicHistoryBootstrap.candidates
        finalizePublicHistoryBootstrap(
            database = database,
            repository = localRepository,
            candidates = pendingBootstrapCandidates,
            nowMillis = nowMillis
        )
        // Acks are sent last, after events are stored and materialized.
        val ackedGroups = syncer.ackPending(identity)
        val finalSyncSummary = syncSummary.copy(
            remainingGroups = (syncSummary.requestedGroups - ackedGroups).coerceAtLeast(0),
            ackedGroups = ackedGroups
        )
        if (wakeReason) {
            log(appContext, "groups_fast_feed_wake_outbox_drain_skipped", details = "reason=$reason; groups=${groups.size}")
        }
        if (outboxDrainResult.attempted > 0 || outboxDrainResult.pending > 0) {
            log(
                appContext,
                "groups_fast_feed_outbox_drained",
                details = "reason=$reason; attempted=${outboxDrainResult.attempted}; appended=${outboxDrainResult.appended}; retryable=${outboxDrainResult.retryable}; failed=${outboxDrainResult.failed}; pending=${outboxDrainResult.pending}"
            )
        }
        if (selfJoinRecoveryResult > 0) {
            log(
                appContext,
                "groups_fast_feed_self_join_recovered",
                details = "reason=$reason; groups=$selfJoinRecoveryResult"
            )
        }
        // Pruning is case-insensitive on the id, while the prune itself targets the lowercase id.
        if (groups.any { it.equals("kg2_alnemex_group_public_v1", ignoreCase = true) }) {
            prunePublicAlneMexGroupHistory(database, nowMillis)
        }
        return GroupsFastFeedForegroundSyncResult(
            syncSummary = finalSyncSummary,
            materializationSummary = materializationSummary,
            skippedReason = finalSyncSummary.skippedReason
        )
    }

    private suspend fun prunePublicAlneMexGroupHistory(
        database: AlneMexDatabase,
        nowMillis: Long
    ) {
        // Keeps one day of public group history.
        GroupRepository(database).pruneGroupHistoryBefore(
            groupId = "kg2_alnemex_group_public_v1",
            minTimestamp = nowMillis - 86_400_000L
        )
    }

    /**
     * Fields other than these four counters are not carried over; the result takes the constructor
     * defaults for anything else.
     */
    private operator fun GroupsFastFeedMaterializationSummary.plus(
        other: GroupsFastFeedMaterializationSummary
    ): GroupsFastFeedMaterializationSummary {
        return GroupsFastFeedMaterializationSummary(
            scannedEvents = scannedEvents + other.scannedEvents,
            materializedEvents = materializedEvents + other.materializedEvents,
            blockedEvents = blockedEvents + other.blockedEvents,
            failedEvents = failedEvents + other.failedEvents
        )
    }

}
