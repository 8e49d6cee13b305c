/*
 * Message directions, each paired with the lowercase string form kept in wireValue.
 */
package com.alnemex.android.fast

enum class FastMessageDirection(val wireValue: String) {
    Inbound("inbound"),
    Outbound("outbound")
}
