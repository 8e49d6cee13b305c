/*
 * Supplies TimelinePresentationSnapshot.Pending as the seed value for snapshot flows.
 */
package com.alnemex.android.db

internal object PendingSnapshotProvider : Function0<TimelinePresentationSnapshot> {
    override fun invoke(): TimelinePresentationSnapshot = TimelinePresentationSnapshot.Pending
}
