package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the scope and UI state shared by every group voice send. The per-send values come through
 * invoke. The repository and outbox use case are nullable here but non-null in
 * GroupVoiceDraftSendTask.
 */
private class LaunchGroupVoiceDraftSendCallback(
    private val scope: CoroutineScope,
    private val groupMessageDraft: MutableState<String>,
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge?,
    private val context: Context,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val contentWalletRepository: WalletRepository?,
    private val groupOwnSendScrollGeneration: MutableState<Long>,
    private val groupOwnSendScrollToken: MutableState<GroupOwnSendScrollToken?>,
    private val groupReplyTarget: MutableState<GroupMessageEntity?>,
    private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase?,
    private val groupActionStatus: MutableState<String>,
    private val selectedGroupId: MutableState<String>
) {
    /**
     * invoke does not suspend. The send is handed to launchGroupVoiceDraftSend together with the
     * held scope, so the caller is not blocked while it runs.
     */
    operator fun invoke(
        wallet: WalletSummary,
        groupId: String,
        originalDraft: String,
        replyToSend: GroupMessageEntity?,
        baselineTailMessageId: Long?
    ) {
        // The draft text, reply and tail id are passed exactly as the caller captured them. State
        // is not read again here.
        launchGroupVoiceDraftSend(
            scope = scope,
            groupMessageDraft = groupMessageDraft,
            renderedVoiceComposerBridge = renderedVoiceComposerBridge,
            context = context,
            groupChatStatusByGroupId = groupChatStatusByGroupId,
            groupMessagingUseCase = groupMessagingUseCase,
            contentWalletRepository = contentWalletRepository,
            groupOwnSendScrollGeneration = groupOwnSendScrollGeneration,
            groupOwnSendScrollToken = groupOwnSendScrollToken,
            groupReplyTarget = groupReplyTarget,
            contentOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
            groupActionStatus = groupActionStatus,
            selectedGroupId = selectedGroupId,
            wallet = wallet,
            groupId = groupId,
            originalDraft = originalDraft,
            replyToSend = replyToSend,
            baselineTailMessageId = baselineTailMessageId
        )
    }
}
