/*
 * Translates outgoing group text before it is sent, when the group's preferences ask for it.
 * TranslatedGroupTextCallback fixes the wallet, stores, services and screen states, and forwards
 * each (groupId, text) call to translatedGroupTextIfNeeded. That function returns either the
 * translation or the text unchanged. Translation requests are signed with the wallet repository's
 * raw UTF-8 signer.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

private class TranslatedGroupTextCallback(
    private val wallet: WalletSummary,
    private val canUseGroupTranslation: Boolean,
    private val groupTranslationSettingsStore: ChatTranslationSettingsStore,
    private val groupTranslationPreferences: MutableState<GroupTranslationPreferences>,
    private val selectedGroupId: MutableState<String>,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
    private val groupTranslationService: AlneMexTranslationService?,
    private val contentWalletRepository: WalletRepository?
) {
    suspend operator fun invoke(groupId: String, text: String): String {
        return translatedGroupTextIfNeeded(
            wallet = wallet,
            canUseGroupTranslation = canUseGroupTranslation,
            groupTranslationSettingsStore = groupTranslationSettingsStore,
            groupTranslationPreferences = groupTranslationPreferences,
            selectedGroupId = selectedGroupId,
            groupChatStatusByGroupId = groupChatStatusByGroupId,
            groupTranslationService = groupTranslationService,
            contentWalletRepository = contentWalletRepository,
            groupId = groupId,
            text = text
        )
    }
}

/**
 * The outgoing text for [groupId]: translated into the group's target language when the selected
 * group is [groupId] and its preferences ask for outgoing translation, else [text] unchanged. A
 * failed or blank translation also keeps [text] and shows the failure as the group's status.
 */
internal suspend fun translatedGroupTextIfNeeded(
    wallet: WalletSummary,
    canUseGroupTranslation: Boolean,
    groupTranslationSettingsStore: ChatTranslationSettingsStore,
    groupTranslationPreferences: State<GroupTranslationPreferences?>,
    selectedGroupId: State<String?>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    groupTranslationService: AlneMexTranslationService?,
    contentWalletRepository: WalletRepository?,
    groupId: String,
    text: String,
): String {
    // Each guard returns the text untouched without setting a status. For example, with group "b"
    // selected, text sent to group "a" is not translated.
    if (!canUseGroupTranslation || selectedGroupId.value != groupId) return text
    val service = groupTranslationService ?: return text
    val repository = contentWalletRepository ?: return text
    // Without normalized preferences or a target language there is nothing to translate into.
    val preferences = groupTranslationPreferences.value?.normalized ?: return text
    val targetLanguageCode = preferences.targetLanguageCode ?: return text
    if (!preferences.autoTranslateOutgoing || text.isBlank()) return text
    // The settings are loaded on every call, so a change takes effect on the next send.
    val settings = groupTranslationSettingsStore.load().normalized
    // A blank translation falls back to the original text; for example, a result of "  " sends the
    // text as typed.
    return runCatching {
        service.translate(
            text = text,
            targetLanguageCode = targetLanguageCode,
            sourceLanguageCode = null,
            settings = settings,
            wallet = wallet,
            signer = { repository.signRawUtf8(it) },
        ).translatedText.takeIf { it.isNotBlank() } ?: text
    }.getOrElse { throwable ->
        setGroupChatStatus(groupChatStatusByGroupId, groupId, throwable.localizedUiError("Uebersetzung fehlgeschlagen."))
        // After a failure the message still goes out in its original wording.
        text
    }
}
