package com.alnemex.android.wallet.kns

/**
 * Wall-clock time source usable wherever a () -> Long clock is expected, such as the pending
 * reveal recovery store. Milliseconds since the Unix epoch; follows the device clock, so it can
 * jump backwards.
 */
object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
