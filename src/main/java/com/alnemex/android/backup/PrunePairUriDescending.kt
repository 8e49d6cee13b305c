/*
 * Wraps another pair comparator and settles its ties by the string form of each pair's first
 * element, in descending order.
 */
package com.alnemex.android.backup

import java.util.Comparator

private class PrunePairUriDescending<T>(
        private val previous: Comparator<Pair<T, Long>>,
    ) : Comparator<Pair<T, Long>> {
        override fun compare(a: Pair<T, Long>, b: Pair<T, Long>): Int {
            val previousComparison = previous.compare(a, b)
            return if (previousComparison != 0) {
                previousComparison
            } else {
                // The arguments are swapped, so "b" sorts before "a", and first elements with
                // equal strings compare equal.
                compareValues(b.first.toString(), a.first.toString())
            }
        }
    }
