package com.alnemex.android.wallet.kns

// Wall clock source used when opening the persistent recovery store.
private object OpenPersistentCurrentTimeMillisClock : () -> Long {
    /**
     * Milliseconds since the Unix epoch; follows the device clock, so it can jump backwards.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
