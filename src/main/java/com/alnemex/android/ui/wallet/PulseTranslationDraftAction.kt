package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values captured when the action was built. invoke passes them, with the text and
 * callback, to translatePulseDraftText, and wallet may be null.
 */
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
    /**
     * Each call uses the captured state, so a stale instance translates with stale settings.
     */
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
