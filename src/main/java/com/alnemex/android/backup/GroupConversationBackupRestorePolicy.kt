/*
 * Merges a locally stored group conversation JSON row with an incoming one during backup restore.
 * The row with the larger updatedAtMillis supplies the base fields. groupId, creation time,
 * creator and the avatar fields are each decided by their own rule, so the result can mix values
 * from both rows.
 */
package com.alnemex.android.backup

import java.util.Locale
import org.json.JSONObject

object GroupConversationBackupRestorePolicy {
    private val avatarFields = listOf(
        "avatarEmoji",
        "avatarImageBase64",
        "avatarUpdatedAtMillis",
        "avatarEventId",
    )

    fun merge(local: JSONObject, incoming: JSONObject): JSONObject {
        // A tie, including both timestamps missing, picks local.
        val latest = if (incoming.optLong("updatedAtMillis") > local.optLong("updatedAtMillis")) {
            incoming
        } else {
            local
        }
        // Copying through toString keeps the chosen input unchanged by the puts below.
        val merged = JSONObject(latest.toString())
            .put("groupId", local.optString("groupId"))
            .put(
                "createdAtMillis",
                minimumPositiveTime(
                    local.optLong("createdAtMillis"),
                    incoming.optLong("createdAtMillis"),
                ),
            )
        val createdBy = optNullableString(local, "createdBy") ?: optNullableString(incoming, "createdBy")
        // createdBy is filled only when the base row lacks a non-blank value, taking local's
        // before incoming's.
        if (optNullableString(merged, "createdBy").isNullOrBlank()) {
            merged.put("createdBy", createdBy ?: JSONObject.NULL)
        }

        // The avatar comes from whichever row has the newer avatar timestamp, ties broken by event id.
        val localAvatar = avatarTuple(local)
        val incomingAvatar = avatarTuple(incoming)
        val avatarOwner = if (
            incomingAvatar.first > localAvatar.first ||
            incomingAvatar.first == localAvatar.first && incomingAvatar.second > localAvatar.second
        ) {
            incoming
        } else {
            local
        }
        // All four avatar fields come from the same row. Absent ones are written as JSON null
        // instead of being left out.
        avatarFields.forEach { field ->
            merged.put(field, avatarOwner.opt(field) ?: JSONObject.NULL)
        }
        return merged
    }

    private fun avatarTuple(row: JSONObject): Pair<Long, String> {
        // A missing avatar timestamp sorts before any real one. Event ids compare after trimming
        // and lowercasing.
        return (optNullableLong(row, "avatarUpdatedAtMillis") ?: Long.MIN_VALUE) to
            (optNullableString(row, "avatarEventId").orEmpty().trim().lowercase(Locale.US))
    }

    private fun optNullableString(obj: JSONObject, field: String): String? {
        if (!obj.has(field) || obj.isNull(field)) return null
        return obj.optString(field)
    }

    private fun optNullableLong(obj: JSONObject, field: String): Long? {
        if (!obj.has(field) || obj.isNull(field)) return null
        return obj.optLong(field)
    }

    private fun minimumPositiveTime(first: Long, second: Long): Long {
        // For example, (0, 1700) gives 1700; when neither value is positive, (0, -5) gives 0.
        return listOf(first, second)
            .filter { it > 0L }
            .minOrNull() ?: maxOf(first, second)
    }
}
