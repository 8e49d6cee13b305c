/*
 * A single process-wide flag: only one tryAcquire returns true until some caller calls release.
 */
package com.alnemex.android.wallet.kns

import java.util.concurrent.atomic.AtomicBoolean

internal object WalletKnsMediaUploadProcessGate {
    private val held = AtomicBoolean(false)

    fun tryAcquire(): Boolean = held.compareAndSet(false, true)

    fun release() {
        held.set(false)
    }
}
