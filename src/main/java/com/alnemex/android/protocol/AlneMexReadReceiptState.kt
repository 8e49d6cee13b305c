package com.alnemex.android.protocol

/**
 * The receipt a peer sends back for a message: Received once it is stored, Read once it was seen.
 */
enum class AlneMexReadReceiptState(val wireValue: String) {
    Received("received"),
    Read("read"),
}
