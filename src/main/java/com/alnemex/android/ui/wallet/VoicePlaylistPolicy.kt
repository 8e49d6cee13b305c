/*
 * Merges stored and on-screen messages into one timeline, then picks the run of voice messages to
 * play from a chosen start. contiguousVoiceMessages orders timeline entries by creation time, then
 * by tie-breaker.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

object VoicePlaylistPolicy {
    fun timeline(
        messages: List<MessageEntity>,
        visibleMessagesInDisplayOrder: List<MessageEntity>,
        voiceMessageIds: Set<Long>,
        scopeKind: VoicePlaylistScopeKind
    ): List<VoicePlaylistTimelineEntry> {
        fun key(message: MessageEntity): VoicePlaylistKey {
            return VoicePlaylistKey(scopeKind, message.conversationId, message.id)
        }

        // Screen position for each key, used to mark entries as visible and to break timestamp
        // ties among them.
        val visibleOrder = visibleMessagesInDisplayOrder
            .mapIndexed { index, message -> key(message) to index.toLong() }
            .toMap()
        val resolvedByKey = LinkedHashMap<VoicePlaylistKey, MessageEntity>()
        messages.forEach { message -> resolvedByKey[key(message)] = message }
        // Visible copies are written last, so they replace stored ones with the same key while
        // each key keeps its first position.
        visibleMessagesInDisplayOrder.forEach { message -> resolvedByKey[key(message)] = message }

        return resolvedByKey.values.map { message ->
            val itemKey = key(message)
            // Off-screen messages fall back to their id as the tie-breaker.
            VoicePlaylistTimelineEntry(
                message = message,
                isVisibleBubble = visibleOrder.containsKey(itemKey),
                scopeKind = scopeKind,
                isVoiceBubble = voiceMessageIds.contains(message.id),
                chronologicalTieBreaker = visibleOrder[itemKey] ?: message.id
            )
        }
    }

    fun contiguousVoiceMessages(
        timeline: List<VoicePlaylistTimelineEntry>,
        startKey: VoicePlaylistKey
    ): List<MessageEntity> {
        val chronological = timeline.sortedWith(
            compareBy<VoicePlaylistTimelineEntry> { it.message.createdAtMillis }
                .thenBy { it.chronologicalTieBreaker }
        )
        val startIndex = chronological.indexOfFirst { it.key == startKey }
        // A start that is missing or not on screen yields an empty list.
        if (startIndex < 0 || !chronological[startIndex].isVisibleBubble) return emptyList()

        val result = ArrayList<MessageEntity>()
        // Hidden entries are skipped and the first visible non-voice bubble ends the run, so a
        // non-voice start returns nothing.
        for (entry in chronological.drop(startIndex)) {
            if (!entry.isVisibleBubble) continue
            if (!entry.isVoiceBubble) break
            result.add(entry.message)
        }
        return result
    }
}
