/*
 * Converts a group feed wake between this typed value and the flat string map used as a push data
 * payload. toData writes snake_case keys, while fromData accepts either snake_case or camelCase
 * keys and returns null unless the type matches wireType and a group id is present. Both
 * directions send the support sync hint and group name through
 * AlneMexSupportGroupPresentationPolicy, so the two sides apply the same group checks.
 */
package com.alnemex.android.groups

import java.util.Locale

data class GroupsFastFeedWakePayload(
    val groupId: String,
    val eventId: String?,
    val fromSeq: Long?,
    val latestSeq: Long?,
    val coalescedCount: Int?,
    val createdAtMillis: Long?,
    val notificationKind: String? = null,
    val supportSyncHint: AlneMexSupportSyncHint? = null,
    val groupName: String? = null,
    val actorWallet: String? = null,
    val requestId: String? = null,
) {
    /**
     * Null fields are left out of the map, not written as empty strings, so fromData reads them
     * back as null.
     */
    fun toData(): Map<String, String> = buildMap {
        put("type", wireType)
        put("group_id", groupId)
        eventId?.let { put("event_id", it) }
        fromSeq?.let { put("from_seq", it.toString()) }
        latestSeq?.let { put("latest_seq", it.toString()) }
        coalescedCount?.let { put("coalesced_count", it.toString()) }
        createdAtMillis?.let { put("created_at_millis", it.toString()) }
        notificationKind?.let { put("notification_kind", it) }
        // The support sync hint is only sent for groups the support policy matches.
        supportSyncHint
            ?.takeIf { AlneMexSupportGroupPresentationPolicy.matches(groupId) }
            ?.let { put("support_sync_hint", it.wireValue) }
        // group_name comes from canonicalGroupName's result, not straight from groupName, so it
        // can be absent or different even when groupName is set.
        AlneMexSupportGroupPresentationPolicy.canonicalGroupName(groupId, groupName)
            ?.let { put("group_name", it) }
        actorWallet?.let { put("actor_wallet", it) }
        requestId?.let { put("request_id", it) }
    }

    companion object {
        const val wireType = "alnemex_group_feed_wake_v1"

        fun fromData(data: Map<String, String>): GroupsFastFeedWakePayload? {
            // The type is trimmed and lowercased before comparing, so " Alnemex_Group_Feed_Wake_V1
            // " is accepted, while a missing or blank type returns null.
            val type = data["type"]?.cleanOrNull()?.lowercase(Locale.US) ?: return null
            if (type != wireType) return null
            // The snake_case key wins over the camelCase one, and a blank value counts as missing,
            // so "group_id" = " " falls back to "groupId".
            val groupId = data["group_id"]?.cleanOrNull()
                ?: data["groupId"]?.cleanOrNull()
                ?: return null
            // The hint is dropped for groups the policy does not match, the same check toData
            // makes, so a round trip keeps or drops it the same way.
            val supportSyncHint = AlneMexSupportSyncHint.fromWire(
                data["support_sync_hint"]?.cleanOrNull()
                    ?: data["supportSyncHint"]?.cleanOrNull(),
            ).takeIf { AlneMexSupportGroupPresentationPolicy.matches(groupId) }
            val groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(
                candidateGroupId = groupId,
                candidateName = data["group_name"]?.cleanOrNull()
                    ?: data["groupName"]?.cleanOrNull(),
            )
            return GroupsFastFeedWakePayload(
                groupId = groupId,
                eventId = data["event_id"]?.cleanOrNull() ?: data["eventId"]?.cleanOrNull(),
                fromSeq = data["from_seq"]?.toLongOrNull() ?: data["fromSeq"]?.toLongOrNull(),
                latestSeq = data["latest_seq"]?.toLongOrNull() ?: data["latestSeq"]?.toLongOrNull(),
                coalescedCount = data["coalesced_count"]?.toIntOrNull() ?: data["coalescedCount"]?.toIntOrNull(),
                createdAtMillis = data["created_at_millis"]?.toLongOrNull()
                    ?: data["createdAtMillis"]?.toLongOrNull(),
                notificationKind = data["notification_kind"]?.cleanOrNull()
                    ?: data["notificationKind"]?.cleanOrNull(),
                supportSyncHint = supportSyncHint,
                groupName = groupName,
                actorWallet = data["actor_wallet"]?.cleanOrNull() ?: data["actorWallet"]?.cleanOrNull(),
                requestId = data["request_id"]?.cleanOrNull() ?: data["requestId"]?.cleanOrNull(),
            )
        }
    }
}
