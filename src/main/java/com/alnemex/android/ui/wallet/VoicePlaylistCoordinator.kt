/*
 * Runs a voice-message playlist as a small state machine, using a generation counter to reject
 * callbacks from playlists that were restarted or invalidated. start loads items and returns the
 * first one to resolve. The player must call markPlaying with that generation and key before
 * pause, resume or naturalCompletion take effect. naturalCompletion moves to the next item, or
 * clears the state when the list runs out.
 */
package com.alnemex.android.ui.wallet

class VoicePlaylistCoordinator {
    private enum class Phase { Idle, Resolving, Playing, Paused }

    /**
     * Bumped by both start and invalidate, so any PlayNext or callback that carries an older value
     * fails matches.
     */
    var generation: Long = 0L
        private set

    private var items: List<VoicePlaylistItem> = emptyList()
    private var currentIndex: Int = -1
    private var phase: Phase = Phase.Idle

    val currentKey: VoicePlaylistKey?
        get() = items.getOrNull(currentIndex)?.key

    val currentItem: VoicePlaylistItem?
        get() = items.getOrNull(currentIndex)

    fun start(items: List<VoicePlaylistItem>): VoicePlaylistCompletion.PlayNext? {
        generation += 1
        this.items = items
        // An empty list leaves the coordinator Idle with no current item, and start returns null.
        currentIndex = if (items.isEmpty()) -1 else 0
        phase = if (items.isEmpty()) Phase.Idle else Phase.Resolving
        return items.firstOrNull()?.let { VoicePlaylistCompletion.PlayNext(generation, it) }
    }

    fun markPlaying(generation: Long, key: VoicePlaylistKey): Boolean {
        if (!matches(generation, key)) return false
        phase = Phase.Playing
        return true
    }

    fun pause(key: VoicePlaylistKey): Boolean {
        if (currentKey != key || phase != Phase.Playing) return false
        phase = Phase.Paused
        return true
    }

    fun resume(key: VoicePlaylistKey): Boolean {
        if (currentKey != key || phase != Phase.Paused) return false
        phase = Phase.Playing
        return true
    }

    fun isCurrent(generation: Long, key: VoicePlaylistKey): Boolean {
        return matches(generation, key) && phase != Phase.Idle
    }

    fun naturalCompletion(generation: Long, key: VoicePlaylistKey): VoicePlaylistCompletion {
        if (!matches(generation, key) || phase != Phase.Playing) {
            return VoicePlaylistCompletion.Ignored
        }
        val nextIndex = currentIndex + 1
        // Example: with three items and currentIndex 2, nextIndex 3 equals size, so the state is
        // cleared and Finished is returned while generation stays the same.
        if (nextIndex >= items.size) {
            items = emptyList()
            currentIndex = -1
            phase = Phase.Idle
            return VoicePlaylistCompletion.Finished
        }
        currentIndex = nextIndex
        phase = Phase.Resolving
        return VoicePlaylistCompletion.PlayNext(generation, items[nextIndex])
    }

    fun invalidate() {
        generation += 1
        items = emptyList()
        currentIndex = -1
        phase = Phase.Idle
    }

    private fun matches(generation: Long, key: VoicePlaylistKey): Boolean {
        return this.generation == generation && currentKey == key
    }
}
