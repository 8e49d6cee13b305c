/*
 * Decides whether chat messages get translated and returns the result, checking wallet
 * authorization, the global feature switch and per-contact preferences merged with global
 * settings. Incoming messages go through one sequence: gates, target language, extracting
 * translatable text, building a cache key, the bypass check, a cache lookup and finally
 * translateAndCache. translateAndCache uses a mutex-guarded set of keys so each key has at most
 * one translation running. Outgoing text is trimmed and translated directly, with no caching. For
 * incoming text that the bypass policy rejects, any cached presentation is removed so it is not
 * shown.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Settings and contact preferences are reloaded on every public call, so changes take effect on
 * the next call without resetting this object; the signer is passed unchanged to every translate
 * request.
 */
class ChatTranslationRuntime(
    private val settingsStore: ChatTranslationSettingsStore,
    private val contactPreferencesStore: ContactChatPreferencesStore,
    private val presentationStore: ChatTranslationPresentationStore,
    private val translationService: AlneMexTranslationService = AlneMexTranslationService(),
    private val signer: (String) -> String
) {
    // Cache keys currently being translated, so the same message is not translated twice at once.
    private val inFlightKeys = linkedSetOf<String>()
    /**
     * Held only for the check-and-insert and the removal, never during the network call, so
     * translations for different keys run concurrently.
     */
    private val inFlightMutex = Mutex()

    /**
     * Read-only lookup that never starts a translation. It looks only under the contact's display
     * language, so a presentation cached under a different manual target language is not found
     * here.
     */
    fun cachedPresentationFor(
        message: MessageEntity,
        conversation: ConversationEntity,
        wallet: WalletSummary
    ): ChatTranslationPresentation? {
        if (!AlneMexTranslationAuthorization.canUse(wallet.address)) return null
        val settings = settingsStore.load().normalized
        if (!settings.featureEnabled) return null
        val resolved = resolvedSettings(settings, conversation)
        val targetLanguageCode = resolved.incomingDisplayLanguageCode ?: return null
        val sourceText = translatableText(message) ?: return null
        val cacheKey = cacheKey(message, settings.transportMode, targetLanguageCode, sourceText)
        // Even the read path deletes the entry when the text is now bypassed, so an older cached
        // translation stops being returned.
        if (AlneMexTranslationBypassPolicy.shouldBypass(sourceText)) {
            presentationStore.remove(cacheKey)
            return null
        }
        return presentationStore.load(cacheKey)
    }

    /**
     * Runs even when auto-translate is off; a manual target language overrides the display
     * language, and when it normalizes to null the display language is used instead.
     */
    suspend fun translateIncomingMessage(
        conversation: ConversationEntity,
        message: MessageEntity,
        wallet: WalletSummary,
        manualTargetLanguageCode: String? = null
    ): ChatTranslationPresentation? {
        if (!AlneMexTranslationAuthorization.canUse(wallet.address)) return null
        val settings = settingsStore.load().normalized
        if (!settings.featureEnabled) return null
        val resolved = resolvedSettings(settings, conversation)
        val targetLanguageCode = manualTargetLanguageCode.normalizedLanguageCodeOrNull()
            ?: resolved.incomingDisplayLanguageCode
            ?: return null
        val sourceText = translatableText(message) ?: return null
        val cacheKey = cacheKey(message, settings.transportMode, targetLanguageCode, sourceText)
        if (AlneMexTranslationBypassPolicy.shouldBypass(sourceText)) {
            presentationStore.remove(cacheKey)
            return null
        }
        // A cache hit keeps the showOriginal flag it was saved with, even if the contact setting
        // has changed since.
        presentationStore.load(cacheKey)?.let { return it }
        return translateAndCache(
            cacheKey = cacheKey,
            sourceText = sourceText,
            targetLanguageCode = targetLanguageCode,
            sourceLanguageCode = null,
            settings = settings,
            wallet = wallet,
            showOriginalAlongsideTranslation = resolved.showOriginalAlongsideTranslation
        )
    }

    /**
     * Same sequence as translateIncomingMessage, but it requires autoTranslateIncoming and never
     * takes a manual language.
     */
    suspend fun autoTranslateIncomingIfNeeded(
        conversation: ConversationEntity,
        message: MessageEntity,
        wallet: WalletSummary
    ): ChatTranslationPresentation? {
        if (!AlneMexTranslationAuthorization.canUse(wallet.address)) return null
        val settings = settingsStore.load().normalized
        if (!settings.featureEnabled) return null
        val resolved = resolvedSettings(settings, conversation)
        if (!resolved.autoTranslateIncoming) return null
        val targetLanguageCode = resolved.incomingDisplayLanguageCode ?: return null
        val sourceText = translatableText(message) ?: return null
        val cacheKey = cacheKey(message, settings.transportMode, targetLanguageCode, sourceText)
        if (AlneMexTranslationBypassPolicy.shouldBypass(sourceText)) {
            presentationStore.remove(cacheKey)
            return null
        }
        presentationStore.load(cacheKey)?.let { return it }
        return translateAndCache(
            cacheKey = cacheKey,
            sourceText = sourceText,
            targetLanguageCode = targetLanguageCode,
            sourceLanguageCode = null,
            settings = settings,
            wallet = wallet,
            showOriginalAlongsideTranslation = resolved.showOriginalAlongsideTranslation
        )
    }

    /**
     * When no translation is produced, the original untrimmed text is returned. A bypassed text
     * comes back trimmed, so "  hi " becomes "hi".
     */
    suspend fun translatedOutgoingTextIfNeeded(
        conversation: ConversationEntity,
        text: String,
        wallet: WalletSummary
    ): String {
        return prepareOutgoingTranslation(conversation, text, wallet)?.translatedText ?: text
    }

    /**
     * Applies the same gates as prepareOutgoingTranslation without looking at the text or calling
     * the service, so a true result can still lead to no translation.
     */
    fun shouldTranslateOutgoing(
        conversation: ConversationEntity,
        wallet: WalletSummary
    ): Boolean {
        if (!AlneMexTranslationAuthorization.canUse(wallet.address)) return false
        val settings = settingsStore.load().normalized
        if (!settings.featureEnabled) return false
        val resolved = resolvedSettings(settings, conversation)
        return resolved.autoTranslateOutgoing && resolved.outgoingTargetLanguageCode != null
    }

    suspend fun prepareOutgoingTranslation(
        conversation: ConversationEntity,
        text: String,
        wallet: WalletSummary
    ): OutgoingChatTranslation? {
        if (!AlneMexTranslationAuthorization.canUse(wallet.address)) return null
        val settings = settingsStore.load().normalized
        if (!settings.featureEnabled) return null
        val resolved = resolvedSettings(settings, conversation)
        if (!resolved.autoTranslateOutgoing) return null
        val targetLanguageCode = resolved.outgoingTargetLanguageCode ?: return null
        val trimmedText = text.trim()
        // Null means the caller keeps its own text.
        if (trimmedText.isBlank()) return null
        // Bypassed text is returned unchanged with the target code and review off, so the caller
        // sends it as is.
        if (AlneMexTranslationBypassPolicy.shouldBypass(trimmedText)) {
            return OutgoingChatTranslation(
                trimmedText,
                trimmedText,
                targetLanguageCode,
                false
            )
        }
        val result = translationService.translate(
            text = trimmedText,
            targetLanguageCode = targetLanguageCode,
            sourceLanguageCode = null,
            settings = settings,
            wallet = wallet,
            signer = signer
        )
        // A blank translation is treated as a failure, and null is returned instead of sending
        // empty text.
        val translatedText = result.translatedText
            .takeIf { it.isNotBlank() }
            ?: return null
        // Review is requested only when the setting is on and the text actually changed; if "ok"
        // translates to "ok", no review is asked for.
        return OutgoingChatTranslation(
            trimmedText,
            translatedText,
            targetLanguageCode,
            resolved.reviewBeforeSendingTranslation && translatedText != trimmedText
        )
    }

    /**
     * Both callers already passed these gates, but the checks are repeated here before any lock is
     * taken.
     */
    private suspend fun translateAndCache(
        cacheKey: String,
        sourceText: String,
        targetLanguageCode: String,
        sourceLanguageCode: String?,
        settings: ChatTranslationSettings,
        wallet: WalletSummary,
        showOriginalAlongsideTranslation: Boolean
    ): ChatTranslationPresentation? {
        if (!AlneMexTranslationAuthorization.canUse(wallet.address)) return null
        if (AlneMexTranslationBypassPolicy.shouldBypass(sourceText)) {
            presentationStore.remove(cacheKey)
            return null
        }
        // An atomic check-and-add. A second concurrent request for the same key returns null
        // immediately instead of waiting, so callers must accept null while a translation is in
        // progress.
        val shouldRun = inFlightMutex.withLock {
            if (inFlightKeys.contains(cacheKey)) {
                false
            } else {
                inFlightKeys += cacheKey
                true
            }
        }
        if (!shouldRun) return null
        return try {
            val result = translationService.translate(
                text = sourceText,
                targetLanguageCode = targetLanguageCode,
                sourceLanguageCode = sourceLanguageCode,
                settings = settings,
                wallet = wallet,
                signer = signer
            )
            // A bypass reported by the service also clears any cached entry under this key.
            if (result.wasBypassed) {
                presentationStore.remove(cacheKey)
                return null
            }
            val presentation = ChatTranslationPresentation(
                originalText = sourceText,
                translatedText = result.translatedText,
                targetLanguageCode = targetLanguageCode,
                detectedSourceLanguageCode = result.detectedSourceLanguageCode,
                showOriginalAlongsideTranslation = showOriginalAlongsideTranslation
            )
            // Saved before returning, so later cachedPresentationFor calls with the same key find
            // it.
            presentationStore.save(cacheKey, presentation)
            presentation
        } finally {
            inFlightMutex.withLock {
                inFlightKeys -= cacheKey
            }
        }
    }

    private fun resolvedSettings(
        settings: ChatTranslationSettings,
        conversation: ConversationEntity
    ): ResolvedContactTranslationSettings {
        // Contact preferences are keyed by the conversation's peerAddress.
        val contactSettings = contactPreferencesStore.load(conversation.peerAddress).translation
        return ResolvedContactTranslationSettings.from(settings, contactSettings)
    }

    private fun cacheKey(
        message: MessageEntity,
        transportMode: ChatTranslationTransportMode,
        targetLanguageCode: String,
        sourceText: String
    ): String {
        // A non-blank txId is preferred; otherwise the local row id is used, so id 42 gives
        // "local:42". Because the text and target language are also in the key, edited text or a
        // new language gets a separate entry.
        val messageId = message.txId
            ?.takeIf { it.isNotBlank() }
            ?: "local:${message.id}"
        return ChatTranslationPresentationStore.cacheKey(
            messageStableId = messageId,
            transportMode = transportMode,
            targetLanguageCode = targetLanguageCode,
            text = sourceText
        )
    }

    private fun translatableText(message: MessageEntity): String? {
        // Only inbound messages qualify; the direction is trimmed and compared case-insensitively,
        // so " Inbound " passes.
        if (!message.direction.trim().equals("inbound", ignoreCase = true)) return null
        // A payload that fails to parse is treated as untranslatable instead of raising an error.
        val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull() ?: return null
        if (parsed.isInternal) return null
        if (parsed.isMedia) return null
        // Reactions and payments carry no translatable prose, so they are skipped like internal
        // and media payloads.
        if (parsed.kind == AlneMexChatPayloadKind.Reaction || parsed.kind == AlneMexChatPayloadKind.Payment) {
            return null
        }
        val displayText = parsed.displayText.trim()
        return displayText.takeIf { it.isNotBlank() }
    }

    /**
     * Ignores authorization and settings. An untranslatable message gives false, so only real text
     * is reported as bypassed.
     */
    fun shouldBypassIncoming(message: MessageEntity): Boolean {
        val sourceText = translatableText(message) ?: return false
        return AlneMexTranslationBypassPolicy.shouldBypass(sourceText)
    }
}
