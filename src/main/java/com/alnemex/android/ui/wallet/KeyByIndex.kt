/*
 * Adapts a per-item key function to lookup by index over a fixed item list.
 */
package com.alnemex.android.ui.wallet

private class KeyByIndex(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
