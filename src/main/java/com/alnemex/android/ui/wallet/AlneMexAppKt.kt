/*
 * Holds the conversation actions of the wallet root as plain functions that receive every piece of
 * state they touch as parameters. Closing, selecting and jumping all go through leaveConversation.
 * It bumps the shared AtomicLong selection generation and clears the reply, the attachment menu,
 * the overlay and fullscreen media, and pauses an active recording. openConversation then loads
 * recent messages and stores them only if no later selection has bumped the generation since.
 * saveContact and sendCurrentMessage clear their form or draft at once, do the slow work in the
 * given scope, and report the error on failure; a failed text send also restores the draft. When
 * the open chat owns a voice draft, sending takes the voice draft instead of the text.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.core.content.FileProvider
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.util.Locale
import java.util.UUID

/**
 * The conversation closures of the wallet root, under the names their action classes call
 * (AlneMexApp.kt's own facade is renamed so this name is free).
 */
internal object AlneMexAppKt {
    /** Leaves the open conversation: its pending work is dropped and the chat list shows again. */
    fun `AlneMexApp$closeConversation`(
        fullscreenMediaOpenState: FullscreenMediaOpenState,
        selectedConversation: ConversationEntity?,
        conversationSelectionGeneration: AtomicLong,
        rootUiState: AlneMexRootUiState,
        voiceUiState: AlneMexVoiceUiState,
        context: Context,
        scope: CoroutineScope,
        diagnosticLogRepository: DiagnosticLogRepository,
        workUiState: AlneMexWorkUiState,
        messageDraft: MutableState<String>,
        chatReplyTarget: MutableState<MessageEntity?>,
        showChatAttachmentActions: MutableState<Boolean>,
    ) {
        // Leaving first raises the generation, so a prepare still running from an earlier
        // openConversation drops its result.
        leaveConversation(
            fullscreenMediaOpenState, conversationSelectionGeneration, voiceUiState, context, scope,
            diagnosticLogRepository, workUiState, chatReplyTarget, showChatAttachmentActions,
        )
        // Closing always clears the draft, whereas selecting the same conversation again keeps it.
        messageDraft.value = ""
        rootUiState.selectedConversationId = null
        rootUiState.selectedConversationJumpMessageId = null
        // Logs only when a conversation was open. runCatching keeps a failed log write from
        // escaping the launched coroutine.
        selectedConversation?.let { conversation ->
            scope.launch {
                runCatching {
                    diagnosticLogRepository.log("INFO", "chat", "conversation_closed", conversationId = conversation.id)
                }
            }
        }
    }

    /** Opens a conversation on the chats tab with its recent messages prepared. */
    fun `AlneMexApp$selectConversation`(
        messageDraft: MutableState<String>,
        fullscreenMediaOpenState: FullscreenMediaOpenState,
        rootUiState: AlneMexRootUiState,
        conversationSelectionGeneration: AtomicLong,
        scope: CoroutineScope,
        voiceUiState: AlneMexVoiceUiState,
        context: Context,
        diagnosticLogRepository: DiagnosticLogRepository,
        workUiState: AlneMexWorkUiState,
        chatReplyTarget: MutableState<MessageEntity?>,
        showChatAttachmentActions: MutableState<Boolean>,
        preparedConversationMessagesById: SnapshotStateMap<String, List<MessageEntity>>,
        messageRepository: MessageRepository,
        conversationId: String,
    ) {
        // Switching to another conversation clears the draft, and reselecting the current one
        // keeps it. Example: with "hi" typed in A, selecting A keeps "hi" and selecting B clears
        // it.
        if (rootUiState.selectedConversationId != conversationId) messageDraft.value = ""
        openConversation(
            fullscreenMediaOpenState, rootUiState, conversationSelectionGeneration, scope, voiceUiState,
            context, diagnosticLogRepository, workUiState, chatReplyTarget, showChatAttachmentActions,
            preparedConversationMessagesById, messageRepository, conversationId, jumpMessageId = null,
        )
    }

    /** Opens a conversation scrolled to one of its messages. */
    fun `AlneMexApp$jumpToConversationMessage`(
        fullscreenMediaOpenState: FullscreenMediaOpenState,
        rootUiState: AlneMexRootUiState,
        conversationSelectionGeneration: AtomicLong,
        scope: CoroutineScope,
        voiceUiState: AlneMexVoiceUiState,
        context: Context,
        diagnosticLogRepository: DiagnosticLogRepository,
        workUiState: AlneMexWorkUiState,
        chatReplyTarget: MutableState<MessageEntity?>,
        showChatAttachmentActions: MutableState<Boolean>,
        preparedConversationMessagesById: SnapshotStateMap<String, List<MessageEntity>>,
        messageRepository: MessageRepository,
        conversationId: String,
        messageId: Long,
    ) = openConversation(
        fullscreenMediaOpenState, rootUiState, conversationSelectionGeneration, scope, voiceUiState,
        context, diagnosticLogRepository, workUiState, chatReplyTarget, showChatAttachmentActions,
        preparedConversationMessagesById, messageRepository, conversationId, messageId,
    )

