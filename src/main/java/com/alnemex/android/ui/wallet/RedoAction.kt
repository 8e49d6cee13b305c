/*
 * Wraps DraftEditorHistory.redo as a no-argument function object for callbacks.
 */
package com.alnemex.android.ui.wallet

internal class RedoAction(
    private val history: DraftEditorHistory,
) : () -> Unit {
    override fun invoke() {
        history.redo()
    }
}
