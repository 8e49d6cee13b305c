/*
 * Wall-clock millisecond source, visible only inside this module.
 */
package com.alnemex.android.wallet.kns

internal object OpenPersistentClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
