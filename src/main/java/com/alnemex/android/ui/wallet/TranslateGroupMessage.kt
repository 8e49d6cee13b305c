/*
 * Translates one group message and stores the result under its row id in
 * groupTranslationPresentations. The checks run in order: a wallet must be present, translation
 * must be allowed, the payload must give non-blank display text and a target language must be
 * known. Only the missing wallet and blank text return without setting a status. A cached
 * presentation is shown at once. Otherwise the translation runs in a coroutine on scope, with the
 * wallet repository signing the request text, and the result is saved to the store before it is
 * shown.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatTranslationPresentationStore
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Translates a group message into the group's target language (else the incoming display
 * default). A cached presentation is shown at once; a new one is signed by the wallet, cached and
 * shown. Failures become the group's status.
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
    val currentWallet = wallet ?: return
    if (!canUseGroupTranslation) {
        setGroupChatStatus(groupChatStatusByGroupId, message.groupId, alnemexText("Uebersetzung ist nicht verfuegbar."))
        return
    }
    // A payload that fails to parse counts as empty text and is skipped without a message.
    val text = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()?.displayText?.trim().orEmpty()
    if (text.isBlank()) return
    val settings = groupTranslationSettingsStore.load().normalized
    val preferences = groupTranslationPreferences.value?.normalized
    // The group's own target language takes precedence over the global incoming display language.
    val target = preferences?.targetLanguageCode ?: settings.defaults.incomingDisplayLanguageCode
    if (target == null) {
        setGroupChatStatus(groupChatStatusByGroupId, message.groupId, alnemexText("Zielsprache fehlt."))
        return
    }
    // The key combines the first stable id available (transaction id, then group message id, then
    // the local row id) with the transport mode, the target and the text. A change to any of them
    // misses the cache.
    val cacheKey = ChatTranslationPresentationStore.cacheKey(
        messageStableId = message.txId ?: message.groupMessageId ?: "group:${message.id}",
        transportMode = settings.transportMode,
        targetLanguageCode = target,
        text = text,
    )
    groupTranslationPresentationStore.load(cacheKey)?.let { cached ->
        groupTranslationPresentations.value = groupTranslationPresentations.value + (message.id to cached)
        return
    }
    scope.launch {
        try {
            val result = groupTranslationService.translate(text, target, null, settings, currentWallet) {
                contentWalletRepository.signRawUtf8(it)
            }
            // Without group preferences, the original text is shown beside the translation.
            val presentation = ChatTranslationPresentation(
                originalText = text,
                translatedText = result.translatedText,
                targetLanguageCode = target,
                detectedSourceLanguageCode = result.detectedSourceLanguageCode,
                showOriginalAlongsideTranslation = preferences?.showOriginalAlongsideTranslation ?: true,
            )
            groupTranslationPresentationStore.save(cacheKey, presentation)
            groupTranslationPresentations.value = groupTranslationPresentations.value + (message.id to presentation)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure becomes the group's status line, and the presentation map is left
            // unchanged.
            setGroupChatStatus(groupChatStatusByGroupId, message.groupId, localizedUiError(error, "Uebersetzung fehlgeschlagen."))
        }
    }
}
