/*
 * Wraps a callback so it runs at most once, even when complete is called repeatedly or from
 * several threads.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.atomic.AtomicBoolean

internal class ChatAcceptedAttachmentHandoffCompletion(
    private val completion: () -> Unit
) {
    private val completed = AtomicBoolean(false)

    fun complete() {
        if (completed.compareAndSet(false, true)) {
            completion()
        }
    }
}
