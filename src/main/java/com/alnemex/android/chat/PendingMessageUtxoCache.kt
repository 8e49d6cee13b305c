/*
 * Tracks Messenger outputs that the node may not report yet, plus inputs that a prepared
 * transaction is about to spend, so that one send does not pick an outpoint already pinned by
 * another. Outputs enter through addFromTransaction or addFetchedUtxos and live in entries for two
 * minutes. prepareWithReservedInputs picks unpinned candidates, lets the caller build a
 * transaction, and pins the inputs that transaction actually spends in inputReservations. Every
 * query first loads stored entries once and prunes expired entries and pins, and most mutations
 * end in persist, which rewrites the full entry list to shared preferences while pins stay in
 * memory only.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.core.NativeKaspaUtxo
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps short-lived Messenger outputs usable for a short time window.
 *
 * - optimistic chain/message outputs are cached by outpoint and script
 * - prepared transactions pin their spent inputs for a short window
 * - releasing a reservation frees the pin, discarding it also drops the cached outputs
 *
 * Cached entries are persisted to shared preferences once persistence is configured.
 */
object PendingMessageUtxoCache {
    /**
     * Lifetime of both a cached output and an input pin: an entry added at nowMillis 1_000 expires
     * once nowMillis reaches 121_000, because prune removes anything whose expiry is at or before
     * now.
     */
    private const val ttlMillis = 120_000L
    private const val preferencesName = "alnemex_pending_message_utxo_cache_v1"
    private const val entriesKey = "entries"
    private const val reservationsKey = "reservations"
    /**
     * Cached outputs keyed by outpointKey; a later add for the same outpoint replaces the entry
     * and so refreshes its expiry.
     */
    private val entries = ConcurrentHashMap<String, Entry>()
    /**
     * Pinned input outpoint keys mapped to their expiry in epoch millis; only
     * prepareWithReservedInputs adds to this map.
     */
    private val inputReservations = ConcurrentHashMap<String, Long>()

    /**
     * Null until configurePersistence runs; while null, persist and loading return at once, so the
     * cache lives purely in memory.
     */
    @Volatile
    private var preferences: SharedPreferences? = null

    /**
     * Flipped to true on the first load attempt even when no preferences are set yet; every later
     * call returns immediately.
     */
    @Volatile
    private var persistedStateLoaded = false

    @Synchronized
    fun configurePersistence(context: Context) {
        // The application context is used so the stored preferences object does not hold on to a
        // shorter-lived context.
        preferences = context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        loadPersistedIfNeeded(System.currentTimeMillis())
    }

