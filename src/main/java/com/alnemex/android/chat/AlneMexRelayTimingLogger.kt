/*
 * Forwards timing events to at most one listener. install replaces any earlier listener, and log
 * does nothing while none is installed.
 */
package com.alnemex.android.chat

object AlneMexRelayTimingLogger {
    @Volatile
    private var listener: ((AlneMexRelayTimingEvent) -> Unit)? = null

    fun install(listener: (AlneMexRelayTimingEvent) -> Unit) {
        this.listener = listener
    }

    fun clear() {
        listener = null
    }

    fun log(event: AlneMexRelayTimingEvent) {
        listener?.invoke(event)
    }
}
