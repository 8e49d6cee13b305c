/*
 * Derives milliseconds from System.nanoTime, fit for intervals but not wall-clock dates.
 */
package com.alnemex.android.push

/** Monotonic millisecond timestamp. */
object AlneMexPushChatNavigationClock {
  fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L
}
