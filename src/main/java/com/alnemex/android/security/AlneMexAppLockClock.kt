/*
 * Millisecond time source behind an interface, so callers can supply any implementation.
 */
package com.alnemex.android.security

interface AlneMexAppLockClock {
    fun nowMillis(): Long
}
