/*
 * Maps each platform to its wire string; fromWireValue returns null for any string without an
 * exact, case-sensitive match.
 */
package com.alnemex.android.wallet.communication

enum class ReceiveWatchPlatform(val wireValue: String) {
    Ios("ios"),
    Android("android");

    companion object {
        fun fromWireValue(value: String): ReceiveWatchPlatform? =
            entries.firstOrNull { it.wireValue == value }
    }
}
