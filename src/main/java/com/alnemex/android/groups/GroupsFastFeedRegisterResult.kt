/*
 * Reports the registered group count and expiry millis; tokenRejected defaults to false.
 */
package com.alnemex.android.groups

data class GroupsFastFeedRegisterResult(
  val registeredGroups: Int,
  val expiresAtMillis: Long,
  val tokenRejected: Boolean = false
)
