/*
 * Lists the translation transports with their stored string and label. fromWireValue trims and
 * lowercases its input, and falls back to GrokService for null, blank or unknown values.
 */
package com.alnemex.android.chat

import java.util.Locale

enum class ChatTranslationTransportMode(
    val wireValue: String,
    val label: String
) {
    GrokService("grok_service", "Grok via AlneMex Cloud"),
    OpenClawContact("openclaw_contact", "OpenClaw Privacy");

    companion object {
        fun fromWireValue(raw: String?): ChatTranslationTransportMode {
            val normalized = raw?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.wireValue == normalized } ?: GrokService
        }
    }
}
