/*
 * Orders JSON objects by their integer "ordinal", ascending, so ordinal 0 sorts ahead of ordinal
 * 1.
 */
package com.alnemex.android.backup

import java.util.Comparator
import org.json.JSONObject

private class PublicCacheOrdinalComparator<T> : Comparator<JSONObject> {
        override fun compare(a: JSONObject, b: JSONObject): Int =
            compareValues(a.optInt("ordinal", -1), b.optInt("ordinal", -1))
    }
