/*
 * Holds one emoji's reaction tally, showing a negative count as zero.
 */
package com.alnemex.android.pulse

data class PulseV2Reaction(
  val emoji: String,
  val count: Int,
  val includesCurrentUser: Boolean,
) {
  val stableId: String = emoji.trim()
  val safeCount: Int = count.coerceAtLeast(0)
}
