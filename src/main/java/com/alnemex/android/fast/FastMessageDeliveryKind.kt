/*
 * Delivery kinds for Fast messages, each paired with the lowercase string written to JSON.
 */
package com.alnemex.android.fast

enum class FastMessageDeliveryKind(val wireValue: String) {
    Inline("inline"),
    Reference("reference")
}
