/*
 * Export engine started with a listener for progress fractions and terminal completion or error;
 * `cancel` asks it to stop.
 */
package com.alnemex.android.ui.wallet

internal interface ChatVideoExportEngine {
    interface Listener {
        fun onProgress(fraction: Float)
        fun onCompleted()
        fun onError(cause: Throwable)
    }

    fun start(listener: Listener)
    fun cancel()
}
