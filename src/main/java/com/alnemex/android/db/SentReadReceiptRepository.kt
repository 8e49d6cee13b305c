/*
 * Tracks which receipts have already been sent, as a set of keys built from transaction id, state
 * and transport. The keys live as a JSON list in one snapshot row of SyncStateRepository. Every
 * public method takes the companion mutex, normalizes its input, loads the whole key set, then
 * checks or edits it and writes it back. This keeps the read-modify-write steps of separate calls
 * from interleaving. Input that is invalid makes queries return false and updates do nothing.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.AlneMexReceiptState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class SentReadReceiptRepository(
    private val syncStateRepository: SyncStateRepository,
) {
    suspend fun hasSent(
        targetTxId: String,
        state: String,
        transport: SentReadReceiptTransport = SentReadReceiptTransport.Terminal,
    ): Boolean = sentReceiptStateMutex.withLock {
        val normalizedTxId = targetTxId.trim().lowercase(Locale.ROOT)
        val normalizedState = AlneMexReceiptState.canonical(state)
        // canonical may return null for a state it doesn't accept. In that case, or with a blank
        // id, the stored keys are not read at all.
        if (normalizedState == null || normalizedTxId.isEmpty() || normalizedState.isEmpty()) {
            false
        } else {
            hasSentKey(loadSentKeys(), normalizedTxId, normalizedState, transport)
        }
    }

    suspend fun markSent(
        targetTxId: String,
        state: String,
        transport: SentReadReceiptTransport = SentReadReceiptTransport.Terminal,
    ) {
        sentReceiptStateMutex.withLock {
            val normalizedTxId = targetTxId.trim().lowercase(Locale.ROOT)
            val normalizedState = AlneMexReceiptState.canonical(state)
            if (normalizedState == null || normalizedTxId.isEmpty() || normalizedState.isEmpty()) return@withLock
            // Set union means marking a key that is already present leaves the set unchanged,
            // though the snapshot is still rewritten.
            val sentKeys = loadSentKeys() + receiptKey(normalizedTxId, normalizedState, transport)
            persistSentKeys(sentKeys)
        }
    }

    /**
     * The check and the insert happen under one hold of the lock, so true means this call added
     * the key. False means the input was invalid or the receipt was already covered, including a
     * "received" request covered by an earlier "read".
     */
    suspend fun markSentIfAbsent(
        targetTxId: String,
        state: String,
        transport: SentReadReceiptTransport = SentReadReceiptTransport.Terminal,
    ): Boolean = sentReceiptStateMutex.withLock {
        val normalizedTxId = targetTxId.trim().lowercase(Locale.ROOT)
        val normalizedState = AlneMexReceiptState.canonical(state)
        if (normalizedState == null || normalizedTxId.isEmpty() || normalizedState.isEmpty()) {
            false
        } else {
            val sentKeys = loadSentKeys()
            if (hasSentKey(sentKeys, normalizedTxId, normalizedState, transport)) {
                false
            } else {
                persistSentKeys(sentKeys + receiptKey(normalizedTxId, normalizedState, transport))
                true
            }
        }
    }

    suspend fun unmarkSent(
        targetTxId: String,
        state: String,
        transport: SentReadReceiptTransport = SentReadReceiptTransport.Terminal,
    ) {
        sentReceiptStateMutex.withLock {
            val normalizedTxId = targetTxId.trim().lowercase(Locale.ROOT)
            val normalizedState = AlneMexReceiptState.canonical(state)
            if (normalizedState == null || normalizedTxId.isEmpty() || normalizedState.isEmpty()) return@withLock
            val sentKeys = loadSentKeys() - receiptKey(normalizedTxId, normalizedState, transport)
            persistSentKeys(sentKeys)
        }
    }

    private suspend fun loadSentKeys(): Set<String> {
        val raw = syncStateRepository.getStateSnapshot(snapshotKey)?.json ?: return emptySet()
        // Missing or malformed JSON gives an empty set, so the history is treated as empty instead
        // of raising an error.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptySet()
        val keys = json.optJSONArray("keys") ?: return emptySet()
        return buildSet {
            for (index in 0 until keys.length()) {
                keys.optString(index).trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }?.let(::add)
            }
        }
    }

    /**
     * For example, " AB12 " with "read" and a transport whose storageSuffix is null gives
     * "ab12:read". A non-null suffix adds a third ":"-separated segment.
     */
    private fun receiptKey(
        targetTxId: String,
        state: String,
        transport: SentReadReceiptTransport,
    ): String =
        buildString {
            append(targetTxId.trim().lowercase(Locale.ROOT))
            append(":")
            append(state.trim().lowercase(Locale.ROOT))
            transport.storageSuffix?.let { suffix ->
                append(":")
                append(suffix)
            }
        }

    // A sent "read" receipt also counts as covering the "received" state.
    private fun hasSentKey(
        sentKeys: Set<String>,
        targetTxId: String,
        state: String,
        transport: SentReadReceiptTransport,
    ): Boolean {
        // Keys built with Terminal are checked for every transport, so a receipt recorded under
        // Terminal covers all transports. Transport-specific keys are checked only when transport
        // isn't Terminal.
        val legacyKey = receiptKey(targetTxId, state, SentReadReceiptTransport.Terminal)
        val legacyReadKey = receiptKey(targetTxId, "read", SentReadReceiptTransport.Terminal)
        if (legacyKey in sentKeys || (state == "received" && legacyReadKey in sentKeys)) return true
        if (transport == SentReadReceiptTransport.Terminal) return false
        val transportKey = receiptKey(targetTxId, state, transport)
        val transportReadKey = receiptKey(targetTxId, "read", transport)
        return transportKey in sentKeys || (state == "received" && transportReadKey in sentKeys)
    }

    private suspend fun persistSentKeys(sentKeys: Set<String>) {
        // Sets from buildSet and + keep insertion order, so takeLast keeps the 2,000 most recently
        // added keys. Once a key is pruned, that receipt reads as not sent.
        val values = sentKeys.toList().takeLast(maxStoredReceiptKeys)
        val payload = JSONObject()
            .put("keys", JSONArray(values))
            .toString()
        syncStateRepository.upsertStateSnapshot(
            key = snapshotKey,
            kind = "alnemex/read-receipts",
            json = payload,
        )
    }

    private companion object {
        const val snapshotKey = "sent_read_receipts_v1"
        const val maxStoredReceiptKeys = 2_000
        /**
         * Shared by all instances and not reentrant. The private helpers take no lock, so they
         * must only run inside a withLock block.
         */
        val sentReceiptStateMutex = Mutex()
    }
}
