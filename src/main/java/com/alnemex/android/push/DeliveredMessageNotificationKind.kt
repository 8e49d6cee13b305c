package com.alnemex.android.push

/**
 * Each kind carries a lowercase string form in wireValue.
 */
internal enum class DeliveredMessageNotificationKind(val wireValue: String) {
    Direct("direct"),
    Group("group"),
}
