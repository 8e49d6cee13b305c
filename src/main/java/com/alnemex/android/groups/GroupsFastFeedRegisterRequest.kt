/*
 * Bundles a device token registration for a list of groups; only provider, replaceExisting and
 * notificationContractVersion have defaults.
 */
package com.alnemex.android.groups

data class GroupsFastFeedRegisterRequest(
  val wallet: String,
  val deviceId: String,
  val provider: String = "fcm",
  val deviceToken: String,
  val groups: List<GroupsFastFeedRegistration>,
  val replaceExisting: Boolean = false,
  val notificationContractVersion: Int = 2,
  val signature: String
)
