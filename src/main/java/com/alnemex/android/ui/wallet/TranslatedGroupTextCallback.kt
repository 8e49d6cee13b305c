package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

/**
 * Binds the wallet, the translation settings and the shared UI state once, so each call only
 * supplies a group id and the text.
 */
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
    /**
     * The groupId comes from the caller and is passed alongside selectedGroupId, so the two can
     * differ.
     */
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
