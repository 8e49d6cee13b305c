/*
 * Supplies the current wall-clock time as milliseconds since the Unix epoch.
 */
package com.alnemex.android.ui.wallet

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
