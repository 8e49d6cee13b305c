/*
 * A function object that returns the system wall-clock time in milliseconds wherever a () -> Long
 * clock is expected.
 */
package com.alnemex.android.fast

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
