/*
 * Keeps a preferences file of fast message ids whose rows must stay out of backups, each stored as
 * JSON under a key made from its SHA-256 hash, until 30 days after its transport expiry. register
 * and activeIds first drop expired or unreadable entries, all under one shared lock. activeIds
 * joins the stored ids with the handoff store's transient control ids, and filterRows takes such a
 * set and drops the rows of three backup tables that reference any of them.
 */
package com.alnemex.android.backup

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.fast.SharedPreferencesFastLocalFinalizationHandoffStore
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable short-retention tombstones for transient Avatar v2 data.
 *
 * This store remembers only normalized fastMessageIds (under hashed keys) until a fixed
 * retention period after their transport expiry.
 */
object AlneMexAvatarV2FastBackupExclusionStore {
    const val preferencesName = "alnemex_avatar_v2_fast_backup_exclusions_device"

    /**
     * 30 days in milliseconds, 2,592,000,000.
     */
    private const val retentionAfterTransportExpiryMillis = 30L * 24L * 60L * 60L * 1000L
    /**
     * Once this many entries are stored, new ids are refused, but an id that is already stored can
     * still be rewritten.
     */
    private const val maximumEntries = 4_096
    private val lock = Any()
    private val filterableTables = setOf("fast_messages", "fast_attachments", "message_receipts")

    private data class Entry(val fastMessageId: String, val retainedUntilMillis: Long)

    fun register(
        context: Context,
        fastMessageId: String,
        transportExpiresAtMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        // Ids that are blank, longer than 256 characters or contain control characters are
        // refused, as are expiries at or before now.
        val normalized = normalizedId(fastMessageId) ?: return false
        if (transportExpiresAtMillis <= nowMillis) return false
        val preferences = preferences(context)
        pruneLocked(preferences, nowMillis)
        val key = keyFor(normalized)
        // The count is checked after pruning, so expired entries do not use up capacity.
        if (!preferences.contains(key) && preferences.all.size >= maximumEntries) return false
        // The clamp keeps the sum from overflowing: an expiry of Long.MAX_VALUE becomes
        // Long.MAX_VALUE, and an expiry of 1,000 becomes 2,592,001,000.
        val retainUntil = transportExpiresAtMillis
            .coerceAtMost(Long.MAX_VALUE - retentionAfterTransportExpiryMillis)
            .plus(retentionAfterTransportExpiryMillis)
        val payload = JSONObject()
            .put("fast_message_id", normalized)
            .put("retained_until_millis", retainUntil)
            .toString()
        // commit writes synchronously, and its result is what register returns.
        return preferences.edit().putString(key, payload).commit()
    }

    fun remove(context: Context, fastMessageId: String): Boolean = synchronized(lock) {
        val normalized = normalizedId(fastMessageId) ?: return false
        preferences(context).edit().remove(keyFor(normalized)).commit()
    }

    fun activeIds(context: Context, nowMillis: Long = System.currentTimeMillis()): Set<String> {
        val durable = synchronized(lock) {
            val preferences = preferences(context)
            pruneLocked(preferences, nowMillis)
            preferences.all.values.mapNotNull { raw ->
                (raw as? String)?.let(::decode)
                    ?.takeIf { it.retainedUntilMillis > nowMillis }
                    ?.fastMessageId
            }.toCollection(linkedSetOf())
        }
        // Also includes the transient control ids still held by the finalization handoff store.
        return durable + SharedPreferencesFastLocalFinalizationHandoffStore(context).activeTransientControlIds()
    }

    fun filterRows(table: String, rows: JSONArray, excludedFastMessageIds: Set<String>): JSONArray {
        // When there are no ids or the table is not one of the three, the same array is returned
        // unchanged.
        if (excludedFastMessageIds.isEmpty() || table !in filterableTables) return rows
        // Ids are normalized the same way as row values, so " ABC " matches "abc".
        val excluded = excludedFastMessageIds.mapNotNull(::normalizedId).toHashSet()
        if (excluded.isEmpty()) return rows
        val filtered = JSONArray()
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (!row.referencesAnyAvatarControlId(table, excluded)) filtered.put(row)
        }
        return filtered
    }

    private fun JSONObject.referencesAnyAvatarControlId(
        table: String,
        excludedIds: Set<String>,
    ): Boolean = when (table) {
        "fast_messages", "fast_attachments" -> normalizedId(optString("fastMessageId")) in excludedIds
        "message_receipts" ->
            normalizedId(optString("targetTxId")) in excludedIds ||
                normalizedId(optString("sourceTxId")) in excludedIds
        else -> false
    }

    /**
     * Removes values that fail to decode as well as entries whose deadline has passed, in a single
     * commit.
     */
    private fun pruneLocked(preferences: SharedPreferences, nowMillis: Long) {
        val editor = preferences.edit()
        preferences.all.forEach { (key, raw) ->
            val entry = (raw as? String)?.let(::decode)
            if (entry == null || entry.retainedUntilMillis <= nowMillis) {
                editor.remove(key)
            }
        }
        editor.commit()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * Any parse error or a deadline that is not positive gives null, so pruneLocked removes that
     * value.
     */
    private fun decode(raw: String): Entry? = runCatching {
        val json = JSONObject(raw)
        val id = requireNotNull(normalizedId(json.getString("fast_message_id")))
        val retainedUntil = json.getLong("retained_until_millis")
        require(retainedUntil > 0L)
        Entry(id, retainedUntil)
    }.getOrNull()

    private fun normalizedId(value: String): String? {
        val normalized = value.trim().lowercase(Locale.US)
        return normalized.takeIf { it.isNotEmpty() && it.length <= 256 && it.none(Char::isISOControl) }
    }

    /**
     * The key is "id:" followed by 64 lowercase hex digits, so the same normalized id always maps
     * to the same key.
     */
    private fun keyFor(id: String): String = "id:${sha256(id)}"

    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
