package com.alnemex.android.groups

import android.content.Context
import android.util.Log
import com.alnemex.android.R
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.i18n.alnemexString
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow

object GroupsFastFeedRuntime {
    private const val TAG = "AlneMexGroupsFastFeed"

    // Group ids emitted after a wake sync completes and after a join-request wake arrives.
    private val mutableWakeSyncedGroupIds = MutableSharedFlow<String>(
        extraBufferCapacity = 32
    )
    private val mutableJoinRequestWakeGroupIds = MutableSharedFlow<String>(
        extraBufferCapacity = 32
    )

    private suspend fun handleWakePayload(
        context: Context,
        wake: GroupsFastFeedWakePayload,
        client: GroupsFastFeedNetworking,
        persistBeforeSync: Boolean,
        scheduleRetry: Boolean
    ): GroupsFastFeedWakeSyncResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            log(context, "groups_fast_feed_wake_skipped_disabled", wake)
            return GroupsFastFeedWakeSyncResult(ack = true, skippedReason = "feature_disabled")
        }
        val appContext = context.applicationContext
        // The wake is stored before any early return below, so a skipped or failed sync leaves it
        // pending. It is removed only once a sync result is not retained.
        if (persistBeforeSync) {
            GroupsFastFeedPendingWakeStore.save(appContext, wake)
        }
        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(ack = true, skippedReason = "push_disabled")
        }
        // Lowercasing with Locale.US keeps wire-kind matching the same on every device locale. An
        // unknown or missing kind falls back to the support sync hint.
        val normalizedKind = wake.notificationKind?.trim()?.lowercase(Locale.US)
        val kind = GroupsFastFeedWakeNotificationPolicy.fromWire(normalizedKind)
            ?: GroupsFastFeedWakeNotificationPolicy.fromSupportSyncHint(wake.supportSyncHint)
        val joinRequestWake = isJoinRequestWake(wake)
        val database = AlneMexDatabaseProvider.get(appContext)
        val walletAddress = WalletRepository(appContext, database)
            .walletV2GroupAccount0Binding()
            ?.address
            .orEmpty()

        // Membership before the sync, used to detect a join that happened through this wake.
        val wasJoinedBeforeSync = walletAddress.isNotBlank() &&
            database.groupParticipantDao().getForAddressNoCase(wake.groupId, walletAddress)
                ?.state
                ?.equals("joined", ignoreCase = true) == true

        val eventId = wake.eventId?.trim()?.takeIf { it.isNotEmpty() }
        // This is taken before the sync on purpose. A message that was already stored when the
        // wake arrived is never presented again.
        val alreadyStored = eventId != null && (
            database.groupMessageDao().getByGroupTxId(wake.groupId, eventId) != null ||
                database.groupMessageDao().getByGroupMessageId(wake.groupId, eventId) != null
            )

        val fallbackGroupName = wake.groupName
            ?: database.groupConversationDao().get(wake.groupId)?.name?.takeIf { it.isNotBlank() }
            ?: appContext.alnemexString(R.string.notification_group_default_name)
        val groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(wake.groupId, fallbackGroupName)
            ?: fallbackGroupName

        if (kind != null && kind.isRequesterStatus && pushWorkAllowed(appContext)) {
            GroupLocalNotificationPresenter.showRequesterStatus(
                appContext,
                kind,
                wake.groupId,
                groupName,
                wake.actorWallet?.let { compactWakeAddress(it) } ?: "AlneMex",
                GroupsFastFeedWakeNotificationPolicy.stableEventId(wake, kind)
            )
        }

        // Push permission is checked again after each step. Every early exit still acks, so the
        // wake is not redelivered.
        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(ack = true, skippedReason = "push_disabled")
        }

        // runCatching also catches cancellation. The failure goes through the cancellation check
        // before it is turned into an acked request_failed result.
        val syncOutcome = runCatching {
            syncGroups(
                context = appContext,
                groupIds = listOf(wake.groupId),
                reason = "wake",
                client = client
            )
        }
        val failure = syncOutcome.exceptionOrNull()
        if (failure != null) {
            throwIfGroupsFastFeedCancellation(failure)
            Log.w(TAG, "Failed to sync Groups Fast Feed wake group=${wake.groupId}", failure)
            // The error text is capped at 180 characters for the log.
            log(
                appContext,
                "groups_fast_feed_wake_sync_failed",
                wake,
                failure.message.orEmpty().take(180),
                "WARN"
            )
            if (scheduleRetry && pushWorkAllowed(appContext)) {
                GroupsFastFeedWakeWorker.enqueue(appContext, "wake_failed")
            }
            // The wake is acked even on failure. Retry depends on the pending store and the worker
            // enqueued above.
            return GroupsFastFeedWakeSyncResult(ack = true, skippedReason = "request_failed")
        }

        val result = syncOutcome.getOrThrow()
        // The sync call's own skip reason takes precedence over the summary's.
        val skippedReason = result.skippedReason ?: result.summary.skippedReason
        if (shouldRetainPendingWake(skippedReason)) {
            if (scheduleRetry && pushWorkAllowed(appContext)) {
                GroupsFastFeedWakeWorker.enqueue(appContext, skippedReason ?: "wake_skipped")
            }
        } else {
            // This removes the pending entry only if no newer wake replaced it during the sync.
            GroupsFastFeedPendingWakeStore.removeIfNotNewer(appContext, wake)
        }
        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(
                true,
                result.summary,
                if (shouldRetainPendingWake(skippedReason)) skippedReason else "push_disabled_after_terminal_sync"
            )
        }

        log(
            appContext,
            "groups_fast_feed_wake_synced",
            wake,
            "requested=${result.summary.requestedGroups}" +
                "; fetched=${result.summary.fetchedEvents}" +
                "; stored=${result.summary.storedEvents}" +
                "; materialized=${result.materialized.materializedEvents}" +
                "; blocked=${result.materialized.blockedEvents}" +
                "; failed=${result.materialized.failedEvents}" +
                "; pendingAck=${result.summary.pendingAckGroups}" +
                "; hasMore=${result.summary.hasMore}" +
                "; skipped=${result.summary.skippedReason.orEmpty()}"
        )
        // Requester status is applied only after the sync has stored the latest membership.
        applyRequesterStatus(database, walletAddress, wake, kind)

        val isJoinedAfterSync = walletAddress.isNotBlank() &&
            database.groupParticipantDao().getForAddressNoCase(wake.groupId, walletAddress)
                ?.state
                ?.equals("joined", ignoreCase = true) == true

        // Registration is refreshed only when this sync changed membership. If refreshing fails,
        // the refresh worker is scheduled.
        if (shouldRefreshRegistrationAfterMembershipTransition(wasJoinedBeforeSync, isJoinedAfterSync)) {
            if (!pushWorkAllowed(appContext)) {
                return GroupsFastFeedWakeSyncResult(true, result.summary, "push_disabled_after_terminal_sync")
            }
            val registration = refreshFcmRegistration(appContext, client)
            log(
                appContext,
                "groups_fast_feed_join_registration_refreshed",
                wake,
                "registered=${registration.registered}; groups=${registration.groupCount}" +
                    "; skipped=${registration.skippedReason.orEmpty()}"
            )
            if (!registration.registered && pushWorkAllowed(appContext)) {
                AlneMexPushRegistrationRefreshWorker.enqueue(appContext, "group_membership_joined_wake", true)
            }
        }

        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(true, result.summary, "push_disabled_after_terminal_sync")
        }
        // tryEmit never suspends. Once 32 items are buffered for a slow collector, further ids are
        // dropped and the result is ignored.
        mutableWakeSyncedGroupIds.tryEmit(wake.groupId)

        // These branches are exclusive. A MemberJoined kind wins over a join-request wake, and
        // message presentation runs only when neither applies.
        if (kind == GroupsFastFeedWakeNotificationKind.MemberJoined) {
            GroupLocalNotificationPresenter.showMemberJoined(
                appContext,
                wake.groupId,
                groupName,
                wake.actorWallet?.let { compactWakeAddress(it) } ?: "AlneMex",
                GroupsFastFeedWakeNotificationPolicy.stableEventId(wake, kind)
            )
        } else if (kind == GroupsFastFeedWakeNotificationKind.JoinRequest || joinRequestWake) {
            log(appContext, "groups_fast_feed_join_request_wake_received", wake)
            mutableJoinRequestWakeGroupIds.tryEmit(wake.groupId)
            // Join requests are only shown to wallets that were already members before the sync.
            val conversation = database.groupConversationDao().get(wake.groupId)
                ?.takeIf { wasJoinedBeforeSync }
            // This is null when the wallet was not joined before the sync, or when the group has
            // no local conversation.
            if (conversation != null) {
                val conversationName = conversation.name?.takeIf { it.isNotBlank() } ?: groupName
                GroupLocalNotificationPresenter.showJoinRequest(
                    appContext,
                    wake.groupId,
                    AlneMexSupportGroupPresentationPolicy.canonicalGroupName(wake.groupId, conversationName)
                        ?: groupName,
                    GroupsFastFeedWakeNotificationPolicy.stableEventId(
                        wake,
                        GroupsFastFeedWakeNotificationKind.JoinRequest
                    )
                )
            }
        } else if (
            GroupsFastFeedWakeNotificationPolicy.shouldAttemptMessagePresentation(wake, kind, normalizedKind) &&
            wasJoinedBeforeSync &&
            !alreadyStored &&
            GroupNotificationPreferencesStore(appContext).isEnabled(wake.groupId) &&
            eventId != null
        ) {
            // The message is read again after the sync, because it may only now have been stored.
            val message = database.groupMessageDao().getByGroupTxId(wake.groupId, eventId)
                ?: database.groupMessageDao().getByGroupMessageId(wake.groupId, eventId)
            val conversation = database.groupConversationDao().get(wake.groupId)
            if (message != null && conversation != null && !message.isSystem &&
                message.direction.equals("inbound", ignoreCase = true)
            ) {
                // Unlike the join-request path, a blank name here falls back to the group id
                // rather than the resolved group name.
                val conversationName = conversation.name?.takeIf { it.isNotBlank() } ?: wake.groupId
                GroupLocalNotificationPresenter.showMessage(
                    appContext,
                    wake.groupId,
                    AlneMexSupportGroupPresentationPolicy.canonicalGroupName(wake.groupId, conversationName)
                        ?: wake.groupId,
                    message
                )
            }
        }

        return GroupsFastFeedWakeSyncResult(true, result.summary, skippedReason)
    }
}
