/*
 * JSONObject whose keys() yields names sorted and whose string forms both delegate to
 * canonicalJsonObject.
 */
package com.alnemex.android.wallet

import org.json.JSONObject

internal class CanonicalJSONObject : JSONObject() {
    override fun keys(): MutableIterator<String> {
        val values = mutableListOf<String>()
        val iterator = super.keys()
        while (iterator.hasNext()) {
            values.add(iterator.next())
        }
        // Iterates a sorted snapshot, ignoring insertion order.
        return values.sorted().toMutableList().iterator()
    }

    override fun toString(): String = canonicalJsonObject(this)

    /**
     * indentSpaces is ignored, so output equals toString().
     */
    override fun toString(indentSpaces: Int): String = canonicalJsonObject(this)
}
