package com.alnemex.android.wallet.kns

// Wall clock source used by the pending reveal recovery store.
private object CurrentTimeMillisClock : () -> Long {
    /**
     * Milliseconds since the Unix epoch; follows the device clock, so it can jump backwards.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