    fun list(
        scriptPublicKeyHex: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<NativeKaspaUtxo> {
        // Returns every unexpired cached output for the script, pinned ones included; the script
        // is trimmed and lowercased to match how entries store it.
        loadPersistedIfNeeded(nowMillis)
        prune(nowMillis)
        val script = scriptPublicKeyHex.trim().lowercase()
        if (script.isEmpty()) return emptyList()
        return entries.values
            .filter { it.scriptPublicKeyHex == script }
            .map { it.utxo }
    }

    /**
     * Filters the caller's candidates by the pin set alone; the script only turns a blank value
     * into an empty result, and the candidates' own scripts are not compared.
     */
    fun selectAvailable(
        scriptPublicKeyHex: String,
        candidates: List<NativeKaspaUtxo>,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<NativeKaspaUtxo> {
        loadPersistedIfNeeded(nowMillis)
        prune(nowMillis)
        val script = scriptPublicKeyHex.trim().lowercase()
        if (script.isEmpty()) return emptyList()
        return candidates.filterNot { inputReservations.containsKey(outpointKey(it)) }
    }

    /**
     * Synchronized so the snapshot cannot interleave with prepareWithReservedInputs; toSet copies
     * the keys so later prunes or pins do not change the returned set.
     */
    @Synchronized
    internal fun reservedOutpointKeys(nowMillis: Long = System.currentTimeMillis()): Set<String> {
        loadPersistedIfNeeded(nowMillis)
        prune(nowMillis)
        return inputReservations.keys.toSet()
    }

    /**
     * Yields the same txid:index form as outpointKey, but returns null unless the trimmed,
     * lowercased id is exactly 64 hex characters, so a 63-character or non-hex id gives null.
     */
    internal fun normalizedOutpointKeyOrNull(transactionIdHex: String, index: UInt): String? {
        val txId = transactionIdHex.trim().lowercase(Locale.US)
        if (txId.length != 64 || txId.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return "$txId:$index"
    }

    /**
     * Counts cached outputs of this script that are not pinned; unlike availableCount it applies
     * no caller selection.
     */
    fun freeCount(
        scriptPublicKeyHex: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Int {
        loadPersistedIfNeeded(nowMillis)
        prune(nowMillis)
        val script = scriptPublicKeyHex.trim().lowercase()
        if (script.isEmpty()) return 0
        return entries.values.count {
            it.scriptPublicKeyHex == script && !inputReservations.containsKey(outpointKey(it.utxo))
        }
    }

    /**
     * Passes the unpinned cached outputs for the script to the caller's selector and counts only
     * returned outputs that were among those candidates; with candidates A and B and a selector
     * returning B and an unrelated C, the result is 1.
     */
    fun availableCount(
        scriptPublicKeyHex: String,
        nowMillis: Long = System.currentTimeMillis(),
        selectAvailableUtxos: (List<NativeKaspaUtxo>) -> List<NativeKaspaUtxo>,
    ): Int {
        loadPersistedIfNeeded(nowMillis)
        prune(nowMillis)
        val script = scriptPublicKeyHex.trim().lowercase()
        if (script.isEmpty()) return 0
        val candidates = entries.values
            .filter { it.scriptPublicKeyHex == script }
            .map { it.utxo }
            .filterNot { inputReservations.containsKey(outpointKey(it)) }
        val candidateKeys = candidates.mapTo(mutableSetOf(), ::outpointKey)
        val selected = selectAvailableUtxos(candidates)
        return selected.count { candidateKeys.contains(outpointKey(it)) }
    }

    /**
     * Same candidate path as availableCount but sums amountSompi of the accepted outputs; accepted
     * amounts 1_000 and 2_500 give 3_500, and an empty selection gives 0.
     */
    fun availableSompi(
        scriptPublicKeyHex: String,
        nowMillis: Long = System.currentTimeMillis(),
        selectAvailableUtxos: (List<NativeKaspaUtxo>) -> List<NativeKaspaUtxo>,
    ): ULong {
        loadPersistedIfNeeded(nowMillis)
        prune(nowMillis)
        val script = scriptPublicKeyHex.trim().lowercase()
        if (script.isEmpty()) return 0UL
        val candidates = entries.values
            .filter { it.scriptPublicKeyHex == script }
            .map { it.utxo }
            .filterNot { inputReservations.containsKey(outpointKey(it)) }
        val candidateKeys = candidates.mapTo(mutableSetOf(), ::outpointKey)
        return selectAvailableUtxos(candidates)
            .filter { candidateKeys.contains(outpointKey(it)) }
            .fold(0UL) { total, utxo -> total + utxo.amountSompi }
    }

    /**
     * Caches outputs of a just-built transaction that pay to the given script, using each output's
     * position in the outputs array as its index; returns the number cached, and 0 when the id is
     * not 64 characters, the script is blank or the JSON has no outputs array.
     */
    fun addFromTransaction(
        txId: String,
        transactionModelJson: String,
        scriptPublicKeyHex: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Int {
        loadPersistedIfNeeded(nowMillis)
        val normalizedTxId = txId.trim().lowercase()
        val script = scriptPublicKeyHex.trim().lowercase()
        if (normalizedTxId.length != 64 || script.isEmpty()) return 0
        val outputs = runCatching { JSONObject(transactionModelJson).getJSONArray("outputs") }.getOrNull()
            ?: return 0
        // All outputs added by one call share a single expiry.
        val expiresAt = nowMillis + ttlMillis
        var added = 0
        for (index in 0 until outputs.length()) {
            val output = outputs.optJSONObject(index) ?: continue
            // Outputs without a readable script or a non-negative amount are skipped, but the loop
            // index still advances, so later outputs keep their true position.
            val outputScript = output.optScriptPublicKeyHex()?.lowercase() ?: continue
            if (outputScript != script) continue
            val amount = output.optAmountSompi() ?: continue
            val utxo = NativeKaspaUtxo(
                transactionIdHex = normalizedTxId,
                index = index.toUInt(),
                amountSompi = amount,
                blockDaaScore = 0UL,
                isCoinbase = false,
                scriptPublicKeyHex = outputScript,
            )
            entries[outpointKey(utxo)] = Entry(
                utxo = utxo,
                scriptPublicKeyHex = script,
                expiresAtMillis = expiresAt,
            )
            added += 1
        }
        if (added > 0) persist()
        return added
    }

    /**
     * Caches fetched outputs, dropping coinbase ones and those whose trimmed, lowercased script
     * differs; the utxo is stored as given, so only the entry's script and the map key are
     * normalized.
     */
    fun addFetchedUtxos(
        scriptPublicKeyHex: String,
        utxos: List<NativeKaspaUtxo>,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        loadPersistedIfNeeded(nowMillis)
        val script = scriptPublicKeyHex.trim().lowercase()
        if (script.isEmpty() || utxos.isEmpty()) return
        val expiresAt = nowMillis + ttlMillis
        var added = false
        utxos
            .asSequence()
            .filter { !it.isCoinbase }
            .filter { it.scriptPublicKeyHex.trim().lowercase() == script }
            .forEach { utxo ->
                entries[outpointKey(utxo)] = Entry(
                    utxo = utxo,
                    scriptPublicKeyHex = script,
                    expiresAtMillis = expiresAt,
                )
                added = true
            }
        if (added) persist()
    }

    /**
     * Holds the object lock across selection, the prepare callback and pinning, so two concurrent
     * preparations cannot both take the same free outpoint; the callback therefore runs under the
     * lock.
     */
    @Synchronized
    fun <T> prepareWithReservedInputs(
        scriptPublicKeyHex: String,
        candidateUtxos: List<NativeKaspaUtxo>,
        nowMillis: Long = System.currentTimeMillis(),
        selectAvailableUtxos: (List<NativeKaspaUtxo>) -> List<NativeKaspaUtxo> = { it },
        prepare: (List<NativeKaspaUtxo>) -> Pair<T, String>,
    ): ReservedPreparation<T> {
        loadPersistedIfNeeded(nowMillis)
        prune(nowMillis)
        val script = scriptPublicKeyHex.trim().lowercase()
        val available = candidateUtxos
            .filter { it.scriptPublicKeyHex.trim().lowercase() == script }
            .filterNot { inputReservations.containsKey(outpointKey(it)) }
        // The selector may reorder or add outputs; only chosen outputs that were in the filtered
        // available list survive, and if none survive an IllegalArgumentException with a
        // user-facing message is thrown.
        val selected = selectAvailableUtxos(available)
        val actualCandidates = selected.filter { chosen ->
            available.any { outpointKey(it) == outpointKey(chosen) }
        }
        if (actualCandidates.isEmpty()) {
            throw IllegalArgumentException(
                "Keine freie Messenger-Liquiditaet gefunden. Bitte kurz warten und erneut senden.",
            )
        }
        // If prepare throws, the exception propagates before any pin is written; otherwise its
        // transaction model JSON tells which candidates were really spent.
        val (value, transactionModelJson) = prepare(actualCandidates)
        // Only parsed inputs that are among the candidates get pinned; with candidates X, Y, Z and
        // a transaction spending X and Z, exactly X and Z are reserved until nowMillis plus the
        // TTL.
        val usedKeys = inputOutpointKeys(transactionModelJson)
            .filter { key -> actualCandidates.any { outpointKey(it) == key } }
            .toCollection(mutableSetOf())
        val expiresAt = nowMillis + ttlMillis
        usedKeys.forEach { inputReservations[it] = expiresAt }
        persist()
        return ReservedPreparation(
            value = value,
            reservation = InputReservation(usedKeys),
            selectedInputCount = usedKeys.size.takeIf { it > 0 } ?: actualCandidates.size,
        )
    }

    /**
     * Unpins the reservation's outpoints but keeps their cached outputs, so they become selectable
     * again; a null or empty reservation does nothing.
     */
    fun release(reservation: InputReservation?) {
        val keys = reservation?.keys.orEmpty()
        if (keys.isEmpty()) return
        keys.forEach { inputReservations.remove(it) }
        persist()
    }

    /**
     * Unpins and also drops the cached outputs under the same keys, so those outpoints can no
     * longer be offered from the cache.
     */
    fun discard(reservation: InputReservation?) {
        val keys = reservation?.keys.orEmpty()
        if (keys.isEmpty()) return
        keys.forEach { key ->
            inputReservations.remove(key)
            entries.remove(key)
        }
        persist()
    }

    /**
     * Empties both maps and overwrites the stored entries with an empty array.
     */
    fun clear() {
        entries.clear()
        inputReservations.clear()
        persist()
    }

    /**
     * Both removeIf calls run because the reservation sweep is evaluated before the or; persist
     * runs only when either map actually lost an item.
     */
    private fun prune(nowMillis: Long) {
        var removed = entries.entries.removeIf { (_, entry) -> entry.expiresAtMillis <= nowMillis }
        removed = inputReservations.entries.removeIf { (_, expiresAtMillis) ->
            expiresAtMillis <= nowMillis
        } || removed
        if (removed) persist()
    }

    /**
     * Reads stored entries, skipping any already expired at nowMillis or with an id not 64
     * characters long, a blank script, a negative index or an unparsable amount; a missing DAA
     * score becomes 0.
     */
    @Synchronized
    private fun loadPersistedIfNeeded(nowMillis: Long) {
        if (persistedStateLoaded) return
        persistedStateLoaded = true
        val prefs = preferences ?: return
        // A JSON or type error ends loading quietly, keeping the entries read before it.
        runCatching {
            val persistedEntries = JSONArray(prefs.getString(entriesKey, "[]") ?: "[]")
            for (index in 0 until persistedEntries.length()) {
                val item = persistedEntries.optJSONObject(index) ?: continue
                val expiresAtMillis = item.optLong("expiresAtMillis", 0L)
                if (expiresAtMillis <= nowMillis) continue
                val transactionIdHex = item.optString("transactionIdHex").trim().lowercase()
                val scriptPublicKeyHex = item.optString("scriptPublicKeyHex").trim().lowercase()
                // The index is stored as a long and narrowed through Int to UInt when rebuilt.
                val outputIndex = item.optLong("index", -1L)
                val amount = item.optString("amountSompi").trim().toULongOrNull()
                val blockDaaScore = item.optString("blockDaaScore").trim().toULongOrNull() ?: 0UL
                if (
                    transactionIdHex.length != 64 ||
                    scriptPublicKeyHex.isEmpty() ||
                    outputIndex < 0L ||
                    amount == null
                ) {
                    continue
                }
                val utxo = NativeKaspaUtxo(
                    transactionIdHex = transactionIdHex,
                    index = outputIndex.toInt().toUInt(),
                    amountSompi = amount,
                    blockDaaScore = blockDaaScore,
                    isCoinbase = item.optBoolean("isCoinbase", false),
                    scriptPublicKeyHex = scriptPublicKeyHex,
                )
                entries[outpointKey(utxo)] = Entry(
                    utxo = utxo,
                    scriptPublicKeyHex = scriptPublicKeyHex,
                    expiresAtMillis = expiresAtMillis,
                )
            }
            // Stored reservations are overwritten with an empty array, so pins are never restored
            // from storage.
            prefs.edit().putString(reservationsKey, "[]").apply()
        }
    }

    /**
     * Writes the full entry list sorted by transaction id then index, so equal content serializes
     * identically; amounts and DAA scores go out as strings because ULong values can exceed the
     * signed Long range, and apply commits asynchronously.
     */
    @Synchronized
    private fun persist() {
        val prefs = preferences ?: return
        val persistedEntries = JSONArray()
        entries.values
            .sortedWith(compareBy({ it.utxo.transactionIdHex }, { it.utxo.index.toLong() }))
            .forEach { entry ->
                persistedEntries.put(
                    JSONObject()
                        .put("transactionIdHex", entry.utxo.transactionIdHex.lowercase())
                        .put("index", entry.utxo.index.toLong())
                        .put("amountSompi", entry.utxo.amountSompi.toString())
                        .put("blockDaaScore", entry.utxo.blockDaaScore.toString())
                        .put("isCoinbase", entry.utxo.isCoinbase)
                        .put("scriptPublicKeyHex", entry.scriptPublicKeyHex)
                        .put("expiresAtMillis", entry.expiresAtMillis),
                )
            }
        prefs.edit()
            .putString(entriesKey, persistedEntries.toString())
            .putString(reservationsKey, "[]")
            .apply()
    }

    /**
     * Reads inputs[i].previousOutpoint.transactionId and index into the same txid:index form as
     * outpointKey, e.g. index 2 gives id:2; malformed JSON or a missing inputs array yields an
     * empty set, and inputs with a non-64-character id or a negative index are skipped.
     */
    private fun inputOutpointKeys(transactionModelJson: String): Set<String> {
        val root = runCatching { JSONObject(transactionModelJson) }.getOrNull() ?: return emptySet()
        val inputs = runCatching { root.getJSONArray("inputs") }.getOrNull() ?: return emptySet()
        val keys = linkedSetOf<String>()
        for (index in 0 until inputs.length()) {
            val outpoint = inputs.optJSONObject(index)?.optJSONObject("previousOutpoint") ?: continue
            val txId = outpoint.optString("transactionId").trim().lowercase()
            val outputIndex = outpoint.optLong("index", -1L)
            if (txId.length == 64 && outputIndex >= 0L) keys += "$txId:$outputIndex"
        }
        return keys
    }

    /**
     * Takes amount, else value, ignoring JSON nulls; numbers are truncated to a long and rejected
     * when negative, so 2.9 becomes 2 and -1 becomes null, while strings must parse as an unsigned
     * long.
     */
    private fun JSONObject.optAmountSompi(): ULong? {
        val raw = when {
            has("amount") && !isNull("amount") -> get("amount")
            has("value") && !isNull("value") -> get("value")
            else -> null
        } ?: return null
        return when (raw) {
            is Number -> raw.toLong().takeIf { it >= 0 }?.toULong()
            is String -> raw.trim().toULongOrNull()
            else -> raw.toString().trim().toULongOrNull()
        }
    }

    /**
     * Accepts either a nested object whose scriptPublicKey field holds the hex or a plain
     * scriptPublicKey string, checked in that order; a blank value gives null.
     */
    private fun JSONObject.optScriptPublicKeyHex(): String? {
        val inner = optJSONObject("scriptPublicKey")
        if (inner != null) {
            val nested = inner.optString("scriptPublicKey").trim()
            if (nested.isNotEmpty()) return nested
        }
        return optString("scriptPublicKey").trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Canonical key for both maps; lowercasing with Locale.US keeps hex ids stable under any
     * default locale.
     */
    private fun outpointKey(utxo: NativeKaspaUtxo): String =
        "${utxo.transactionIdHex.trim().lowercase(Locale.US)}:${utxo.index}"

    /**
     * Keeps the normalized script beside the utxo so lookups compare against a trimmed lowercase
     * value even when the utxo's own script is not.
     */
    private data class Entry(
        val utxo: NativeKaspaUtxo,
        val scriptPublicKeyHex: String,
        val expiresAtMillis: Long,
    )

    /**
     * Opaque handle: the constructor and keys are internal, so callers outside the module can only
     * pass it back to release or discard.
     */
    class InputReservation internal constructor(
        internal val keys: Set<String>,
    )

    /**
     * selectedInputCount is the number of pinned inputs, or the candidate count when no input
     * could be parsed, e.g. 3 for X, Y, Z with nothing pinned.
     */
    data class ReservedPreparation<T>(
        val value: T,
        val reservation: InputReservation,
        val selectedInputCount: Int,
    )
}
