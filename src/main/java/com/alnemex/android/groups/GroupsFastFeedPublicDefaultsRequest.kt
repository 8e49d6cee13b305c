/*
 * Carries the wallet, device id and signature strings; none of them has a default.
 */
package com.alnemex.android.groups

data class GroupsFastFeedPublicDefaultsRequest(
  val wallet: String,
  val deviceId: String,
  val signature: String
)
