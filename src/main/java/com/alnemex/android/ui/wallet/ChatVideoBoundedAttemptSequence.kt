/*
 * Hands out consecutive pass indices until maximumAttempts are claimed; with the default 3 it
 * returns 0, 1, 2, then null on every later call.
 */
package com.alnemex.android.ui.wallet

internal class ChatVideoBoundedAttemptSequence(
  private val maximumAttempts: Int = 3,
) {
  private var claimedAttempts = 0

  fun claimNextPassIndex(): Int? {
    if (claimedAttempts >= maximumAttempts) return null
    val passIndex = claimedAttempts
    claimedAttempts += 1
    return passIndex
  }
}
