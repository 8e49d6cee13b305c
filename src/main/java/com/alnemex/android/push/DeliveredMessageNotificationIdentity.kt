/*
 * Pairs the kind and key matched through extras with the tag and id used to cancel directly.
 */
package com.alnemex.android.push

data class DeliveredMessageNotificationIdentity(
    val kind: DeliveredMessageNotificationKind,
    val exactKey: String,
    val notificationTag: String,
    val notificationId: Int,
)
