package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.TranslationLanguageOption
import kotlin.jvm.functions.Function0

/**
 * Click handler that reports this option's code to onSelect, never its display label.
 */
internal class TranslationLanguageSelectAction(
    private val onSelect: (String) -> Unit,
    private val option: TranslationLanguageOption,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(
            option.code,
        )
    }
}
