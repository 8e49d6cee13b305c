/*
 * Tracks, per wallet, which indexer transaction ids have already been processed, persisting them
 * as a versioned JSON state snapshot. Reads and the read-modify-write in markProcessed run under
 * one mutex, so concurrent marks cannot overwrite each other. Ids are trimmed and lowercased both
 * when written and when loaded, and the stored list keeps insertion order so the earliest ids are
 * dropped first once the cap is passed.
 */
package com.alnemex.android.db

import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class ProcessedIndexerTxRepository(
    private val database: AlneMexDatabase,
) {
    suspend fun processedTxIds(walletAddress: String): Set<String> =
        processedTxMutex.withLock {
            loadProcessedTxIds(walletAddress)
        }

    suspend fun markProcessed(
        walletAddress: String,
        txIds: Collection<String>,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean =
        processedTxMutex.withLock {
            val normalizedTxIds = txIds
                .map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotEmpty() }
                .distinct()
            // Input that is empty after normalization returns false without touching storage.
            if (normalizedTxIds.isEmpty()) return@withLock false

            val processed = loadProcessedTxIds(walletAddress)
            val next = LinkedHashSet(processed)
            var changed = false
            for (txId in normalizedTxIds) {
                if (next.add(txId)) changed = true
            }
            // No write happens when every id was already present.
            if (!changed) return@withLock false

            // Evict the oldest ids once the cap is exceeded.
            while (next.size > maxProcessedIndexerTxIds) {
                // For example, 4095 stored ids plus 3 new ones give 4098, so the two earliest are
                // removed.
                next.remove(next.first())
            }
            val json = JSONObject()
                .put("version", 1)
                .put("txIds", JSONArray(next.toList()))
                .toString()
            SyncStateRepository(database).upsertStateSnapshot(
                key = snapshotKey(walletAddress),
                kind = processedIndexerTxSnapshotKind,
                json = json,
                updatedAtMillis = nowMillis,
            )
            true
        }

    private suspend fun loadProcessedTxIds(walletAddress: String): Set<String> {
        val json = database.stateSnapshotDao().get(snapshotKey(walletAddress))?.json ?: return emptySet()
        // Malformed JSON or a missing txIds array reads as empty, and the next mark overwrites it.
        val array = runCatching { JSONObject(json).optJSONArray("txIds") }.getOrNull() ?: return emptySet()
        return buildSet {
            for (index in 0 until array.length()) {
                val txId = array.optString(index).trim().lowercase(Locale.US)
                if (txId.isNotEmpty()) add(txId)
            }
        }
    }

    private fun snapshotKey(walletAddress: String): String =
        "chat_processed_indexer_tx_v1:${walletAddress.trim().lowercase(Locale.US)}"

    private companion object {
        const val processedIndexerTxSnapshotKind = "alnemex/chat-processed-indexer-tx-v1"
        const val maxProcessedIndexerTxIds = 4096
        /**
         * Held in the companion, so it is shared by every repository instance.
         */
        val processedTxMutex = Mutex()
    }
}