    /** Saves the contact typed on the add-contact form and opens its conversation. */
    fun `AlneMexApp$saveContact`(
        rootUiState: AlneMexRootUiState,
        conversationSelectionGeneration: AtomicLong,
        callbacks: AlneMexAppCallbacks,
        context: Context,
        network: MutableState<CoreNetwork>,
        contactRepository: ContactRepository,
        showChatAttachmentActions: MutableState<Boolean>,
        scope: CoroutineScope,
        workUiState: AlneMexWorkUiState,
    ) {
        // While a save runs, a second call returns at once. isBusy is cleared again after either
        // outcome.
        if (workUiState.isBusy) return
        workUiState.isBusy = true
        workUiState.error = null
        scope.launch {
            runCatching {
                // The conversation id comes from the resolved address, so saving the same address
                // twice leads to the same conversation.
                val resolved = resolveSavedContact(context, rootUiState, network)
                val conversationId = conversationIdForAddress(resolved.address)
                // A blank alias becomes null, and the display name then falls back to the resolved
                // hint and then to the address. Example: an alias of "  " with no hint shows the
                // address.
                val alias = rootUiState.contactAlias.trim().takeIf { it.isNotEmpty() }
                saveContact(
                    contactRepository = contactRepository,
                    cleanContactAddress = resolved.address,
                    conversationId = conversationId,
                    displayName = alias ?: resolved.displayNameHint ?: resolved.address,
                    normalizedContactAlias = alias,
                    resolvedContactAddress = resolved,
                    context = context,
                )
                // The id becomes the runCatching result, which onSuccess uses to open the
                // conversation.
                conversationId
            }.onSuccess { conversationId ->
                conversationSelectionGeneration.incrementAndGet()
                // The generation bump above makes any pending prepare stale; unlike
                // openConversation, no messages are prepared here. The jump id is cleared before
                // the id is set, so the new conversation opens with no scroll target.
                showChatAttachmentActions.value = false
                rootUiState.contactAddress = ""
                rootUiState.contactAlias = ""
                rootUiState.isContactQrScannerVisible = false
                rootUiState.selectedTab = AppTab.Chats
                rootUiState.selectedConversationJumpMessageId = null
                rootUiState.selectedConversationId = conversationId
            }.onFailure { workUiState.error = it.localizedUiError("Kontakt konnte nicht gespeichert werden.") }
            workUiState.isBusy = false
        }
    }

