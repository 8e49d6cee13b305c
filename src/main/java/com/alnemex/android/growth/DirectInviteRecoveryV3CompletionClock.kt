/*
 * Supplies the current time in milliseconds, so callers can substitute their own clock.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3CompletionClock {
    fun nowMillis(): Long
}
