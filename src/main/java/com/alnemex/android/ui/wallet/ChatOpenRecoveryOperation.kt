/*
 * Recovery operations that the chat-open ledger tracks separately. Each pairs a stage label with
 * an event name, and both are written to the diagnostic log when that operation fails non-fatally.
 */
package com.alnemex.android.ui.wallet

internal enum class ChatOpenRecoveryOperation(
    val diagnosticValue: String,
    val diagnosticEvent: String
) {
    MessageFlow(
        diagnosticValue = "message_flow",
        diagnosticEvent = "conversation_message_flow_failed"
    ),
    AttachmentFallback(
        diagnosticValue = "attachment_fallback",
        diagnosticEvent = "conversation_attachment_fallback_failed"
    ),
    PreviewConfigure(
        diagnosticValue = "preview_configure",
        diagnosticEvent = "conversation_preview_configure_failed"
    ),
    PreviewHydrate(
        diagnosticValue = "preview_hydrate",
        diagnosticEvent = "conversation_preview_hydrate_failed"
    )
}
