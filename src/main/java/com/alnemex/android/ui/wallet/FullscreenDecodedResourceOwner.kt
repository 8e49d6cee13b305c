/*
 * Keeps at most one disposable resource in Compose state, exposing it only while isValid holds.
 * publish takes ownership: rejected candidates are disposed, and accepted ones replace and dispose
 * the old value. After close, nothing needs loading and every candidate is disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.mutableStateOf

internal class FullscreenDecodedResourceOwner<T>(
    private val isValid: (T) -> Boolean,
    private val dispose: (T) -> Unit,
) {
    private val mutableResource = mutableStateOf<T?>(null)
    private var closed = false

    val current: T?
        get() = mutableResource.value?.takeIf(isValid)

    fun needsLoad(isActive: Boolean): Boolean {
        if (!isActive || closed) return false
        val current = mutableResource.value
        return current == null || !isValid(current)
    }

    fun publish(candidate: T): Boolean {
        if (closed || !isValid(candidate)) {
            dispose(candidate)
            return false
        }
        val previous = mutableResource.value
        // Publishing the same instance again returns early, since disposing previous here would
        // destroy the value still being held.
        if (previous === candidate) return true
        mutableResource.value = candidate
        if (previous != null) dispose(previous)
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        val previous = mutableResource.value
        mutableResource.value = null
        if (previous != null) dispose(previous)
    }
}
