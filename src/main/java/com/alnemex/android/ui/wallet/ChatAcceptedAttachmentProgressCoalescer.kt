/*
 * Throttles per-upload progress maps so the UI gets a new frame only when some entry passes the
 * emit check, and publishes at once whenever the set of uploads changes.
 */
package com.alnemex.android.ui.wallet

/**
 * UI-local progress-frame bounder. Tracks, per upload id, the last observed (raw) state, used for
 * monotone normalization, and the last published (filtered) state, used to decide whether a new
 * frame is emitted.
 */
internal class ChatAcceptedAttachmentProgressCoalescer(
    initial: Map<String, ChatUploadProgressModel>,
    private val nowMillis: () -> Long,
    private val minimumFrameIntervalMillis: Long = 80L,
    private val minimumProgressDelta: Float = 0.01f,
) {
    private val lastObserved = initial.toMutableMap()
    private val lastPublished = initial.toMutableMap()
    /**
     * Initial entries count as emitted at construction time, so their first updates are measured
     * from then.
     */
    private val lastEmittedAtMillis = initial.keys.associateWithTo(mutableMapOf()) { nowMillis() }

    fun coalesce(
        next: Map<String, ChatUploadProgressModel>,
    ): Map<String, ChatUploadProgressModel>? {
        // When an upload appears or disappears, the incoming map is published as is, without
        // normalization, and replaces both baselines.
        if (next.keys != lastObserved.keys) {
            lastObserved.clear()
            lastObserved.putAll(next)
            lastPublished.clear()
            lastPublished.putAll(next)
            val now = nowMillis()
            // Timestamps of uploads that are gone are dropped, and every current upload is stamped
            // with the same time.
            lastEmittedAtMillis.keys.retainAll(next.keys)
            next.keys.forEach { lastEmittedAtMillis[it] = now }
            return next
        }
        var changed = false
        next.forEach { (uploadId, progress) ->
            val normalized = normalizeMonotoneProgress(lastObserved[uploadId], progress)
            lastObserved[uploadId] = normalized
            val lastPublishedProgress = lastPublished[uploadId]
            val now = nowMillis()
            if (
                lastPublishedProgress == null ||
                shouldEmitProgressFrame(
                    published = lastPublishedProgress,
                    candidate = normalized,
                    elapsedMillis = now - (lastEmittedAtMillis[uploadId] ?: now),
                    minimumFrameIntervalMillis = minimumFrameIntervalMillis,
                    minimumProgressDelta = minimumProgressDelta,
                )
            ) {
                lastPublished[uploadId] = normalized
                lastEmittedAtMillis[uploadId] = now
                changed = true
            }
        }
        // Null means no entry was emitted this round; otherwise the whole published map is
        // returned, including entries that did not change.
        return lastPublished.toMap().takeIf { changed }
    }
}
