/*
 * Receive-watch service kinds with their wire strings; parsing needs an exact, case-sensitive
 * match and otherwise yields null.
 */
package com.alnemex.android.wallet.communication

enum class ReceiveWatchService(val wireValue: String) {
    IndexerContextual("indexer_contextual"),
    FastPush("fast_push");

    companion object {
        fun fromWireValue(value: String): ReceiveWatchService? =
            entries.firstOrNull { it.wireValue == value }
    }
}
