/*
 * Orders pairs by their Long second value, largest first, so 9 sorts before 5.
 */
package com.alnemex.android.backup

import java.util.Comparator

private class PrunePairAmountDescending<T> : Comparator<Pair<T, Long>> {
        override fun compare(a: Pair<T, Long>, b: Pair<T, Long>): Int =
            compareValues(b.second, a.second)
    }