    /**
     * Sends the typed draft (as a reply when a reply target is set) to the open conversation over
     * the chosen route: fast inline or the chain outbox. A peer on the Kasia-compatible route gets
     * no reply payload; the overlay says so. A failed send puts the text back into the draft.
     */
    fun `AlneMexApp$sendCurrentMessage`(
        selectedConversation: ConversationEntity?,
        voiceUiState: AlneMexVoiceUiState,
        voiceOwnerProjection: AlneMexVoiceOwnerProjection,
        chatSyncCoordinator: AlneMexChatSyncCoordinator,
        context: Context,
        chatAttachmentController: ChatAttachmentController,
        workUiState: AlneMexWorkUiState,
        scope: CoroutineScope,
        diagnosticLogRepository: DiagnosticLogRepository,
        chatAttachmentUiState: MutableState<ChatAttachmentUiState>,
        messageDraft: MutableState<String>,
        repository: WalletRepository,
        database: AlneMexDatabase,
        wallet: MutableState<WalletSummary?>,
        chatReplyTarget: MutableState<MessageEntity?>,
        fastConversationUiStreams: FastConversationUiStreams,
        activeUploadProgress: MutableState<Map<String, ChatUploadProgressModel>>,
        chatSendUseCase: ChatSendUseCase,
        chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
        showChatAttachmentActions: MutableState<Boolean>,
        fastTextSendUseCase: FastTextSendUseCase,
        rootUiState: AlneMexRootUiState,
        routeMode: FastSendRouteMode,
    ) {
        // With no open conversation, nothing is sent.
        val conversation = selectedConversation ?: return
        // The open chat's voice draft goes before any text.
        if (voiceOwnerProjection.hasDraft && voiceOwnerProjection.visibleOwnerScope == AlneMexVoiceOwnerScope.direct(conversation.id)) {
            // With a voice draft but no wallet loaded, the call returns, keeping the draft and the
            // reply target.
            val current = wallet.value ?: return
            // If the reply snapshot cannot be built, it becomes null, and the voice message goes
            // out without a reply rather than failing.
            val reply = chatReplyTarget.value?.let { target ->
                runCatching { buildPersistentChatReplyReferenceSnapshot(context, target, chatAttachmentUiState.value.bubbleState(target.id)) }.getOrNull()
            }
            // The reply target is cleared before the launch, so the quote leaves the input at
            // once.
            chatReplyTarget.value = null
            workUiState.error = null
            scope.launch {
                runCatching {
                    // Fast route mode maps to fastMode = true; Chain maps to false.
                    sendDirectVoiceDraft(
                        conversation, current, reply, routeMode == FastSendRouteMode.Fast, context, scope, voiceUiState, workUiState,
                        chatAttachmentController, chatAttachmentUiState, diagnosticLogRepository, repository, database, chatSendUseCase,
                    )
                }.onFailure { workUiState.error = it.localizedUiError("Sprachnachricht konnte nicht gesendet werden.") }
            }
            // Returns so the typed text stays in the draft and is not sent along with the voice
            // message.
            return
        }
        // The draft is trimmed, so whitespace-only text sends nothing.
        val text = messageDraft.value.trim()
        if (text.isEmpty() || wallet.value == null) return
        val replyTarget = chatReplyTarget.value
        // A reply counts only when the target has a non-blank txId. Example: a target whose txId
        // is blank or null is sent as plain text.
        val replyTxId = replyTarget?.txId?.trim()?.takeIf { it.isNotEmpty() }
        // When the coordinator blocks the reply payload for this conversation, the call returns
        // before anything is cleared, so the draft and reply target stay as they were.
        if (replyTxId != null && chatSyncCoordinator.blocksUnsupportedKasiaPayload(conversation)) return
        // The payload is the built reply payload when a reply tx id exists, and the bare trimmed
        // text otherwise.
        val payload = replyTxId?.let {
            AlneMexChatPayload.buildReplyPayload(
                targetTxId = it,
                text = text,
                quotedText = replyTarget.overviewPreviewText,
                quotedSenderAddress = replyTarget.senderAddress,
                quotedCreatedAtMillis = replyTarget.createdAtMillis,
            )
        } ?: text
        // Inputs are cleared before sending, so the user can type the next message while this one
        // is in flight.
        messageDraft.value = ""
        chatReplyTarget.value = null
        showChatAttachmentActions.value = false
        workUiState.error = null
        scope.launch {
            runCatching {
                // Fast sends the payload inline; Chain goes through the contextual chain send with
                // the outbox coordinator.
                when (routeMode) {
                    FastSendRouteMode.Fast -> fastTextSendUseCase.sendInlineText(conversation, payload)
                    FastSendRouteMode.Chain -> sendContextualChatPayload(
                        chatSendUseCase, context, scope, diagnosticLogRepository, chatOutboxUiCoordinator,
                        conversation, payload,
                    )
                }
            }.onFailure { error ->
                if (messageDraft.value.isEmpty() && rootUiState.selectedConversationId == conversation.id) {
                    // The text is restored only when nothing new has been typed and the same
                    // conversation is still open, so a newer draft is never overwritten.
                    messageDraft.value = text
                }
                // The error is shown whether or not the draft was restored.
                workUiState.error = error.localizedUiError("Nachricht konnte nicht gesendet werden.")
            }
        }
    }

