/*
 * Keeps a short-lived, process-wide table of chat media uploads so a conversation view can match a
 * final message row to the upload that produced it. register normalizes a handoff and stores it
 * under a key built from scope, conversation and final row key, then bumps revision so collectors
 * know to re-read. snapshot returns the live entries for one scope and conversation, keyed by
 * final row key. Both methods hold the object's lock and drop expired entries first. register also
 * evicts the oldest entries to stay within the count cap and the preview byte cap.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChatMediaUploadHandoffRegistry {
    /**
     * Keyed by registryKey, so a second register for the same scope, conversation and final row
     * key replaces the earlier entry.
     */
    private val handoffs = ConcurrentHashMap<String, ChatMediaUploadHandoff>()
    /**
     * Goes up by one on each register that stores an entry; expiry and eviction never change it.
     */
    private val mutableRevision = MutableStateFlow(0L)
    private const val maximumPreviewBytesPerHandoff = 512 * 1024
    private const val maximumRetainedPreviewBytes = 8 * 1024 * 1024
    private const val maximumRetainedHandoffs = 32

    val revision: StateFlow<Long> = mutableRevision.asStateFlow()

    @Synchronized
    fun register(
        walletScopeId: String,
        conversationId: String,
        finalRowKey: String,
        uploadDisplayKey: String,
        visualWidthPx: Int? = null,
        visualHeightPx: Int? = null,
        previewBytes: ByteArray? = null,
        previewCacheKey: String? = null,
        batchId: String? = null,
        batchIndex: Int = 0,
        batchSize: Int = 1,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        // Scope is trimmed and lowercased, so "Abc " and "abc" share entries, while the
        // conversation and row keys are only trimmed.
        val scope = walletScopeId.trim().lowercase(Locale.US)
        val conversation = conversationId.trim()
        val finalKey = finalRowKey.trim()
        val displayKey = uploadDisplayKey.trim()
        // Without an explicit batch id, the display key minus a leading "upload_" is used, so
        // "upload_7f" gives "7f".
        val normalizedBatchId = batchId?.trim()?.takeIf(String::isNotEmpty)
            ?: displayKey.removePrefix("upload_")
        val normalizedBatchSize = batchSize.coerceAtLeast(1)
        // The index is clamped into the batch: a size of 0 becomes 1, and index 5 with size 3
        // becomes 2.
        val normalizedBatchIndex = batchIndex.coerceIn(0, normalizedBatchSize - 1)
        // A blank identifier makes the call return with no pruning, no stored entry and no
        // revision change.
        if (scope.isBlank() || conversation.isBlank() || finalKey.isBlank() || displayKey.isBlank()) {
            return
        }
        prune(nowMillis)
        val dimensions = chatVisualMediaDimensions(visualWidthPx, visualHeightPx)
        // Previews that are empty or larger than 512 KiB are dropped; kept previews are copied, so
        // later changes to the caller's array don't reach the registry.
        val copiedPreview = previewBytes
            ?.takeIf { it.isNotEmpty() && it.size <= maximumPreviewBytesPerHandoff }
            ?.copyOf()
        // A cache key is only kept when its preview bytes are kept too.
        val confirmedPreviewCacheKey = previewCacheKey
            ?.trim()
            ?.takeIf { it.isNotEmpty() && copiedPreview != null }
        handoffs[registryKey(scope, conversation, finalKey)] = ChatMediaUploadHandoff(
            walletScopeId = scope,
            conversationId = conversation,
            finalRowKey = finalKey,
            uploadDisplayKey = displayKey,
            visualWidthPx = dimensions?.widthPx,
            visualHeightPx = dimensions?.heightPx,
            previewBytes = copiedPreview,
            previewCacheKey = confirmedPreviewCacheKey,
            registeredAtMillis = nowMillis,
            // Batches live longer than single uploads.
            expiresAtMillis = nowMillis + if (normalizedBatchSize > 1) 10 * 60 * 1_000L else 30_000L,
            batchId = normalizedBatchId,
            batchIndex = normalizedBatchIndex,
            batchSize = normalizedBatchSize,
        )
        // Runs after insertion, so the new entry also counts toward the 32-entry and 8 MiB caps.
        pruneToBounds()
        mutableRevision.value = mutableRevision.value + 1L
    }

    @Synchronized
    fun snapshot(
        walletScopeId: String,
        conversationId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Map<String, ChatMediaUploadHandoffSnapshot> {
        val scope = walletScopeId.trim().lowercase(Locale.US)
        val conversation = conversationId.trim()
        if (scope.isBlank() || conversation.isBlank()) {
            return emptyMap()
        }
        prune(nowMillis)
        return handoffs.values
            .asSequence()
            .filter {
                // Only entries whose stored scope and conversation equal the normalized arguments
                // are returned.
                it.walletScopeId == scope &&
                    it.conversationId == conversation &&
                    it.expiresAtMillis > nowMillis
            }
            .associate { handoff ->
                handoff.finalRowKey to ChatMediaUploadHandoffSnapshot(
                    uploadDisplayKey = handoff.uploadDisplayKey,
                    visualWidthPx = handoff.visualWidthPx,
                    visualHeightPx = handoff.visualHeightPx,
                    previewBytes = handoff.previewBytes,
                    previewCacheKey = handoff.previewCacheKey,
                    expiresAtMillis = handoff.expiresAtMillis,
                    batchId = handoff.batchId,
                    batchIndex = handoff.batchIndex,
                    batchSize = handoff.batchSize,
                )
            }
    }

    private fun prune(nowMillis: Long) {
        // An entry whose expiry equals now counts as expired; the matching keys are gathered into
        // a new map before any removal.
        handoffs.filterValues { it.expiresAtMillis <= nowMillis }.keys.forEach(handoffs::remove)
    }

    private fun retainedPreviewBytes(): Int = handoffs.values.sumOf { it.previewBytes?.size ?: 0 }

    // Evicts the oldest entries until both the count and the preview byte budget fit.
    private fun pruneToBounds() {
        // Removes one entry per pass, because a single eviction may not bring the count down to 32
        // or the preview total down to 8 MiB.
        while (
            handoffs.size > maximumRetainedHandoffs ||
            retainedPreviewBytes() > maximumRetainedPreviewBytes
        ) {
            // Oldest means earliest registration time, and the registry key breaks ties so the
            // pick is deterministic; an empty map ends the loop.
            val oldest = handoffs.entries
                .minWithOrNull(compareBy({ it.value.registeredAtMillis }, { it.key }))
                ?: return
            handoffs.remove(oldest.key)
        }
    }

    private fun registryKey(walletScopeId: String, conversationId: String, finalRowKey: String): String {
        // Joins the parts with "|"; scope arrives already lowercased from its callers.
        return "$walletScopeId|${conversationId.lowercase(Locale.US)}|$finalRowKey"
    }
}
