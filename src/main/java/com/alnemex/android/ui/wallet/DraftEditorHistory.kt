/*
 * Keeps an undo and redo stack of editor documents in Compose snapshot state, starting from an
 * empty DraftEditorDocument, so reading current, canUndo or canRedo in composition recomposes on
 * change.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class DraftEditorHistory {
    private val entries = mutableStateListOf(DraftEditorDocument())
    var index by mutableStateOf(0)
        private set

    val current: DraftEditorDocument
        get() = entries[index]

    val canUndo: Boolean
        get() = index > 0

    val canRedo: Boolean
        get() = index < entries.lastIndex

    fun commit(document: DraftEditorDocument) {
        while (entries.lastIndex > index) {
            entries.removeAt(entries.lastIndex)
        }
        // After the trim, index already points at the top, so a document equal to it adds no
        // entry.
        if (entries.lastOrNull() == document) return
        entries += document
        // Keep at most 64 entries, dropping the oldest first.
        while (entries.size > 64) {
            entries.removeAt(0)
        }
        index = entries.lastIndex
    }

    fun undo() {
        if (canUndo) index -= 1
    }

    fun redo() {
        if (canRedo) index += 1
    }

    internal val retainedEntryCount: Int
        get() = entries.size
}