    /**
     * Takes the direct chat's voice draft (VoiceDraftSender) and sends it as an accepted attachment
     * with its length and waveform: uploaded to the relay, then as a Fast or chain message. A send
     * that does not complete gives the draft back (VoiceDraftRestorer) and throws.
     */
    private suspend fun sendDirectVoiceDraft(
        conversation: ConversationEntity,
        wallet: WalletSummary,
        reply: AlneMexReplyReferenceSnapshot?,
        fastMode: Boolean,
        context: Context,
        scope: CoroutineScope,
        voiceUiState: AlneMexVoiceUiState,
        workUiState: AlneMexWorkUiState,
        chatAttachmentController: ChatAttachmentController,
        chatAttachmentUiState: MutableState<ChatAttachmentUiState>,
        diagnosticLogRepository: DiagnosticLogRepository,
        repository: WalletRepository,
        database: AlneMexDatabase,
        chatSendUseCase: ChatSendUseCase,
    ) {
        // Takes the draft owned by this direct chat and returns a snapshot with its file, duration
        // and waveform bars.
        val snapshot = VoiceDraftSender(
            voiceUiState, workUiState, chatAttachmentController, context, scope, diagnosticLogRepository, chatAttachmentUiState,
        )(AlneMexVoiceOwnerScope.direct(conversation.id))
        // A fresh lower-case UUID ties the single file to its voice metadata in
        // voiceMetadataByUploadId.
        val uploadId = UUID.randomUUID().toString().lowercase(Locale.US)
        // The result is captured rather than thrown, so the draft can be restored before
        // rethrowing.
        val result = runCatching {
            // The file goes out as a FileProvider content URI, with an empty caption and the
            // Standard quality tier.
            createAndRunPersistedDirectAttachmentRecovery(
                context, conversation, listOf(FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", snapshot.file)),
                listOf(uploadId), ChatAttachmentCaptionSnapshot(""), reply, ChatWalletProvenance.from(wallet), ChatMediaQualityTier.Standard,
                fastMode, null, repository, database, chatSendUseCase,
                voiceMetadataByUploadId = mapOf(uploadId to ChatAcceptedAttachmentVoiceMetadata(snapshot.durationMillis, snapshot.waveformBars)),
            )
        }
        // Only Completed finishes the draft. Any other result, or an exception, gives the draft
        // back.
        if (result.getOrNull() == ChatAcceptedAttachmentRecoveryRunResult.Completed) {
            VoiceDraftSendCompleter(voiceUiState, scope, diagnosticLogRepository)(snapshot)
        } else {
            VoiceDraftRestorer(voiceUiState, scope, diagnosticLogRepository)(snapshot)
            // Rethrows the caught exception. For a result other than Completed it throws an
            // IllegalStateException carrying the result's text, so the caller's onFailure shows
            // the voice error.
            throw result.exceptionOrNull() ?: IllegalStateException(result.getOrNull().toString())
        }
    }

    private fun openConversation(
        fullscreenMediaOpenState: FullscreenMediaOpenState,
        rootUiState: AlneMexRootUiState,
        conversationSelectionGeneration: AtomicLong,
        scope: CoroutineScope,
        voiceUiState: AlneMexVoiceUiState,
        context: Context,
        diagnosticLogRepository: DiagnosticLogRepository,
        workUiState: AlneMexWorkUiState,
        chatReplyTarget: MutableState<MessageEntity?>,
        showChatAttachmentActions: MutableState<Boolean>,
        preparedConversationMessagesById: SnapshotStateMap<String, List<MessageEntity>>,
        messageRepository: MessageRepository,
        conversationId: String,
        jumpMessageId: Long?,
    ) {
        // Captures the generation this selection owns.
        val generation = leaveConversation(
            fullscreenMediaOpenState, conversationSelectionGeneration, voiceUiState, context, scope,
            diagnosticLogRepository, workUiState, chatReplyTarget, showChatAttachmentActions,
        )
        // The tab and jump id are set before the conversation id, so the selection becomes visible
        // with its scroll target already in place.
        rootUiState.selectedTab = AppTab.Chats
        rootUiState.selectedConversationJumpMessageId = jumpMessageId
        rootUiState.selectedConversationId = conversationId
        scope.launch {
            // first() takes a single emission. A failed read leaves nothing prepared, and the
            // conversation opens without prepared rows.
            val messages = runCatching { messageRepository.observeRecentMessages(conversationId).first() }
                .getOrNull() ?: return@launch
            // A later selection owns the prepared rows.
            if (conversationSelectionGeneration.get() == generation) {
                // Example: selecting A (generation 5) and then B (generation 6) before A's rows
                // arrive makes A's load see 6 ≠ 5 and drop its rows.
                preparedConversationMessagesById[conversationId] = messages
            }
        }
    }

    /**
     * Ends what belongs to the open conversation (fullscreen media, its voice recording, reply and
     * attachment menu) and returns the new selection generation.
     */
    private fun leaveConversation(
        fullscreenMediaOpenState: FullscreenMediaOpenState,
        conversationSelectionGeneration: AtomicLong,
        voiceUiState: AlneMexVoiceUiState,
        context: Context,
        scope: CoroutineScope,
        diagnosticLogRepository: DiagnosticLogRepository,
        workUiState: AlneMexWorkUiState,
        chatReplyTarget: MutableState<MessageEntity?>,
        showChatAttachmentActions: MutableState<Boolean>,
    ): Long {
        // Every leave bumps the generation, including a close, so every prepare still running
        // becomes stale.
        val generation = conversationSelectionGeneration.incrementAndGet()
        fullscreenMediaOpenState.dismiss()
        // Only an active recording is paused. The owner is captured now, so the pause targets the
        // recording of the chat being left even though it runs later.
        voiceUiState.ownerScope?.takeIf { voiceUiState.isRecording }?.let { owner ->
            scope.launch {
                pauseVoiceRecordingForNavigation(owner, voiceUiState, context, scope, diagnosticLogRepository)
            }
        }
        chatReplyTarget.value = null
        showChatAttachmentActions.value = false
        // Clears the chat issue overlay, so an issue from the left chat does not show in the next
        // one.
        workUiState.chatIssueOverlay = null
        return generation
    }
}
