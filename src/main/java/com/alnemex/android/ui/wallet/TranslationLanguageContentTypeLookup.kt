/*
 * Maps a lazy-list index to the content type of items[index] by applying contentType to it; an
 * index outside items throws.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.TranslationLanguageOption
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class TranslationLanguageContentTypeLookup(
    private val contentType: (TranslationLanguageOption) -> Any?,
    private val items: List<TranslationLanguageOption>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(
            items[index],
        )
    }

}
