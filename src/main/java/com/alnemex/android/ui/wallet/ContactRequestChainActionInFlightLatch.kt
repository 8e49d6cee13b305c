package com.alnemex.android.ui.wallet

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Non-reentrant guard that admits one chain-request action at a time.
 */
class ContactRequestChainActionInFlightLatch {
    private val inFlight = AtomicBoolean(false)

    /**
     * Returns false while held. Whoever gets true must call release, or every later attempt fails.
     */
    fun tryAcquire(): Boolean = inFlight.compareAndSet(false, true)

    /**
     * Does not check ownership: any caller reopens the latch.
     */
    fun release() {
        inFlight.set(false)
    }
}
