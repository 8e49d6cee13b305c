/*
 * Bundles a pulse composer's wallet, translation service, settings store, scope and status states
 * into a callable, so a caller passes only the draft text and a result callback. Each call
 * forwards everything to a private function that checks its preconditions on the calling thread
 * and then translates in a coroutine on the given scope. Success hands the translated text to
 * onResult; failure writes a localized message into pulseTranslationStatus, which is cleared at
 * the start of each attempt.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PulseTranslationDraftAction(
    private val wallet: WalletSummary?,
    private val canUseTranslation: Boolean,
    private val pulseTranslationSettingsStore: ChatTranslationSettingsStore,
    private val scope: CoroutineScope,
    private val pulseTranslationStatus: MutableState<String?>,
    private val pulseTranslationTargetLanguageCode: MutableState<String>,
    private val pulseTranslationService: AlneMexTranslationService,
    private val walletRepository: WalletRepository,
) {
    public operator fun invoke(text: String, onResult: (String) -> Unit) {
        translatePulseDraftText(
            wallet = wallet,
            canUseTranslation = canUseTranslation,
            pulseTranslationSettingsStore = pulseTranslationSettingsStore,
            scope = scope,
            pulseTranslationStatus = pulseTranslationStatus,
            pulseTranslationTargetLanguageCode = pulseTranslationTargetLanguageCode,
            pulseTranslationService = pulseTranslationService,
            walletRepository = walletRepository,
            text = text,
            onResult = onResult,
        )
    }
}

/**
 * Translates a pulse draft into the chosen target language with the saved translation settings.
 * The result goes to onResult; a failure is shown in pulseTranslationStatus.
 */
private fun translatePulseDraftText(
    wallet: WalletSummary?,
    canUseTranslation: Boolean,
    pulseTranslationSettingsStore: ChatTranslationSettingsStore,
    scope: CoroutineScope,
    pulseTranslationStatus: MutableState<String?>,
    pulseTranslationTargetLanguageCode: MutableState<String>,
    pulseTranslationService: AlneMexTranslationService,
    walletRepository: WalletRepository,
    text: String,
    onResult: (String) -> Unit,
) {
    // Without a wallet, with translation disabled or with blank text the call does nothing:
    // onResult is not called and the status keeps its old value.
    val activeWallet = wallet ?: return
    if (!canUseTranslation || text.isBlank()) return
    // The target language is read before launching, so changing it while a request runs does not
    // affect that request.
    val targetLanguageCode = pulseTranslationTargetLanguageCode.value
    scope.launch {
        pulseTranslationStatus.value = null
        runCatching {
            // The source language is passed as null, the settings are loaded afresh inside the
            // coroutine on every call, and the repository's signRawUtf8 serves as the signer.
            pulseTranslationService.translate(
                text = text,
                targetLanguageCode = targetLanguageCode,
                sourceLanguageCode = null,
                settings = pulseTranslationSettingsStore.load(),
                wallet = activeWallet,
                signer = walletRepository::signRawUtf8,
            )
        }.onSuccess { onResult(it.translatedText) }
            .onFailure { pulseTranslationStatus.value = it.localizedUiError("Uebersetzung fehlgeschlagen.") }
    }
}
