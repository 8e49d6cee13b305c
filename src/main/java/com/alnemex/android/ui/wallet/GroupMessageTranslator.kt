/*
 * Bundles everything needed to translate a group message into a function object of type
 * (GroupMessageEntity) -> Unit, so callers can pass a single per-message callback. Each call
 * forwards the captured stores, wallet, permission flag, scope, service, repository and state
 * holders, plus the message, to translateGroupMessage. The state holders are passed by reference,
 * so any writes made there show up to every holder of the same MutableState.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatTranslationPresentationStore
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope

/**
 * The wallet and canUseGroupTranslation are fixed vals captured at construction, so a new instance
 * is needed to pick up changes to them.
 */
private class GroupMessageTranslator(
    private val groupTranslationSettingsStore: ChatTranslationSettingsStore,
    private val groupTranslationPresentationStore: ChatTranslationPresentationStore,
    private val wallet: WalletSummary,
    private val canUseGroupTranslation: Boolean,
    private val scope: CoroutineScope,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
    private val groupTranslationPreferences: MutableState<GroupTranslationPreferences?>,
    private val groupTranslationPresentations: MutableState<Map<Long, ChatTranslationPresentation>>,
    private val groupTranslationService: AlneMexTranslationService,
    private val contentWalletRepository: WalletRepository,
) : (GroupMessageEntity) -> Unit {
    /**
     * Returns nothing, so any translation result reaches callers only through the scope and the
     * state holders passed in.
     */
    override fun invoke(message: GroupMessageEntity) {
        translateGroupMessage(
            groupTranslationSettingsStore = groupTranslationSettingsStore,
            groupTranslationPresentationStore = groupTranslationPresentationStore,
            wallet = wallet,
            canUseGroupTranslation = canUseGroupTranslation,
            scope = scope,
            groupChatStatusByGroupId = groupChatStatusByGroupId,
            groupTranslationPreferences = groupTranslationPreferences,
            groupTranslationPresentations = groupTranslationPresentations,
            groupTranslationService = groupTranslationService,
            contentWalletRepository = contentWalletRepository,
            message = message,
        )
    }
}
