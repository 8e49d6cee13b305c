package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatTranslationPresentationStore
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Translates one inbound group message into the group's target language (else the global incoming
 * display language) and publishes the result under the message id. A cached presentation is used
 * without a request; a failure shows as the group's chat status.
 */
internal fun translateGroupMessage(
    groupTranslationSettingsStore: ChatTranslationSettingsStore,
    groupTranslationPresentationStore: ChatTranslationPresentationStore,
    wallet: WalletSummary?,
    canUseGroupTranslation: Boolean,
    scope: CoroutineScope,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    groupTranslationPreferences: MutableState<GroupTranslationPreferences?>,
    groupTranslationPresentations: MutableState<Map<Long, ChatTranslationPresentation>>,
    groupTranslationService: AlneMexTranslationService,
    contentWalletRepository: WalletRepository,
    message: GroupMessageEntity,
) {
    val activeWallet = wallet ?: return
    if (!canUseGroupTranslation || message.isSystem) return
    if (!message.direction.trim().equals("inbound", ignoreCase = true)) return
    val settings = groupTranslationSettingsStore.load().normalized
    val preferences = groupTranslationPreferences.value?.normalized
    val targetLanguageCode = preferences?.targetLanguageCode
        ?: settings.defaults.incomingDisplayLanguageCode
        ?: return
    val sourceText = groupTranslatableText(message) ?: return
    val cacheKey = ChatTranslationPresentationStore.cacheKey(
        messageStableId = message.groupMessageId?.takeIf { it.isNotBlank() } ?: "group-local:${message.id}",
        transportMode = settings.transportMode,
        targetLanguageCode = targetLanguageCode,
        text = sourceText,
    )
    groupTranslationPresentationStore.load(cacheKey)?.let { cached ->
        groupTranslationPresentations.value = groupTranslationPresentations.value + (message.id to cached)
        return
    }
    scope.launch {
        runCatching {
            groupTranslationService.translate(
                text = sourceText,
                targetLanguageCode = targetLanguageCode,
                sourceLanguageCode = null,
                settings = settings,
                wallet = activeWallet,
                signer = { contentWalletRepository.signRawUtf8(it) },
            )
        }.onSuccess { result ->
            if (result.wasBypassed) return@onSuccess
            val presentation = ChatTranslationPresentation(
                originalText = sourceText,
                translatedText = result.translatedText,
                targetLanguageCode = targetLanguageCode,
                detectedSourceLanguageCode = result.detectedSourceLanguageCode,
                showOriginalAlongsideTranslation = preferences?.showOriginalAlongsideTranslation
                    ?: settings.defaults.showOriginalAlongsideTranslation,
            )
            groupTranslationPresentationStore.save(cacheKey, presentation)
            groupTranslationPresentations.value = groupTranslationPresentations.value + (message.id to presentation)
        }.onFailure { throwable ->
            setGroupChatStatus(groupChatStatusByGroupId, message.groupId, throwable.localizedUiError("Uebersetzung fehlgeschlagen."))
        }
    }
}

/** The free text of a chat payload, or null for internal, media, reaction and payment payloads. */
private fun groupTranslatableText(message: GroupMessageEntity): String? {
    val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull() ?: return null
    if (parsed.isInternal || parsed.isMedia) return null
    if (parsed.kind == AlneMexChatPayloadKind.Reaction || parsed.kind == AlneMexChatPayloadKind.Payment) return null
    return parsed.displayText.trim().takeIf { it.isNotBlank() }
}
