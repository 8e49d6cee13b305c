/*
 * Only registered is required; groupCount defaults to zero, skippedReason to null, tokenRejected
 * to false.
 */
package com.alnemex.android.groups

data class GroupsFastFeedRegistrationRuntimeResult(
  val registered: Boolean,
  val groupCount: Int = 0,
  val skippedReason: String? = null,
  val tokenRejected: Boolean = false
)
