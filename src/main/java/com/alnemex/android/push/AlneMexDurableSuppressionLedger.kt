/*
 * Keeps a per-group suppression ledger in SharedPreferences as a JSON array, with a separate
 * quarantine deadline under its own key. loadFailClosed decodes the stored text strictly and
 * checks that every deadline falls inside a window pinned ahead of now. If so, it drops expired
 * records and writes the result back. If anything is unreadable or outside the window, it resets
 * to an empty ledger and quarantines, and it throws whenever a commit fails. Callers then query
 * with suppresses, merge with upsert, and stage writes through persist on their own editor. encode
 * and one shared sort order keep the stored text canonical, so an unchanged ledger compares equal
 * and is not rewritten.
 */
package com.alnemex.android.push

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object AlneMexDurableSuppressionLedger {
    /**
     * One day of slack added to the quarantine horizon when checking stored deadlines.
     */
    const val safeClockRollbackMillis = 24L * 60 * 60 * 1000
    /**
     * Per-record character budget used to cap the raw text length before any JSON parsing.
     */
    private const val maxEncodedCharsPerRecord = 256L

    /**
     * Worked example: with now=1000 and horizon=500, the quarantine deadline is 1500 and the
     * accepted expiry window ends at 1500+86,400,000. A record whose until exceeds that sends the
     * whole ledger down the reset path.
     */
    fun loadFailClosed(
        prefs: SharedPreferences,
        storageKey: String,
        quarantineKey: String,
        nowMillis: Long,
        quarantineHorizonMillis: Long,
        maxRecords: Int,
    ): AlneMexDurableSuppressionState {
        require(quarantineHorizonMillis > 0L)
        require(maxRecords > 0)
        val pinnedQuarantineDeadline = saturatedDeadline(nowMillis, quarantineHorizonMillis)
        val pinnedExpiryDeadline = saturatedDeadline(
            nowMillis,
            saturatedHorizon(quarantineHorizonMillis, safeClockRollbackMillis),
        )
        // A failed read yields null, which takes the reset-and-quarantine path.
        val raw = runCatching { prefs.getString(storageKey, "[]") }.getOrNull()
        // A failed read leaves isSuccess false, so the quarantine counts as out of window even
        // though the default of 0 is used.
        val parsedQuarantineUntil = runCatching { prefs.getLong(quarantineKey, 0L) }
        val storedQuarantineUntil = parsedQuarantineUntil.getOrDefault(0L)
        val quarantineUntilInWindow =
            parsedQuarantineUntil.isSuccess &&
                storedQuarantineUntil >= 0 &&
                storedQuarantineUntil <= pinnedExpiryDeadline
        // With maxRecords=10 the cap is 2+10*256=2562 characters; longer text is treated as
        // unreadable.
        val strictRaw = raw?.takeIf { it.length <= maximumEncodedChars(maxRecords) }
        val parsed = strictRaw?.let { decodeStrict(it, maxRecords) }
        // The comparison with true makes a null parse count as not in window.
        val recordsInWindow = parsed?.all { it.untilMillis <= pinnedExpiryDeadline } == true
        if (parsed != null && recordsInWindow && quarantineUntilInWindow) {
            val active = active(parsed, nowMillis)
            // A stored value of 0 means no quarantine, so it never counts as active even when now
            // is 0 or negative.
            if (storedQuarantineUntil >= nowMillis && storedQuarantineUntil > 0L) {
                // Still quarantined: drop expired records but keep the stored quarantine deadline.
                val encoded = encode(active)
                // Writes only when compaction changed the text, and throws rather than return a
                // state that disagrees with storage.
                if (encoded != raw &&
                    !prefs.edit()
                        .putString(storageKey, encoded)
                        .putLong(quarantineKey, storedQuarantineUntil)
                        .commit()
                ) {
                    throw IllegalStateException(
                        "Quarantined durable suppression ledger compaction could not be persisted",
                    )
                }
                return AlneMexDurableSuppressionState(active, storedQuarantineUntil, quarantined = true)
            }
            val encoded = encode(active)
            // Also writes when a stale quarantine key is present, so that the key gets removed.
            if ((encoded != raw || storedQuarantineUntil > 0L) &&
                !prefs.edit().putString(storageKey, encoded).remove(quarantineKey).commit()
            ) {
                throw IllegalStateException("Durable suppression ledger compaction could not be persisted")
            }
            return AlneMexDurableSuppressionState(active)
        }
        // Unreadable or out-of-window ledger: reset it and quarantine.
        val quarantineUntil = if (quarantineUntilInWindow && storedQuarantineUntil >= nowMillis) {
            storedQuarantineUntil
        } else {
            pinnedQuarantineDeadline
        }
        if (!prefs.edit().putString(storageKey, "[]").putLong(quarantineKey, quarantineUntil).commit()) {
            throw IllegalStateException("Corrupt durable suppression ledger quarantine could not be persisted")
        }
        return AlneMexDurableSuppressionState(emptyList(), quarantineUntil, quarantined = true)
    }

    /**
     * Only stages changes on the caller's editor; the caller must commit. The quarantine key
     * survives only for a quarantined state with a positive deadline.
     */
    fun persist(
        editor: SharedPreferences.Editor,
        storageKey: String,
        quarantineKey: String,
        state: AlneMexDurableSuppressionState,
    ): SharedPreferences.Editor {
        editor.putString(storageKey, encode(state.records))
        if (state.quarantined && state.quarantineUntilMillis > 0L) {
            editor.putLong(quarantineKey, state.quarantineUntilMillis)
        } else {
            editor.remove(quarantineKey)
        }
        return editor
    }

    /**
     * Saturating add: with now=Long.MAX_VALUE-10 and horizon=100, the result is Long.MAX_VALUE
     * instead of overflowing.
     */
    fun saturatedDeadline(nowMillis: Long, horizonMillis: Long): Long {
        require(horizonMillis > 0L)
        return if (nowMillis > Long.MAX_VALUE - horizonMillis) Long.MAX_VALUE else nowMillis + horizonMillis
    }

    /**
     * Clamps to Long.MAX_VALUE when the sum would overflow; both inputs here are positive.
     */
    private fun saturatedHorizon(firstMillis: Long, secondMillis: Long): Long {
        return if (Long.MAX_VALUE - firstMillis < secondMillis) Long.MAX_VALUE else firstMillis + secondMillis
    }

    /**
     * Two characters for the brackets plus the per-record budget, computed in Long and clamped to
     * Int.
     */
    private fun maximumEncodedChars(maxRecords: Int): Int {
        return (2L + maxRecords.toLong() * maxEncodedCharsPerRecord)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
    }

    /**
     * Rejects the whole ledger (null) on bad JSON, too many elements, a non-object element, or a
     * record whose construction throws. Duplicate group hashes collapse to one record. For
     * example, rank 1 until 900 and rank 2 until 500 keep rank 2; two rank-2 entries keep the
     * later until.
     */
    private fun decodeStrict(raw: String?, maxRecords: Int): List<AlneMexDurableSuppressionRecord>? {
        val array = runCatching { JSONArray(raw.orEmpty()) }.getOrNull() ?: return null
        if (array.length() > maxRecords) return null
        val records = LinkedHashMap<String, AlneMexDurableSuppressionRecord>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return null
            val record = runCatching {
                AlneMexDurableSuppressionRecord(
                    scopeHash = item.optString("scope_hash").trim().lowercase(Locale.ROOT),
                    groupHash = item.optString("group_hash").trim().lowercase(Locale.ROOT),
                    rank = item.optInt("rank", 0),
                    untilMillis = item.optLong("until_millis", 0L),
                )
            }.getOrNull() ?: return null
            // Keyed by the trimmed, lowercased group hash, so case or whitespace variants count as
            // duplicates.
            val current = records[record.groupHash]
            if (current == null ||
                record.rank > current.rank ||
                (record.rank == current.rank && record.untilMillis > current.untilMillis)
            ) {
                records[record.groupHash] = record
            }
        }
        // Same order as upsert, so re-encoding an unchanged ledger yields identical text.
        return records.values.sortedWith(compareBy<AlneMexDurableSuppressionRecord> { it.untilMillis }.thenBy { it.groupHash })
    }

    /**
     * Field names must match those read by decodeStrict.
     */
    fun encode(records: List<AlneMexDurableSuppressionRecord>): String {
        return JSONArray().also { array ->
            records.forEach { record ->
                array.put(
                    JSONObject()
                        .put("scope_hash", record.scopeHash)
                        .put("group_hash", record.groupHash)
                        .put("rank", record.rank)
                        .put("until_millis", record.untilMillis),
                )
            }
        }.toString()
    }

    /**
     * Strictly greater, so a record ending exactly at nowMillis is already expired.
     */
    fun active(
        records: List<AlneMexDurableSuppressionRecord>,
        nowMillis: Long,
    ): List<AlneMexDurableSuppressionRecord> = records.filter { it.untilMillis > nowMillis }

    /**
     * Matches on group hash and a rank at or above the minimum; the scope hash is not consulted.
     */
    fun suppresses(
        records: List<AlneMexDurableSuppressionRecord>,
        groupHash: String,
        minimumRank: Int,
        nowMillis: Long,
    ): Boolean = records.any {
        it.groupHash == groupHash && it.rank >= minimumRank && it.untilMillis > nowMillis
    }

    /**
     * The higher rank wins, with the incoming record winning ties, but the later until of the two
     * is kept. For example, current rank 2 until 500 plus incoming rank 1 until 900 gives rank 2
     * until 900.
     */
    fun upsert(
        records: List<AlneMexDurableSuppressionRecord>,
        record: AlneMexDurableSuppressionRecord,
    ): List<AlneMexDurableSuppressionRecord> {
        val current = records.firstOrNull { it.groupHash == record.groupHash }
        val next = when {
            current == null -> record
            current.rank > record.rank -> current.copy(untilMillis = maxOf(current.untilMillis, record.untilMillis))
            current.rank < record.rank -> record.copy(untilMillis = maxOf(current.untilMillis, record.untilMillis))
            else -> record.copy(untilMillis = maxOf(current.untilMillis, record.untilMillis))
        }
        return (records.filterNot { it.groupHash == record.groupHash } + next)
            .sortedWith(compareBy<AlneMexDurableSuppressionRecord> { it.untilMillis }.thenBy { it.groupHash })
    }
}
