/*
 * Turns an item-based key function into an index-based one by reading the captured list at each
 * position.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.TranslationLanguageOption

private class ItemKeyLookup(
    private val key: (TranslationLanguageOption) -> Any,
    private val items: List<TranslationLanguageOption>
) : (Int) -> Any {
    /**
     * An out-of-range index throws rather than producing a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
