/*
 * Names for the stages of opening a chat, each with a text label for diagnostic logs.
 */
package com.alnemex.android.ui.wallet

internal enum class ChatOpenPreparationStage(val diagnosticValue: String) {
    LoadMessages("load_messages"),
    BuildFirstFrame("build_first_frame"),
    PrepareAttachments("prepare_attachments"),
    PreparePreviews("prepare_previews"),
    Publish("publish")
}
