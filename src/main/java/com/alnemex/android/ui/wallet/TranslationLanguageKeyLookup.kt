/*
 * Maps a lazy-list index to the value that key derives from items[index]; an index out of range
 * throws.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.TranslationLanguageOption
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class TranslationLanguageKeyLookup(
    private val key: (TranslationLanguageOption) -> Any,
    private val items: List<TranslationLanguageOption>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(
        items[index],
    )
}
