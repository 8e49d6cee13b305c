/*
 * Supplies the current wall-clock time in milliseconds as a no-argument function.
 */
package com.alnemex.android.fast

private object FastReferenceClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
