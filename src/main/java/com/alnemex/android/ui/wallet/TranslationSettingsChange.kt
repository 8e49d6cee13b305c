/*
 * Applies translation settings edits only when translation use is allowed, saving them and showing
 * the store's returned value in Compose state. TranslationSettingsChange captures the flag, store
 * and state as a one-argument callback and forwards each call to updateTranslationSettings.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatTranslationSettings
import com.alnemex.android.chat.ChatTranslationSettingsStore

private class TranslationSettingsChange(
    private val canUseTranslation: Boolean,
    private val translationSettingsStore: ChatTranslationSettingsStore,
    private val translationSettings: MutableState<ChatTranslationSettings>,
) : (ChatTranslationSettings) -> Unit {
    override fun invoke(settings: ChatTranslationSettings) {
        updateTranslationSettings(
            canUseTranslation = canUseTranslation,
            translationSettingsStore = translationSettingsStore,
            translationSettings = translationSettings,
            settings = settings,
        )
    }
}

/**
 * Stores the new settings and shows what the store kept; without translation access the change is
 * dropped.
 */
private fun updateTranslationSettings(
    canUseTranslation: Boolean,
    translationSettingsStore: ChatTranslationSettingsStore,
    translationSettings: MutableState<ChatTranslationSettings>,
    settings: ChatTranslationSettings,
) {
    // The flag is captured when the callback is built, so a callback created with false ignores
    // every later change until a new one replaces it.
    if (!canUseTranslation) return
    translationSettings.value = translationSettingsStore.save(settings)
}
