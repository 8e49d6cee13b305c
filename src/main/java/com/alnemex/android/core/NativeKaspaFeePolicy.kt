/*
 * Holds a per-unit fee rate and a byte factor, both unsigned and defaulting to 1. Getters raise
 * zero fields to 1 and cap values so they fit a signed Long.
 */
package com.alnemex.android.core

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

data class NativeKaspaFeePolicy(
    val minStandardFeeSompiPerUnit: ULong = 1u,
    val byteFactor: ULong = 1u,
) {
    /**
     * Builds a new copy with each zero field raised to 1, so (0, 5) becomes (1, 5); nonzero values
     * pass unchanged.
     */
    val normalized: NativeKaspaFeePolicy
        get() = NativeKaspaFeePolicy(
            minStandardFeeSompiPerUnit = minStandardFeeSompiPerUnit.coerceAtLeast(1u),
            byteFactor = byteFactor.coerceAtLeast(1u),
        )

    // Clamped so the value fits into a signed Long.
    internal val minStandardFeeSompiPerUnitLong: Long
        get() = normalized.minStandardFeeSompiPerUnit.coerceAtMost(Long.MAX_VALUE.toULong()).toLong()

    /**
     * Same steps as the fee rate: normalized first, then capped, so ULong.MAX_VALUE yields
     * Long.MAX_VALUE instead of a negative number.
     */
    internal val byteFactorLong: Long
        get() = normalized.byteFactor.coerceAtMost(Long.MAX_VALUE.toULong()).toLong()

    companion object {
        // Equal to the constructor defaults, both fields 1.
        val legacy = NativeKaspaFeePolicy()

        val Toccata = NativeKaspaFeePolicy(
            minStandardFeeSompiPerUnit = 100u,
            byteFactor = 2u,
        )
    }
}
