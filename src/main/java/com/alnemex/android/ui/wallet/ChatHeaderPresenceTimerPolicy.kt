/*
 * Computes how long to wait before the chat header's presence text next needs refreshing.
 */
package com.alnemex.android.ui.wallet

object ChatHeaderPresenceTimerPolicy {
  fun nextDelayMillis(
    nowMillis: Long,
    typingUntilMillis: Long?,
    voiceRecordingUntilMillis: Long?,
    peerLastSeenAtMillis: Long? = null,
  ): Long? {
    // Each future deadline gets 80 ms of slack, and the soonest candidate wins, floored at 250 ms.
    val next = listOf(typingUntilMillis, voiceRecordingUntilMillis)
      .mapNotNull { deadline ->
        deadline?.takeIf { it > nowMillis }?.let { it - nowMillis + 80L }
      }
      .plus(
        listOfNotNull(
          peerLastSeenAtMillis?.takeIf { nowMillis > 0L && it > 0L }?.let { lastSeenAt ->
            val age = nowMillis - lastSeenAt.coerceAtMost(nowMillis)
            // Inside two minutes, wake when two minutes pass; later, wake at each minute boundary,
            // so an age of 150,000 gives 30,080 ms.
            if (age <= 2 * 60_000L) {
              2 * 60_000L - age + 80L
            } else {
              60_000L - (age % 60_000L) + 80L
            }
          },
        ),
      )
      .minOrNull()
    return next?.coerceAtLeast(250L)
  }
}
