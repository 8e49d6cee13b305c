/*
 * Holds one post's reaction counts and derives the current user's emoji, the total count and one
 * display entry per offered emoji. create normalizes raw input. toggling returns a new state that
 * moves the user's reaction and adjusts counts on both emojis. clearingCurrentUserReaction reuses
 * toggling to undo it.
 */
package com.alnemex.android.pulse

data class PulseV2ReactionState(
    val postId: String,
    val reactions: List<PulseV2Reaction>,
    val availableEmojis: List<String> = defaultEmojiSet,
    val statusTextSource: String = "Reaktionsauswahl",
) {
    /**
     * Takes the first flagged reaction; normalizedReactions sorts flagged entries first, so on
     * normalized lists this is the user's reaction.
     */
    val selectedEmoji: String? = reactions.firstOrNull { it.includesCurrentUser }?.stableId
    val totalReactionCount: Int = reactions.sumOf { it.safeCount }
    /**
     * Offered emojis with no reaction entry still appear, with count 0 and no selection.
     */
    val displayOptions: List<PulseV2Reaction> = normalizedEmojiSet(availableEmojis).map { emoji -> reactionFor(emoji) }
    val stablePostId: String = postId.trim()

    fun reactionFor(emoji: String): PulseV2Reaction {
        val stableEmoji = emoji.trim()
        return reactions.firstOrNull { it.stableId == stableEmoji } ?: PulseV2Reaction(stableEmoji, 0, false)
    }

    fun toggling(emoji: String): PulseV2ReactionState {
        val stableEmoji = emoji.trim()
        val emojiSet = normalizedEmojiSet(availableEmojis)
        // Emojis outside the offered set leave the state unchanged.
        if (stableEmoji !in emojiSet) return this

        val map = reactions.associateBy { it.stableId }.toMutableMap()
        // Switching emojis first releases the previous one, so the user ends with one flagged
        // reaction; its count drops by one and stays at least 0.
        selectedEmoji?.let { existingEmoji ->
            if (existingEmoji != stableEmoji) {
                val existing = map[existingEmoji] ?: PulseV2Reaction(existingEmoji, 0, false)
                map[existingEmoji] = PulseV2Reaction(existingEmoji, (existing.safeCount - 1).coerceAtLeast(0), false)
            }
        }

        val selected = map[stableEmoji] ?: PulseV2Reaction(stableEmoji, 0, false)
        val togglesOn = !selected.includesCurrentUser
        map[stableEmoji] = PulseV2Reaction(
            stableEmoji,
            if (selected.includesCurrentUser) (selected.safeCount - 1).coerceAtLeast(0) else selected.safeCount + 1,
            togglesOn,
        )

        // Reactions are renormalized here, so an emoji that falls to 0 and is unselected is
        // removed.
        return copy(
            reactions = normalizedReactions(map.values.toList()),
            availableEmojis = emojiSet,
            statusTextSource = "Reaktionen",
        )
    }

    fun clearingCurrentUserReaction(): PulseV2ReactionState {
        // Toggling the already selected emoji switches it off; with no selection the same state is
        // returned.
        return selectedEmoji?.let { toggling(it) } ?: this
    }

    companion object {
        val defaultEmojiSet = listOf("👍", "❤️", "🔥", "👏", "😂", "😍", "😮", "😢", "🙏")

        fun create(
            postId: String,
            reactions: List<PulseV2Reaction> = emptyList(),
            availableEmojis: List<String> = defaultEmojiSet,
        ): PulseV2ReactionState {
            return PulseV2ReactionState(
                postId = postId.trim(),
                reactions = normalizedReactions(reactions),
                availableEmojis = normalizedEmojiSet(availableEmojis),
            )
        }

        private fun normalizedEmojiSet(emojis: List<String>): List<String> {
            return emojis
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        }

        /**
         * Entries sharing a stableId merge to the highest count, flagged if any entry was flagged.
         * For example, ("🔥",2,false) and ("🔥",5,true) become ("🔥",5,true). Unflagged zero counts
         * are dropped. The order is flagged first, then higher count, then id.
         */
        fun normalizedReactions(reactions: List<PulseV2Reaction>): List<PulseV2Reaction> {
            return reactions
                .filter { it.stableId.isNotEmpty() }
                .groupBy { it.stableId }
                .mapValues { (stableId, grouped) ->
                    PulseV2Reaction(
                        stableId,
                        grouped.maxOf { it.safeCount }.coerceAtLeast(0),
                        grouped.any { it.includesCurrentUser },
                    )
                }
                .values
                .filter { it.safeCount > 0 || it.includesCurrentUser }
                .sortedWith(compareByDescending<PulseV2Reaction> { it.includesCurrentUser }
                    .thenByDescending { it.safeCount }
                    .thenBy { it.stableId })
        }
    }
}
