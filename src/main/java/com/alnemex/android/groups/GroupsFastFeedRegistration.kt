/*
 * Identifies one group with a last sequence defaulting to zero and notifications off.
 */
package com.alnemex.android.groups

data class GroupsFastFeedRegistration(
  val groupId: String,
  val lastSeq: Long = 0L,
  val notificationEnabled: Boolean = false
)
