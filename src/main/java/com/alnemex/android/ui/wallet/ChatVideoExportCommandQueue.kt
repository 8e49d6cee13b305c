/*
 * Runs submitted commands; `dispatch` returns false when it refuses one.
 */
package com.alnemex.android.ui.wallet

internal interface ChatVideoExportCommandQueue {
    fun dispatch(command: () -> Unit): Boolean
    fun shutdown()
}
