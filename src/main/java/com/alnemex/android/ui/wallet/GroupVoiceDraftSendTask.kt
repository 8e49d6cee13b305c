/*
 * Sends a recorded voice draft to a group. The upload runs in a worker scope that outlives the
 * caller, and the finished file goes to the group on the main thread. GroupVoiceDraftSendTask
 * holds the inputs of one send and drives the flow: sendGroupVoiceAttachmentFileAction uploads and
 * returns the enqueued action, performGroupVoiceDraftSend takes that action together with the
 * screen's states, and restoreVoiceComposerBridgeForGroupSend closes the draft. A cancelled upload
 * session leads to finishGroupVoiceDraftSend, which restores the draft. Any other failure,
 * including a wallet switch caught by chatWalletProvenanceForCurrentEpoch, leads to
 * reportGroupVoiceDraftSendFailure, which restores the draft and also sets the group's status.
 */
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
import com.alnemex.android.chat.EnqueuedGroupAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Bundles everything one group voice send needs: the taken draft snapshot, its upload id and
 * progress session, and the wallet provenance that is checked at send time. It also holds the
 * screen states that the send updates on success or restores on failure.
 */
internal class GroupVoiceDraftSendTask(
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
    private val groupActionStatus: MutableState<in String>,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge?,
    private val selectedGroupId: MutableState<out String?>,
    private val groupMessageDraft: MutableState<String>
) {
    /**
     * Cancellation of the upload session restores the draft; every cancellation is rethrown.
     * Any other failure is reported and swallowed, so invoke then returns normally.
     */
    suspend operator fun invoke() {
        // Set only from onSessionCancelled, when the upload job in the worker scope itself is
        // cancelled. It tells that case apart from a cancellation of this caller alone.
        var sessionCancelled = false
        try {
            // Suspends until the worker-scope upload and send finish. It rethrows their failure,
            // or a CancellationException when either side is cancelled.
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
                    sessionCancelled = true
                    progressSession.cancel()
                },
                onProgress = { progressUpdate ->
                    progressSession.replace(progressUpdate)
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
            // Dispatchers.Main.immediate skips a re-dispatch when the caller is already on the
            // main thread. The Compose states handed over here are written on the main thread.
            withContext(Dispatchers.Main.immediate) {
                performGroupVoiceDraftSend(
                    currentGroupId = currentGroupId,
                    baselineTailMessageId = baselineTailMessageId,
                    replyToSend = replyToSend,
                    action = action,
                    groupOwnSendScrollGeneration = groupOwnSendScrollGeneration,
                    groupOwnSendScrollToken = groupOwnSendScrollToken,
                    groupReplyTarget = groupReplyTarget,
                    contentOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
                    groupActionStatus = groupActionStatus,
                    groupChatStatusByGroupId = groupChatStatusByGroupId
                )
            }
            // Reached only when the previous step returned normally. If that step threw, the
            // Throwable branch restores the draft instead of completing it.
            withContext(Dispatchers.Main.immediate) {
                restoreVoiceComposerBridgeForGroupSend(
                    renderedBridge = renderedVoiceComposerBridge,
                    snapshot = snapshot
                )
            }
        } catch (error: CancellationException) {
            // When only this caller was cancelled, the upload goes on in the worker scope and still
            // sends the message, so its progress and the sent draft are left as they are.
            if (!sessionCancelled) throw error
            // On this path invoke rethrows, so the removeAll after the task in
            // launchGroupVoiceDraftSend never runs. This line is the only one that clears the
            // progress row.
            progressSession.removeAll()
            // NonCancellable is needed because the coroutine is already cancelled. Without it,
            // withContext would throw at once and the draft would not come back.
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
            // Rethrowing keeps the cancellation propagating to the launching scope.
            throw error
        } catch (error: Throwable) {
            // Swallowed: the caller returns normally and then clears the progress session itself.
            // A wallet switch surfaces here as an IllegalStateException carrying
            // "voice_draft_wallet_changed".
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

/**
 * Uploads the voice draft in [sessionScope], so the upload outlives the screen, and sends the
 * finished file reference to the group from the sender of the current wallet epoch. Cancelling
 * the session reports through [onSessionCancelled].
 */
internal suspend fun sendGroupVoiceAttachmentFileAction(
    context: Context,
    groupId: String,
    recipientPublicKey: String,
    snapshot: AlneMexVoiceDraftSendSnapshot,
    text: String?,
    replyReference: AlneMexReplyReferenceSnapshot?,
    uploadId: String,
    groupMessagingUseCase: GroupMessagingUseCase,
    sessionScope: CoroutineScope,
    onSessionCancelled: () -> Unit,
    onProgress: (Map<String, ChatUploadProgressModel>) -> Unit,
    onProgressSendAttempt: (String, Long) -> Unit,
    walletProvenanceSnapshot: () -> ChatWalletProvenance,
): EnqueuedGroupAction {
    // The async is started in sessionScope, not the caller's scope, so it is no child of the
    // caller's job. Cancelling the caller therefore ends only the await below, and the upload goes
    // on.
    val upload = sessionScope.async {
        // The size is read once and reused for the attempt note and for the payload.
        val sizeBytes = snapshot.file.length()
        onProgressSendAttempt(uploadId, sizeBytes)
        // The latest progress map lives here, starting empty. The getter reads it back, and each
        // update is stored before it is forwarded to onProgress.
        var progress = emptyMap<String, ChatUploadProgressModel>()
        val payload = sendGroupVoiceAttachmentPayload(
            snapshot = snapshot,
            sizeBytes = sizeBytes,
            caption = text,
            replyTo = replyReference,
            uploadId = uploadId,
            getActiveUploadProgress = { progress },
            setActiveUploadProgress = { next ->
                progress = next
                onProgress(next)
            },
        )
        // The provenance is resolved only after the upload. A wallet switched during the upload
        // therefore fails the check instead of sending from the new wallet. The message id is
        // "group_msg_" plus the upload id, for example "group_msg_u" for upload id "u". The
        // timestamp is taken at send time, and the trailing () runs the action.
        GroupVoiceAttachmentAction(groupMessagingUseCase, groupId, walletProvenanceSnapshot().address, payload, "group_msg_$uploadId", System.currentTimeMillis())()
    }
    // Only a cancellation of the job fires the callback. A failure with any other exception skips
    // it and reaches the caller through await.
    upload.invokeOnCompletion { cause -> if (cause is CancellationException) onSessionCancelled() }
    return upload.await()
}

/** The provenance, provided the repository's active wallet still is the one it names. */
internal fun chatWalletProvenanceForCurrentEpoch(
    walletRepository: WalletRepository,
    provenance: ChatWalletProvenance,
): ChatWalletProvenance {
    // Throws IllegalStateException with message "voice_draft_wallet_changed" when the provenance
    // does not match the repository's active stored wallet.
    check(provenance.matches(walletRepository.activeStoredWallet())) { "voice_draft_wallet_changed" }
    return provenance
}

/** A sent draft is done with: the composer bridge drops its file. */
internal fun restoreVoiceComposerBridgeForGroupSend(
    renderedBridge: AlneMexVoiceComposerBridge?,
    snapshot: AlneMexVoiceDraftSendSnapshot,
) {
    // Does nothing when no bridge is rendered or the bridge has no completion callback.
    renderedBridge?.onCompleteDraftSend?.invoke(snapshot)
}

/**
 * A send that did not go out gives the voice draft back to the composer and, while the group is
 * still open with an empty composer, its text too.
 */
internal fun finishGroupVoiceDraftSend(
    renderedBridge: AlneMexVoiceComposerBridge?,
    snapshot: AlneMexVoiceDraftSendSnapshot,
    groupId: String,
    originalDraft: String,
    selectedGroupId: MutableState<out String?>,
    groupMessageDraft: MutableState<String>,
) {
    // The voice part is handed back even when the text below is not restored.
    renderedBridge?.onRestoreDraftAfterSend?.invoke(snapshot)
    // The text comes back only if the same group is still selected and its composer is blank, so
    // nothing typed since is overwritten. For example, if the user has switched to group "b", the
    // draft of group "a" is left out.
    if (selectedGroupId.value == groupId && groupMessageDraft.value.isBlank()) {
        groupMessageDraft.value = originalDraft
    }
}

/** Restores the draft like a cancelled send and shows the error as the group's status. */
internal fun reportGroupVoiceDraftSendFailure(
    renderedBridge: AlneMexVoiceComposerBridge?,
    snapshot: AlneMexVoiceDraftSendSnapshot,
    groupId: String,
    originalDraft: String,
    context: Context,
    error: Throwable,
    selectedGroupId: MutableState<out String?>,
    groupMessageDraft: MutableState<String>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
) {
    // The same restore as a cancelled send; then the localized error replaces the group's status.
    finishGroupVoiceDraftSend(renderedBridge, snapshot, groupId, originalDraft, selectedGroupId, groupMessageDraft)
    setGroupChatStatus(groupChatStatusByGroupId, groupId, localizedGroupSendError(context, error))
}
