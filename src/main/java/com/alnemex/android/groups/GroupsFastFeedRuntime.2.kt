package com.alnemex.android.groups

import android.content.Context
import android.util.Log
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import java.util.Locale

object GroupsFastFeedRuntime {
    private const val TAG = "AlneMexGroupsFastFeed"

    // Bootstraps the public default groups for a sync identity and records their local state.
    private suspend fun bootstrapPublicDefaultsForIdentity(
        appContext: Context,
        database: AlneMexDatabase,
        identity: GroupsFastFeedSyncIdentity,
        reason: String,
        client: GroupsFastFeedNetworking,
    ): GroupsFastFeedPublicDefaultsBootstrapResult {
        val groups = runCatching {
            client.publicDefaults(
                GroupsFastFeedPublicDefaultsRequest(
                    identity.wallet,
                    identity.deviceId,
                    identity.signature,
                ),
            )
        }.onFailure { error ->
            Log.w(TAG, "Failed to load Groups Fast Feed public defaults reason=$reason", error)
            log(
                appContext,
                "groups_fast_feed_public_defaults_failed",
                level = "WARN",
                message = "reason=$reason; ${error.message.orEmpty().take(180)}",
            )
        }.getOrNull() ?: return GroupsFastFeedPublicDefaultsBootstrapResult(
            skippedReason = "request_failed",
        )

        // An empty list is still reported as cacheable, unlike a failed request, which returns
        // only the skipped reason.
        if (groups.isEmpty()) {
            return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "empty",
                cachePublicDefaultsAfterPersist = true,
            )
        }

        val groupRepository = GroupRepository(database)
        val localRepository = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(SyncStateRepository(database), database),
        )
        val epochKeys = AlneMexGroupsV2EpochKeyStore(SyncStateRepository(database), database.groupV2EpochKeyDao())
        var groupsBootstrapped = 0
        groups.forEach { group ->
            val groupId = group.groupId.trim()
            val title = group.title.trim()
            // Locale.US keeps lowercasing stable under locales with special case rules, such as
            // Turkish dotted and dotless i.
            val ownerWallet = group.ownerWallet.trim().lowercase(Locale.US)
            // A locally archived group is skipped before any writes, so a refresh never re-joins
            // or recreates a group the user archived.
            if (groupRepository.getGroup(groupId)?.isArchived == true) return@forEach
            if (groupId.isBlank() || title.isBlank() || ownerWallet.isBlank()) return@forEach

            val updatedAt = System.currentTimeMillis()
            localRepository.initializeCursorAtLatestIfMissing(
                groupId = groupId,
                latestSeq = if (AlneMexSupportGroupPresentationPolicy.matches(groupId)) 0 else group.latestSeq,
                nowMillis = updatedAt,
            )
            localRepository.storeJoinedGroup(
                groupId = groupId,
                title = title,
                ownerWallet = ownerWallet,
                createdEventId = group.createdEventId,
                memberCountHint = publicDefaultMemberCountHintForLocalState(group.memberCountHint),
                updatedAtMillis = updatedAt,
            )
            val epochKey = AlneMexGroupsV2EpochKey(
                groupId = groupId,
                epochId = group.epochId,
                membershipVersion = group.membershipVersion,
                keyBase64Url = group.epochKeyBase64Url,
                updatedAtMillis = group.createdAtMillis,
            )
            // The same key goes into both the epoch key store and the fast feed local state.
            epochKeys.upsert(epochKey)
            localRepository.storeEpochKey(
                groupId = groupId,
                epochKey = epochKey,
                nowMillis = updatedAt,
            )
            groupRepository.createFastLocalGroup(
                id = groupId,
                title = title,
                creatorWallet = ownerWallet,
                createdEventId = group.createdEventId,
                createdAtMillis = group.createdAtMillis.takeIf { it > 0L } ?: updatedAt,
            )
            groupRepository.ensureJoinedParticipant(
                groupId = groupId,
                wallet = ownerWallet,
                role = "owner",
                domain = group.ownerDomain,
                nowMillis = updatedAt,
            )
            // The current identity joins without a role, after the owner has been added.
            groupRepository.ensureJoinedParticipant(
                groupId = groupId,
                wallet = identity.wallet,
                nowMillis = updatedAt,
            )
            groupsBootstrapped += 1
        }
        // Pruning runs even when no group was bootstrapped.
        prunePublicAlneMexGroupHistory(database, System.currentTimeMillis())
        log(
            appContext,
            "groups_fast_feed_public_defaults_bootstrapped",
            message = "reason=$reason; groups=$groupsBootstrapped",
        )
        return GroupsFastFeedPublicDefaultsBootstrapResult(
            groupsBootstrapped = groupsBootstrapped,
            cachePublicDefaultsAfterPersist = true,
        )
    }

}
