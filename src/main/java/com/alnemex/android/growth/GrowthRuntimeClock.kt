/*
 * Supplies the current time in milliseconds through a single-method functional interface.
 */
package com.alnemex.android.growth

fun interface GrowthRuntimeClock {
    fun nowMillis(): Long
}
