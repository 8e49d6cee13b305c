/*
 * Runs a startup block at most once per gate instance, and never while a debug preview is active.
 */
package com.alnemex.android

class AlneMexStartupMaintenanceGate {
    var released: Boolean = false
        private set

    fun release(
        debugPreviewActive: Boolean,
        block: () -> Unit
    ): Boolean {
        if (debugPreviewActive || released) return false
        released = true
        block()
        return true
    }
}
