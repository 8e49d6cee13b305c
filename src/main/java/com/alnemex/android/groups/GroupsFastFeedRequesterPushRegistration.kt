/*
 * Pairs a device token with a push provider and contract version.
 */
package com.alnemex.android.groups

data class GroupsFastFeedRequesterPushRegistration(
    val provider: String = "fcm",
    val deviceToken: String,
    val notificationContractVersion: Int = 2,
)
