package com.alnemex.android.ui.wallet

/**
 * Turns a lazy list index into a stable key by applying key to items[index].
 */
class TranslationLanguageItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
