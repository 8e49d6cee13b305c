/*
 * Editor tools; the export draws every mark alike, whatever its tool.
 */
package com.alnemex.android.ui.wallet

enum class DraftEditorTool {
    Draw,
    Highlight,
    Redact,
    Crop,
    Emoji,
}
