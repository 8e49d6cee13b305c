/*
 * Ignores the given item, whatever it is, and always returns null.
 */
package com.alnemex.android.ui.wallet

private data object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
