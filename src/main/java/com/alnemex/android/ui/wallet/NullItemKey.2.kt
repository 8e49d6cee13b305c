package com.alnemex.android.ui.wallet

/**
 * A key function that returns null for every item, whatever its value.
 */
private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
