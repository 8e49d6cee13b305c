/*
 * Names the checkpoints of an accepted attachment, each paired with a lowercase wire string used
 * for parsing.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

enum class ChatAcceptedAttachmentCheckpoint(val wireValue: String) {
    Accepted("accepted"),
    SourceReady("source_ready"),
    PreparedReady("prepared_ready"),
    RelayPayloadReady("relay_payload_ready"),
    PublishAttempted("publish_attempted"),
    Durable("durable"),
    Cancelled("cancelled"),
    Failed("failed"),
    Expired("expired");

    /**
     * Durable, Cancelled, Failed and Expired are terminal, and the five earlier checkpoints are
     * not.
     */
    val isTerminal: Boolean
        get() = this == Durable || this == Cancelled || this == Failed || this == Expired

    companion object {
        fun fromWireValue(value: String?): ChatAcceptedAttachmentCheckpoint? {
            // Trimming and US-locale lowercasing let " Durable " match Durable, while null or
            // unknown strings yield null.
            val normalized = value?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
