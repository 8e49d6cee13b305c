package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.TranslationLanguageOption
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel

/**
 * A function object so it can serve as a click handler. It gives haptic feedback, then passes the
 * option's code.
 */
private class TranslationLanguageSelectAction(
    private val context: Context,
    private val onSelect: (String) -> Unit,
    private val option: TranslationLanguageOption,
) : () -> Unit {
    override fun invoke() {
        AlneMexActionHaptics.perform(context.applicationContext, AlneMexHapticFeedbackChannel.General)
        onSelect(option.code)
    }
}
