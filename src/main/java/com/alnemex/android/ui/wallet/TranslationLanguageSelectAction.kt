package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.TranslationLanguageOption
import kotlin.jvm.functions.Function0
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel

/**
 * Click handler that reports this option's code to onSelect, never its display label. With a
 * context it gives haptic feedback first.
 */
internal class TranslationLanguageSelectAction(
    private val onSelect: (String) -> Unit,
    private val option: TranslationLanguageOption,
    private val context: Context? = null,
) : Function0<Unit> {
    override fun invoke() {
        context?.let { AlneMexActionHaptics.perform(it.applicationContext, AlneMexHapticFeedbackChannel.General) }
        onSelect(
            option.code,
        )
    }
}
