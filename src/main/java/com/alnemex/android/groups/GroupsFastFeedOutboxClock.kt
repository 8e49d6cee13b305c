/*
 * Supplies the current wall-clock time in milliseconds as a callable function.
 */
package com.alnemex.android.groups

internal class GroupsFastFeedOutboxClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
