/*
 * Turns a list index into the content type of the string at that index.
 */
package com.alnemex.android.pulse

class PulseV2StatusBadgeRowContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
