package com.alnemex.android.wallet.kns

/**
 * Wall-clock time source usable wherever a () -> Long clock is expected.
 */
object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
