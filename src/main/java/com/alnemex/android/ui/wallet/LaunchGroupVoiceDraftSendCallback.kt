/*
 * Starts a group voice-draft send from the composer. LaunchGroupVoiceDraftSendCallback captures
 * the screen's states and forwards each call, with its per-send arguments, to
 * launchGroupVoiceDraftSend. In a coroutine of the given scope, that function takes the draft from
 * the bridge and reserves a progress row under a fresh upload id in ChatAcceptedAttachmentRuntime.
 * It then opens a progress session for that id, runs GroupVoiceDraftSendTask and clears the
 * session. The reserve must come before the session, and the session before the task, which
 * reports progress through it.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID

/**
 * Holds the dependencies that last as long as the screen, so that each send passes only the
 * wallet, group, draft text, reply target and tail message id.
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
    private val groupActionStatus: MutableState<in String>,
    private val selectedGroupId: MutableState<out String?>
) {
    operator fun invoke(
        wallet: WalletSummary,
        groupId: String,
        originalDraft: String,
        replyToSend: GroupMessageEntity?,
        baselineTailMessageId: Long?
    ) {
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

/**
 * Takes the group's voice draft from the composer and sends it in [scope], with its upload shown
 * as progress of the group. Without a repository, outbox use case or rendered composer there is
 * nothing to send through, and nothing happens.
 */
internal fun launchGroupVoiceDraftSend(
    scope: CoroutineScope,
    groupMessageDraft: MutableState<String>,
    renderedVoiceComposerBridge: AlneMexVoiceComposerBridge?,
    context: Context,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    groupMessagingUseCase: GroupMessagingUseCase,
    contentWalletRepository: WalletRepository?,
    groupOwnSendScrollGeneration: MutableState<Long>,
    groupOwnSendScrollToken: MutableState<GroupOwnSendScrollToken?>,
    groupReplyTarget: MutableState<GroupMessageEntity?>,
    contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase?,
    groupActionStatus: MutableState<in String>,
    selectedGroupId: MutableState<out String?>,
    wallet: WalletSummary,
    groupId: String,
    originalDraft: String,
    replyToSend: GroupMessageEntity?,
    baselineTailMessageId: Long?,
) {
    // These three checks run before anything is launched. A missing dependency returns silently,
    // without a status and with the draft still in the composer.
    val walletRepository = contentWalletRepository ?: return
    val outboxBroadcastUseCase = contentOutboxBroadcastUseCase ?: return
    val bridge = renderedVoiceComposerBridge ?: return
    scope.launch {
        // A thrown failure while taking the draft becomes the group's status. That failure or a
        // null result ends the coroutine before any progress is reserved, but only the failure
        // sets a status.
        val snapshot = runCatching { bridge.onTakeDraftForSend(AlneMexVoiceOwnerScope.group(groupId)) }
            .getOrElse { error ->
                setGroupChatStatus(groupChatStatusByGroupId, groupId, localizedGroupSendError(context, error))
                null
            } ?: return@launch
        // Captured from the wallet at launch. It is compared with the repository's active wallet
        // only after the upload.
        val walletProvenance = ChatWalletProvenance.from(wallet)
        // Locale.US keeps the lowercasing independent of the device locale. The id also forms the
        // suffix of the message id "group_msg_<id>".
        val uploadId = UUID.randomUUID().toString().lowercase(Locale.US)
        val now = System.currentTimeMillis()
        // The size is read up front as totalBytes, so the reserved row starts in the Preparing
        // phase at 0 of that many bytes.
        val sizeBytes = snapshot.file.length()
        // The row belongs to conversation "group:<groupId>", for example "group:abc" for group
        // "abc". It carries the draft's duration and waveform.
        ChatAcceptedAttachmentRuntime.reserve(
            walletProvenance,
            listOf(
                ChatUploadProgressModel(
                    uploadId = uploadId,
                    walletScopeId = walletProvenance.address,
                    conversationId = "group:$groupId",
                    fileName = snapshot.file.name,
                    mimeType = "audio/mp4",
                    createdAtMillis = now,
                    updatedAtMillis = now,
                    uploadedBytes = 0L,
                    totalBytes = sizeBytes,
                    averageBytesPerSecond = null,
                    estimatedRemainingSeconds = null,
                    phase = ChatUploadPhase.Preparing,
                    errorMessage = null,
                    previewBytes = null,
                    durationMillis = snapshot.durationMillis,
                    waveformBars = snapshot.waveformBars,
                )
            )
        )
        // The session covers only this upload id. The task replaces, cancels or removes the
        // progress through it.
        val progressSession = ChatAcceptedAttachmentRuntime.progressSession(walletProvenance, listOf(uploadId))
        // The reply reference is built from replyToSend before the task starts. invoke returns
        // normally on success and on a reported failure, and rethrows cancellations.
        GroupVoiceDraftSendTask(
            context = context,
            currentGroupId = groupId,
            currentWallet = wallet,
            snapshot = snapshot,
            originalDraft = originalDraft,
            replyReference = buildPersistentGroupReplyReferenceSnapshot(context, replyToSend),
            uploadId = uploadId,
            groupMessagingUseCase = groupMessagingUseCase,
            progressSession = progressSession,
            contentWalletRepository = walletRepository,
            walletProvenance = walletProvenance,
            baselineTailMessageId = baselineTailMessageId,
            replyToSend = replyToSend,
            groupOwnSendScrollGeneration = groupOwnSendScrollGeneration,
            groupOwnSendScrollToken = groupOwnSendScrollToken,
            groupReplyTarget = groupReplyTarget,
            contentOutboxBroadcastUseCase = outboxBroadcastUseCase,
            groupActionStatus = groupActionStatus,
            groupChatStatusByGroupId = groupChatStatusByGroupId,
            renderedVoiceComposerBridge = bridge,
            selectedGroupId = selectedGroupId,
            groupMessageDraft = groupMessageDraft,
        )()
        // The progress row goes once the send has ended either way.
        progressSession.removeAll()
    }
}
