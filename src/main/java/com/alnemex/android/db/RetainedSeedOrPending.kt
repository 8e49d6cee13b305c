/*
 * Gives the retained seed snapshot, or Pending when the retainer returned null.
 */
package com.alnemex.android.db

internal class RetainedSeedOrPending(
    private val retainedSeed: TimelinePresentationSnapshot?
) : () -> TimelinePresentationSnapshot {
    override fun invoke(): TimelinePresentationSnapshot =
        retainedSeed ?: TimelinePresentationSnapshot.Pending
}
