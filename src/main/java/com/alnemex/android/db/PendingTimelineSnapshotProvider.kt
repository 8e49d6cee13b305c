package com.alnemex.android.db

/**
 * Takes no input and always returns TimelinePresentationSnapshot.pending.
 */
private object PendingTimelineSnapshotProvider : () -> TimelinePresentationSnapshot {
    override fun invoke(): TimelinePresentationSnapshot =
        TimelinePresentationSnapshot.pending
}
