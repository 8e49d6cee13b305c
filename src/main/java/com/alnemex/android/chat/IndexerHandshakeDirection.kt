/*
 * Maps the two handshake directions to their wire strings and parses those strings back.
 */
package com.alnemex.android.chat

import java.util.Locale

enum class IndexerHandshakeDirection(val wireValue: String) {
    Inbound("inbound"),
    Outbound("outbound");

    companion object {
        /**
         * Trims and lowercases with Locale.US, so " Inbound " parses, and unknown strings give
         * null.
         */
        fun fromWire(value: String): IndexerHandshakeDirection? {
            val normalized = value.trim().lowercase(Locale.US)
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
