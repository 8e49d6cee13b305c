/*
 * Wraps DraftEditorHistory.undo as a no-argument function object for callbacks.
 */
package com.alnemex.android.ui.wallet

internal class UndoAction(
    private val history: DraftEditorHistory,
) : () -> Unit {
    override fun invoke() {
        history.undo()
    }
}
