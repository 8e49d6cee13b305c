/*
 * Orders string map entries lexicographically by key alone, so values never affect the order.
 */
package com.alnemex.android.backup

import java.util.Comparator

private class RestoreImageJsonKeyComparator<T> : Comparator<Map.Entry<String, String>> {
        override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int =
            compareValues(a.key, b.key)
    }
