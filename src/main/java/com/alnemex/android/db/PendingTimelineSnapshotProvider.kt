package com.alnemex.android.db

/**
 * Takes no input and always returns TimelinePresentationSnapshot.Pending.
 */
private object PendingTimelineSnapshotProvider : () -> TimelinePresentationSnapshot {
    override fun invoke(): TimelinePresentationSnapshot =
        TimelinePresentationSnapshot.Pending
}
