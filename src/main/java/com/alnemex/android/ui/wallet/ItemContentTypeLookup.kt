/*
 * Turns an item-based content-type function into the index-based form that lazy lists expect, by
 * looking each index up in the captured list.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.TranslationLanguageOption

private class ItemContentTypeLookup(
    private val contentType: (TranslationLanguageOption) -> Any?,
    private val items: List<TranslationLanguageOption>
) : (Int) -> Any? {
    /**
     * An index outside the list throws from items[index] instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
