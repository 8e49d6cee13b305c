/*
 * Maps push payload type strings to presence kinds. Each constant carries its canonical wire name,
 * and fromWireType also accepts a shorter alias, ignoring case and surrounding whitespace.
 */
package com.alnemex.android.push

enum class AlneMexPresenceKind(
    val wireType: String,
) {
    TypingStart("presence_typing_start"),
    TypingStop("presence_typing_stop"),
    VoiceRecordingStart("presence_voice_recording_start"),
    VoiceRecordingStop("presence_voice_recording_stop"),
    Activity("presence_activity"),
    /**
     * These two parse like the rest, but ingest in AlneMexPresenceEvents discards them.
     */
    ModernProbe("alnemex_modern_probe_v1"),
    ModernAck("alnemex_modern_ack_v1"),
    MessageBeaming("alnemex_message_beaming_v1"),
    ;

    companion object {
        /**
         * Kotlin's lowercase() is locale-invariant, so " Typing_Start " maps to TypingStart on any
         * device locale. An unmatched type returns null, which makes ingest ignore the payload.
         */
        fun fromWireType(type: String): AlneMexPresenceKind? = when (type.trim().lowercase()) {
            "presence_typing_start", "typing_start" -> TypingStart
            "presence_typing_stop", "typing_stop" -> TypingStop
            "presence_voice_recording_start", "voice_recording_start" -> VoiceRecordingStart
            "presence_voice_recording_stop", "voice_recording_stop" -> VoiceRecordingStop
            "presence_activity", "activity" -> Activity
            "alnemex_modern_probe_v1", "modern_probe" -> ModernProbe
            "alnemex_modern_ack_v1", "modern_ack" -> ModernAck
            "alnemex_message_beaming_v1", "message_beaming" -> MessageBeaming
            else -> null
        }
    }
}
