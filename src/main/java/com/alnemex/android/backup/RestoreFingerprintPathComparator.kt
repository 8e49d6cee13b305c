/*
 * Orders string pairs lexicographically by their first element alone, so two pairs with equal
 * firsts compare equal whatever their seconds hold.
 */
package com.alnemex.android.backup

import java.util.Comparator

private class RestoreFingerprintPathComparator<T> : Comparator<Pair<String, String>> {
            override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
                compareValues(a.first, b.first)
        }
