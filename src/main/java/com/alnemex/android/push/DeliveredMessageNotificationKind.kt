/*
 * Kinds of delivered-message identity, each carrying a lowercase wire string.
 */
package com.alnemex.android.push

enum class DeliveredMessageNotificationKind(val wireValue: String) {
    Direct("direct"),
    Group("group"),
}
