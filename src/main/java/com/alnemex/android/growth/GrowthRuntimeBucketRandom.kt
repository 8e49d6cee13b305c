/*
 * Functional interface, so a lambda can supply the bounded random integers.
 */
package com.alnemex.android.growth

fun interface GrowthRuntimeBucketRandom {
    fun nextInt(bound: Int): Int
}
