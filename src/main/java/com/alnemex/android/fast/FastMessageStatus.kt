/*
 * Message states; rows store the lower-case wireValue, not the enum name.
 */
package com.alnemex.android.fast

enum class FastMessageStatus(val wireValue: String) {
    Pending("pending"),
    Sent("sent"),
    Delivered("delivered"),
    Received("received"),
    Read("read"),
    Failed("failed")
}
