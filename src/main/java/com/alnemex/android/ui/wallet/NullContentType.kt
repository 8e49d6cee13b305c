package com.alnemex.android.ui.wallet

// Default content type for list items: none
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item reports the same null type, so all rows share one type for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
