/*
 * Tracks, for each conversation, which attachment downloads, preview cache lookups and recovery
 * operations are already done or under way during one opening, so fallback work starts once per
 * open. Each opening has a generation number: begin or installInitialPreparation starts a fresh
 * record, and later calls carrying another generation are ignored, returning false or an empty
 * set. Fallback work follows a cycle: claim puts items in flight, complete moves them to done, and
 * release frees them for a new claim. One lock guards every record, and the current generation is
 * mirrored into Compose state for UI readers.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.mutableStateMapOf

internal object ChatOpenPreparationLedger {
    /**
     * Cap on tracked conversations; once exceeded, the conversation begun longest ago is evicted.
     */
    private const val MaxTrackedConversationOpens = 32
    private val lock = Any()
    /**
     * Insertion-ordered, so the first key is always the record that was begun or installed longest
     * ago.
     */
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * Snapshot state mirror of each record's generation, so composables reading generation()
     * recompose when begin, install or clear change it.
     */
    private val observableGenerations = mutableStateMapOf<String, Long>()

    fun begin(conversationId: String, generation: Long) {
        // A blank id such as "   " is dropped here; "  abc " is stored as "abc".
        val key = conversationId.normalizedConversationId() ?: return
        synchronized(lock) {
            // Removing before putting moves the key to the end of the order and replaces any older
            // record, even one with the same generation, with empty sets.
            entries.remove(key)
            entries[key] = Entry(generation = generation)
            observableGenerations[key] = generation
            // With 32 tracked ids, beginning a 33rd raises the size to 33 and evicts the first
            // key, also dropping its observable generation.
            while (entries.size > MaxTrackedConversationOpens) {
                val oldest = entries.keys.firstOrNull() ?: break
                entries.remove(oldest)
                observableGenerations.remove(oldest)
            }
        }
    }

    /**
     * Like begin, but the new record starts with the given attachments and preview keys already
     * marked done and nothing in flight.
     */
    fun installInitialPreparation(
        conversationId: String,
        generation: Long,
        attachmentMessageIds: Collection<Long>,
        previewCacheKeys: Collection<String>
    ) {
        val key = conversationId.normalizedConversationId() ?: return
        synchronized(lock) {
            entries.remove(key)
            entries[key] = Entry(
                generation = generation,
                completedAttachmentMessageIds = attachmentMessageIds.toMutableSet(),
                completedPreviewCacheKeys = previewCacheKeys.normalizedPreviewKeys().toMutableSet()
            )
            observableGenerations[key] = generation
            while (entries.size > MaxTrackedConversationOpens) {
                val oldest = entries.keys.firstOrNull() ?: break
                entries.remove(oldest)
                observableGenerations.remove(oldest)
            }
        }
    }

    /**
     * Adds to a record only when its generation still matches; it never creates one, so false
     * means the open was superseded, cleared or evicted.
     */
    fun completeInitialPreparation(
        conversationId: String,
        generation: Long,
        attachmentMessageIds: Collection<Long>,
        previewCacheKeys: Collection<String>
    ): Boolean {
        val key = conversationId.normalizedConversationId() ?: return false
        synchronized(lock) {
            val entry = entries[key]?.takeIf { it.generation == generation } ?: return false
            entry.completedAttachmentMessageIds.addAll(attachmentMessageIds)
            entry.completedPreviewCacheKeys.addAll(previewCacheKeys.normalizedPreviewKeys())
            return true
        }
    }

    /**
     * Reads only the Compose mirror, so a record created for the fallback generation by
     * entryForGeneration is not reported here.
     */
    fun generation(conversationId: String): Long? {
        val key = conversationId.normalizedConversationId() ?: return null
        return observableGenerations[key]
    }

    fun arePreviewLookupsCompleted(
        conversationId: String,
        generation: Long,
        previewCacheKeys: Collection<String>
    ): Boolean {
        val requestedKeys = previewCacheKeys.normalizedPreviewKeys()
        // An empty or all-blank request counts as done even for an untracked conversation; keys
        // are trimmed, so completed {"a"} satisfies [" a ", ""].
        if (requestedKeys.isEmpty()) return true
        val key = conversationId.normalizedConversationId() ?: return false
        synchronized(lock) {
            val entry = entries[key]?.takeIf { it.generation == generation } ?: return false
            return entry.completedPreviewCacheKeys.containsAll(requestedKeys)
        }
    }

    /**
     * Returns only the ids this caller now owns; each must later be completed or released, or it
     * stays in flight and is never claimed again for this generation.
     */
    fun claimAttachmentFallback(
        conversationId: String,
        generation: Long,
        messageIds: Collection<Long>
    ): Set<Long> {
        val requestedIds = messageIds.toSet()
        if (requestedIds.isEmpty()) return emptySet()
        val key = conversationId.normalizedConversationId() ?: return emptySet()
        synchronized(lock) {
            val entry = entryForGeneration(key, generation) ?: return emptySet()
            // Example: done {1}, in flight {2}, request [1, 2, 3, 3] gives {3}, and in flight
            // becomes {2, 3}.
            val claimed = requestedIds
                .filterNot { it in entry.completedAttachmentMessageIds || it in entry.inFlightAttachmentMessageIds }
                .toSet()
            entry.inFlightAttachmentMessageIds.addAll(claimed)
            return claimed
        }
    }

    /**
     * Marks the ids done so later claims skip them, including ids this caller never claimed.
     */
    fun completeAttachmentFallback(
        conversationId: String,
        generation: Long,
        messageIds: Collection<Long>
    ) {
        updateAttachmentFallback(conversationId, generation, messageIds, completed = true)
    }

    /**
     * Frees the ids without marking them done, so a later claim can take them again.
     */
    fun releaseAttachmentFallback(
        conversationId: String,
        generation: Long,
        messageIds: Collection<Long>
    ) {
        updateAttachmentFallback(conversationId, generation, messageIds, completed = false)
    }

    /**
     * Same claim rules as attachments, applied to trimmed, non-blank preview keys.
     */
    fun claimPreviewFallback(
        conversationId: String,
        generation: Long,
        previewCacheKeys: Collection<String>
    ): Set<String> {
        val requestedKeys = previewCacheKeys.normalizedPreviewKeys()
        if (requestedKeys.isEmpty()) return emptySet()
        val key = conversationId.normalizedConversationId() ?: return emptySet()
        synchronized(lock) {
            val entry = entryForGeneration(key, generation) ?: return emptySet()
            val claimed = requestedKeys
                .filterNot { it in entry.completedPreviewCacheKeys || it in entry.inFlightPreviewCacheKeys }
                .toSet()
            entry.inFlightPreviewCacheKeys.addAll(claimed)
            return claimed
        }
    }

    fun completePreviewFallback(
        conversationId: String,
        generation: Long,
        previewCacheKeys: Collection<String>
    ) {
        updatePreviewFallback(conversationId, generation, previewCacheKeys, completed = true)
    }

    fun releasePreviewFallback(
        conversationId: String,
        generation: Long,
        previewCacheKeys: Collection<String>
    ) {
        updatePreviewFallback(conversationId, generation, previewCacheKeys, completed = false)
    }

    /**
     * True only for the first caller to claim this operation in this generation; a completed or
     * in-flight operation returns false.
     */
    fun claimRecoveryAttempt(
        conversationId: String,
        generation: Long,
        operation: ChatOpenRecoveryOperation
    ): Boolean {
        val key = conversationId.normalizedConversationId() ?: return false
        synchronized(lock) {
            val entry = entryForGeneration(key, generation) ?: return false
            val alreadyAttempted = operation in entry.completedRecoveryOperations ||
                operation in entry.inFlightRecoveryOperations
            if (alreadyAttempted) return false
            // The checks above make this add always succeed, so it returns true.
            return entry.inFlightRecoveryOperations.add(operation)
        }
    }

    fun completeRecoveryAttempt(
        conversationId: String,
        generation: Long,
        operation: ChatOpenRecoveryOperation
    ) {
        updateRecoveryAttempt(conversationId, generation, operation, completed = true)
    }

    fun releaseRecoveryAttempt(
        conversationId: String,
        generation: Long,
        operation: ChatOpenRecoveryOperation
    ) {
        updateRecoveryAttempt(conversationId, generation, operation, completed = false)
    }

    /** Drops every tracked record for a conversation. */
    fun clear(conversationId: String) {
        // After clearing, calls for this id return false or empty until a new begin, unless the
        // fallback generation creates a fresh record.
        val key = conversationId.normalizedConversationId() ?: return
        synchronized(lock) {
            entries.remove(key)
            observableGenerations.remove(key)
        }
    }

    private fun updateAttachmentFallback(
        conversationId: String,
        generation: Long,
        messageIds: Collection<Long>,
        completed: Boolean
    ) {
        val key = conversationId.normalizedConversationId() ?: return
        synchronized(lock) {
            // A stale generation is silently ignored so a superseded open cannot alter the current
            // record.
            val entry = entries[key]?.takeIf { it.generation == generation } ?: return
            // Removal happens for release and complete alike; only complete records the ids as
            // done.
            entry.inFlightAttachmentMessageIds.removeAll(messageIds.toSet())
            if (completed) entry.completedAttachmentMessageIds.addAll(messageIds)
        }
    }

    private fun updatePreviewFallback(
        conversationId: String,
        generation: Long,
        previewCacheKeys: Collection<String>,
        completed: Boolean
    ) {
        val keys = previewCacheKeys.normalizedPreviewKeys()
        val key = conversationId.normalizedConversationId() ?: return
        synchronized(lock) {
            val entry = entries[key]?.takeIf { it.generation == generation } ?: return
            entry.inFlightPreviewCacheKeys.removeAll(keys)
            if (completed) entry.completedPreviewCacheKeys.addAll(keys)
        }
    }

    private fun updateRecoveryAttempt(
        conversationId: String,
        generation: Long,
        operation: ChatOpenRecoveryOperation,
        completed: Boolean
    ) {
        val key = conversationId.normalizedConversationId() ?: return
        synchronized(lock) {
            val entry = entries[key]?.takeIf { it.generation == generation } ?: return
            entry.inFlightRecoveryOperations.remove(operation)
            if (completed) entry.completedRecoveryOperations.add(operation)
        }
    }

    /**
     * Used only by the claim methods: a matching record is returned, a record with another
     * generation yields null, and an absent record is created only for the fallback generation.
     */
    private fun entryForGeneration(key: String, generation: Long): Entry? {
        val current = entries[key]
        if (current == null) {
            // Only the fallback generation may create a record for an untracked conversation.
            if (generation != FallbackGeneration) return null
            // The created record is stored in entries alone, without the eviction loop or the
            // Compose mirror.
            return Entry(generation = generation).also { entries[key] = it }
        }
        return current.takeIf { it.generation == generation }
    }

    private fun String.normalizedConversationId(): String? = trim().takeIf { it.isNotEmpty() }

    /**
     * Blank keys are dropped and duplicates merged, so ["a", " a", ""] becomes {"a"}.
     */
    private fun Collection<String>.normalizedPreviewKeys(): Set<String> =
        mapNotNull { it.trim().takeIf(String::isNotEmpty) }.toSet()

    /**
     * One opening's progress; the sets are mutated in place under the lock, and each item lives in
     * at most one of its in-flight or done sets after a complete.
     */
    private data class Entry(
        val generation: Long,
        val completedAttachmentMessageIds: MutableSet<Long> = linkedSetOf(),
        val inFlightAttachmentMessageIds: MutableSet<Long> = linkedSetOf(),
        val completedPreviewCacheKeys: MutableSet<String> = linkedSetOf(),
        val inFlightPreviewCacheKeys: MutableSet<String> = linkedSetOf(),
        val completedRecoveryOperations: MutableSet<ChatOpenRecoveryOperation> = linkedSetOf(),
        val inFlightRecoveryOperations: MutableSet<ChatOpenRecoveryOperation> = linkedSetOf()
    )

    /**
     * Generation 0 lets claim calls start tracking a conversation that no begin or install has
     * recorded.
     */
    private const val FallbackGeneration = 0L
}
