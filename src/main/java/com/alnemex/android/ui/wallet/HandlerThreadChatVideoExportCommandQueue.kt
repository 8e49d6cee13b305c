/*
 * Executes export commands one after another on a dedicated background HandlerThread started at
 * construction.
 */
package com.alnemex.android.ui.wallet

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

internal class HandlerThreadChatVideoExportCommandQueue : ChatVideoExportCommandQueue {
    private val thread = HandlerThread("AlneMexVideoExport").apply { start() }
    val looper: Looper
    val handler: Handler

    init {
        // On failure the started thread is quit before rethrowing, so it isn't leaked.
        try {
            looper = checkNotNull(thread.looper)
            handler = Handler(looper)
        } catch (error: Throwable) {
            thread.quitSafely()
            throw error
        }
    }

    /**
     * False when post throws or refuses, as after shutdown has quit the looper.
     */
    override fun dispatch(command: () -> Unit): Boolean = runCatching {
        handler.post(command)
    }.getOrDefault(false)

    override fun shutdown() {
        thread.quitSafely()
    }
}
