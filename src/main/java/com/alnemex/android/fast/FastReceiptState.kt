/*
 * Maps the Delivered and Read receipt states to lowercase wire strings.
 */
package com.alnemex.android.fast

internal enum class FastReceiptState(
    val wireValue: String,
) {
    Delivered("delivered"),

    Read("read"),
}
