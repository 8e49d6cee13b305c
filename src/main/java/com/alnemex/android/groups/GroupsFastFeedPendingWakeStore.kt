/*
 * Keeps a persisted queue of pending fast-feed wakes as a JSON array in private SharedPreferences,
 * with at most 100 entries and at most one entry per normalized key. save replaces any entry that
 * has the same key and appends the new one at the end. removeIfNotNewer deletes an entry once its
 * wake has been handled. list decodes the stored array leniently and backs every
 * read-modify-write, and each write is committed synchronously.
 */
package com.alnemex.android.groups

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object GroupsFastFeedPendingWakeStore {

    fun save(context: Context, wake: GroupsFastFeedWakePayload) {
        val groupId = wake.groupId.trim()
        if (groupId.isEmpty()) return

        val appContext = context.applicationContext
        val normalized = wake.copy(groupId = groupId)
        val key = pendingKey(normalized)
        // Removing the same key before appending moves a re-saved wake to the tail, so takeLast
        // drops the least recently saved entries first.
        val wakes = list(appContext)
            .filterNot { pendingKey(it) == key }
            .plus(normalized)
            .takeLast(maxPendingWakes)
        appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(wakesKey, encode(wakes))
            .commit()
    }

    fun list(context: Context): List<GroupsFastFeedWakePayload> {
        val appContext = context.applicationContext
        val raw = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(wakesKey, null)
            ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // A JSON parse failure returns an empty list, so corrupt storage reads as having no
        // pending wakes instead of throwing.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not objects, or that fromData rejects, are skipped rather
                    // than failing the whole list.
                    val item = array.optJSONObject(index) ?: continue
                    val wake = GroupsFastFeedWakePayload.fromData(item.toStringMap()) ?: continue
                    if (wake.groupId.isNotBlank()) add(wake)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun hasPending(context: Context): Boolean {
        return list(context).isNotEmpty()
    }

    // Keeps the stored wake if it is newer than the one that was just handled.
    fun removeIfNotNewer(context: Context, completedWake: GroupsFastFeedWakePayload) {
        if (completedWake.groupId.trim().isEmpty()) return
        val key = pendingKey(completedWake)
        val appContext = context.applicationContext
        val current = list(appContext).firstOrNull { pendingKey(it) == key }
        // Example: if the stored latestSeq is 12 and the completed wake's is 10, the entry is kept
        // for another pass.
        if (current != null && isNewerThan(current, completedWake)) return
        remove(context, key)
    }

    private fun remove(context: Context, key: String) {
        if (key.isBlank()) return
        val appContext = context.applicationContext
        val wakes = list(appContext).filterNot { pendingKey(it) == key }
        val editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
        // Dropping the key when nothing is left keeps storage empty instead of holding an empty
        // array.
        if (wakes.isEmpty()) {
            editor.remove(wakesKey)
        } else {
            editor.putString(wakesKey, encode(wakes))
        }
        editor.commit()
    }

    private fun encode(wakes: List<GroupsFastFeedWakePayload>): String {
        val array = JSONArray()
        wakes.forEach { wake ->
            array.put(JSONObject(wake.toData()))
        }
        return array.toString()
    }

    private fun JSONObject.toStringMap(): Map<String, String> {
        val values = LinkedHashMap<String, String>()
        keys().forEach { key ->
            values[key] = optString(key)
        }
        return values
    }

    private fun isNewerThan(
        candidate: GroupsFastFeedWakePayload,
        completed: GroupsFastFeedWakePayload
    ): Boolean {
        // A null value ranks lowest. Wakes are compared by latestSeq, then createdAtMillis, then
        // fromSeq. A full tie returns false, so an identical stored wake is removed.
        val candidateSeq = candidate.latestSeq ?: Long.MIN_VALUE
        val completedSeq = completed.latestSeq ?: Long.MIN_VALUE
        if (candidateSeq != completedSeq) return candidateSeq > completedSeq
        val candidateCreated = candidate.createdAtMillis ?: Long.MIN_VALUE
        val completedCreated = completed.createdAtMillis ?: Long.MIN_VALUE
        if (candidateCreated != completedCreated) return candidateCreated > completedCreated
        return (candidate.fromSeq ?: Long.MIN_VALUE) > (completed.fromSeq ?: Long.MIN_VALUE)
    }

    // Plain group wakes are keyed by group only; typed wakes also by kind and request/event marker.
    private fun pendingKey(wake: GroupsFastFeedWakePayload): String {
        val group = wake.groupId.trim().lowercase(Locale.US)
        val kind = wake.notificationKind?.trim()?.lowercase(Locale.US)
            ?: wake.supportSyncHint?.wireValue
            ?: ""
        // Example: group " AbC " with no kind gives "abc". With kind "Invite" and requestId "R1"
        // it gives "abc|invite|r1".
        if (kind.isEmpty()) return group
        val marker = wake.requestId?.trim()?.lowercase(Locale.US)
            ?: wake.eventId?.trim()?.lowercase(Locale.US)
            ?: wake.createdAtMillis?.toString()
            ?: "unknown"
        return "$group|$kind|$marker"
    }

    private const val prefsName = "alnemex_groups_fast_feed_pending_wakes"
    private const val wakesKey = "wakes"
    private const val maxPendingWakes = 100
}
