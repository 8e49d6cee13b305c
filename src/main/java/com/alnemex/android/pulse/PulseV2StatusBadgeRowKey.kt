/*
 * Turns a list index into the key of the string there.
 */
package com.alnemex.android.pulse

class PulseV2StatusBadgeRowKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
