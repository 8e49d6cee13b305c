/*
 * Push providers keyed by wire string; fromWireValue matches exactly and returns null when nothing
 * matches.
 */
package com.alnemex.android.wallet.communication

enum class ReceiveWatchProvider(val wireValue: String) {
    Apns("apns"),
    Fcm("fcm");

    companion object {
        fun fromWireValue(value: String): ReceiveWatchProvider? =
            entries.firstOrNull { it.wireValue == value }
    }
}
