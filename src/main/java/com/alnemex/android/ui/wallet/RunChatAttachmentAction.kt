/*
 * Runs the given suspending action directly in the caller's coroutine and adds nothing around it.
 */
package com.alnemex.android.ui.wallet

private suspend fun runChatAttachmentAction(action: suspend () -> Unit) {
    action()
}
