/*
 * Origin of a health record, stored by its wire string.
 */
package com.alnemex.android.chat

enum class AlneMexRelayRouteHealthSource(val wireValue: String) {
    Probe("probe"),
    UploadSuccess("upload_success"),
    Failure("failure"),
    ;

    companion object {
        /**
         * Returns null for unknown strings, so the decoder skips such records.
         */
        fun fromWireValue(value: String): AlneMexRelayRouteHealthSource? =
            entries.firstOrNull { it.wireValue == value }
    }
}
