package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.groups.GroupsFastFeedFeatureFlags
import com.alnemex.android.groups.GroupsFastFeedJoinRequestAdminUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinRequestPolicy
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary

class GroupMessagingUseCase(
    private val database: AlneMexDatabase,
    private val deviceIdProvider: () -> String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun acceptAcceptedPendingEpochJoinRequests(
        group: GroupConversationEntity,
        limit: Int = 50,
    ): Int {
        // A disabled feature throws instead of returning 0, so callers can tell it apart from
        // having no requests.
        if (!GroupsFastFeedFeatureFlags.enabled) {
            throw IllegalArgumentException("Groups Fast Feed is disabled.")
        }
        val binding = requireGroupAccount0Binding()
        val admin = binding.address
        // With no bound address, nothing is fetched or cached.
        if (admin.isEmpty()) return 0
        // Only the group's creator acts as admin. A null creator becomes "" and never matches the
        // non-empty admin address.
        if (!(group.createdBy ?: "").trim().equals(admin, ignoreCase = true)) return 0

        val signer = groupAccount0Signer(binding)
        // Clamps the page size, so 0 becomes 1 and 500 becomes 200.
        val cappedLimit = limit.coerceIn(1, 200)
        val fetched = runCatching {
            GroupsFastFeedJoinRequestAdminUseCase().listJoinRequests(
                groupId = group.groupId,
                adminAddress = admin,
                adminDeviceId = deviceIdProvider(),
                state = "accepted_pending_epoch",
                limit = cappedLimit,
                signer = signer,
            )
        }
        // The local cache is refreshed on success and used as a fallback when the fetch fails.
        val requests = if (fetched.isSuccess) {
            val remoteAccepted = fetched.getOrThrow()
                .filter { it.state.equals("accepted_pending_epoch", ignoreCase = true) }
            val deduplicatedAccepted = GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(remoteAccepted)
            // The cache for this state is overwritten with the deduplicated remote set. An empty
            // remote result therefore clears it.
            database.groupFastFeedJoinRequestDao().replaceForState(
                groupId = group.groupId,
                state = "accepted_pending_epoch",
                requests = deduplicatedAccepted.map { it.toJoinRequestEntity(group.groupId, nowMillis()) },
            )
            // The unfiltered remote list is passed on because the loop below deduplicates and
            // filters by state again.
            fetched.getOrThrow()
        } else {
            cachedFastFeedJoinRequests(
                groupId = group.groupId,
                state = "accepted_pending_epoch",
                limit = cappedLimit,
            )
        }
        var rekeyedCount = 0
        GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(requests)
            .filter { it.state.equals("accepted_pending_epoch", ignoreCase = true) }
            .forEach { request ->
            runCatching { acceptFastFeedJoinRequest(group, request) }
                .onSuccess { rekeyed -> if (rekeyed) rekeyedCount += 1 }
            }
        return rekeyedCount
    }

    suspend fun listPendingFastFeedJoinRequests(
        group: GroupConversationEntity,
        limit: Int = 50,
    ): List<GroupsFastFeedJoinRequestSummary> {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            throw IllegalArgumentException("Groups Fast Feed is disabled.")
        }
        val binding = requireGroupAccount0Binding()
        val admin = binding.address
        if (admin.isEmpty()) return emptyList()
        if (!(group.createdBy ?: "").trim().equals(admin, ignoreCase = true)) return emptyList()

        val signer = groupAccount0Signer(binding)
        val cappedLimit = limit.coerceIn(1, 200)
        // Any fetch failure falls back to the cache. A failure while writing the cache in
        // onSuccess is not caught here.
        return runCatching {
            GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(GroupsFastFeedJoinRequestAdminUseCase().listJoinRequests(
                groupId = group.groupId,
                adminAddress = admin,
                adminDeviceId = deviceIdProvider(),
                state = "pending",
                limit = cappedLimit,
                signer = signer,
            ))
                .filter { it.state.equals("pending", ignoreCase = true) }
        }.onSuccess { requests ->
            database.groupFastFeedJoinRequestDao().replaceForState(
                groupId = group.groupId,
                state = "pending",
                requests = requests.map { it.toJoinRequestEntity(group.groupId, nowMillis()) },
            )
        }.getOrElse {
            cachedFastFeedJoinRequests(
                groupId = group.groupId,
                state = "pending",
                limit = cappedLimit,
            )
        }
    }

    companion object {
    }
}
