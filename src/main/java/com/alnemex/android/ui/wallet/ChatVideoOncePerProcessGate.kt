/*
 * Lets the first claim on an instance return true and every later claim, from any thread, return
 * false.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.atomic.AtomicBoolean

class ChatVideoOncePerProcessGate {
    private val claimed = AtomicBoolean(false)

    fun claim(): Boolean = claimed.compareAndSet(false, true)
}
