package com.alnemex.android.ui.wallet

// Default content type for lazy list items: none.
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
