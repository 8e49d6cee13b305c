package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Sends one recorded voice draft to a group and applies the result to Compose state. The send
 * itself runs off the main thread; every state update is switched to the main thread.
 */
private class GroupVoiceDraftSendTask(
    private val context: Context,
    private val currentGroupId: String,
    private val currentWallet: WalletSummary,
    private val snapshot: AlneMexVoiceDraftSendSnapshot,
    private val originalDraft: String,
    private val replyReference: AlneMexReplyReferenceSnapshot?,
    private val uploadId: String,
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val progressSession: ChatAcceptedAttachmentProgressSession,
    private val contentWalletRepository: WalletRepository,
    private val walletProvenance: ChatWalletProvenance,
    private val baselineTailMessageId: Long?,
    private val replyToSend: GroupMessageEntity?,
    private val groupOwnSendScrollGeneration: MutableState<Long>,
    private val groupOwnSendScrollToken: MutableState<GroupOwnSendScrollToken?>,
    private val groupReplyTarget: MutableState<GroupMessageEntity?>,
    private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    private val groupActionStatus: MutableState<String>,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge?,
    private val selectedGroupId: MutableState<String>,
    private val groupMessageDraft: MutableState<String>
) {
    /**
     * Cancellation restores the draft and is rethrown. Any other failure is reported and
     * swallowed, so invoke then returns normally.
     */
    suspend operator fun invoke() {
        try {
            val action = sendGroupVoiceAttachmentFileAction(
                context = context.applicationContext,
                groupId = currentGroupId,
                recipientPublicKey = currentWallet.address,
                snapshot = snapshot,
                // A blank draft is sent without a caption.
                text = originalDraft.trim().takeIf { it.isNotEmpty() },
                replyReference = replyReference,
                uploadId = uploadId,
                groupMessagingUseCase = groupMessagingUseCase,
                sessionScope = ChatAcceptedAttachmentRuntime.workerScope,
                onSessionCancelled = {
                    progressSession.cancel()
                },
                onProgress = { progressUpdate ->
                    progressSession.updateProgress(progressUpdate)
                },
                onProgressSendAttempt = { attemptUploadId, attemptBytes ->
                    progressSession.noteProgressSendAttempt(attemptUploadId, attemptBytes)
                },
                walletProvenanceSnapshot = {
                    chatWalletProvenanceForCurrentEpoch(
                        walletRepository = contentWalletRepository,
                        provenance = walletProvenance
                    )
                }
            )
            // Completion writes MutableState, so it runs on the main thread. Main.immediate skips
            // an extra dispatch when the caller is already on the main thread.
            withContext(Dispatchers.Main.immediate) {
                invokeGroupOwnSendCompletion(
                    groupId = currentGroupId,
                    baselineTailMessageId = baselineTailMessageId,
                    replyToSend = replyToSend,
                    action = action,
                    groupOwnSendScrollGeneration = groupOwnSendScrollGeneration,
                    groupOwnSendScrollToken = groupOwnSendScrollToken,
                    groupReplyTarget = groupReplyTarget,
                    groupOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
                    groupActionStatus = groupActionStatus,
                    groupChatStatusByGroupId = groupChatStatusByGroupId
                )
            }
            // The composer bridge is restored only after completion has been applied. A failure in
            // completion skips this and goes to the failure branch.
            withContext(Dispatchers.Main.immediate) {
                restoreVoiceComposerBridgeForGroupSend(
                    renderedBridge = renderedVoiceComposerBridge,
                    snapshot = snapshot
                )
            }
        } catch (error: CancellationException) {
            // Progress entries are dropped before the draft is put back, so no upload progress
            // remains for a send that was cancelled.
            progressSession.removeAll()
            // The coroutine is already cancelled here. Without NonCancellable, this withContext
            // would throw at once, and the original draft and group would never be restored.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                finishGroupVoiceDraftSend(
                    renderedBridge = renderedVoiceComposerBridge,
                    snapshot = snapshot,
                    groupId = currentGroupId,
                    originalDraft = originalDraft,
                    selectedGroupId = selectedGroupId,
                    groupMessageDraft = groupMessageDraft
                )
            }
            // Rethrown so the cancellation still reaches the enclosing scope instead of ending as
            // a normal return.
            throw error
        } catch (error: Throwable) {
            // This catch must stay after the CancellationException one, or a cancellation would be
            // reported as a send failure and not rethrown.
            withContext(Dispatchers.Main.immediate) {
                reportGroupVoiceDraftSendFailure(
                    renderedBridge = renderedVoiceComposerBridge,
                    snapshot = snapshot,
                    groupId = currentGroupId,
                    originalDraft = originalDraft,
                    context = context,
                    error = error,
                    selectedGroupId = selectedGroupId,
                    groupMessageDraft = groupMessageDraft,
                    groupChatStatusByGroupId = groupChatStatusByGroupId
                )
            }
        }
    }
}
