/*
 * Keeps chat translations for display in Compose state and lets the chat screen translate incoming
 * messages and outgoing drafts. ChatTranslationController wraps a ChatTranslationRuntime, built
 * from three stores and a signer backed by the wallet repository, and keeps one presentation per
 * message id. The top-level functions launch controller work from the chat screen, swallow or log
 * its failures, and send a draft only once any needed translation has produced text.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatTranslationPresentationStore
import com.alnemex.android.chat.ChatTranslationRuntime
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.AlneMexTranslationBypassPolicy
import com.alnemex.android.chat.OutgoingChatTranslation
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatTranslationController(
  context: Context,
  private val walletRepository: WalletRepository,
) {
  /**
   * The signer lambda turns a null signature from signRawUtf8 into an IllegalStateException, so
   * any runtime call that needs a signature fails when no wallet can sign.
   */
  private val runtime = ChatTranslationRuntime(
    settingsStore = ChatTranslationSettingsStore(context.applicationContext),
    contactPreferencesStore = ContactChatPreferencesStore(context.applicationContext),
    presentationStore = ChatTranslationPresentationStore(context.applicationContext),
  ) { signableMessage ->
    walletRepository.signRawUtf8(signableMessage) ?: error("No active wallet can sign the translation request.")
  }

  /**
   * The map is never changed in place: each update swaps in a new map built with + or -, and that
   * assignment to Compose state triggers recomposition.
   */
  private val presentationsState = mutableStateOf<Map<Long, ChatTranslationPresentation>>(emptyMap())
  val presentations: Map<Long, ChatTranslationPresentation> get() = presentationsState.value

  private fun setPresentations(value: Map<Long, ChatTranslationPresentation>) {
    presentationsState.value = value
  }

  suspend fun refreshCached(
    conversation: ConversationEntity?,
    messages: List<MessageEntity>,
    wallet: WalletSummary?,
  ) {
    // If either the conversation or the wallet is missing, all shown translations are cleared
    // rather than kept from an earlier chat.
    if (conversation == null || wallet == null) {
      setPresentations(emptyMap())
      return
    }
    // Cache lookups run on the IO dispatcher. Messages with no cached presentation are dropped by
    // mapNotNull, so the new map holds only hits and replaces the old one entirely.
    val values = withContext(Dispatchers.IO) {
      messages.mapNotNull { message ->
        runtime.cachedPresentationFor(message, conversation, wallet)?.let { presentation -> message.id to presentation }
      }.toMap()
    }
    setPresentations(values)
  }

  suspend fun autoTranslateDisplayed(
    conversation: ConversationEntity,
    message: MessageEntity,
    wallet: WalletSummary,
  ) {
    // A message that should bypass translation loses any stored presentation, so an earlier
    // translation is no longer shown for it.
    if (runtime.shouldBypassIncoming(message)) {
      setPresentations(presentations - message.id)
      return
    }
    // A null result leaves the map as it is, including any earlier presentation for this message.
    val presentation = runtime.autoTranslateIncomingIfNeeded(conversation, message, wallet) ?: return
    setPresentations(presentations + (message.id to presentation))
  }

  suspend fun translateMessage(
    conversation: ConversationEntity,
    message: MessageEntity,
    wallet: WalletSummary,
  ): ChatTranslationPresentation? {
    if (runtime.shouldBypassIncoming(message)) {
      setPresentations(presentations - message.id)
      return null
    }
    // A null result returns null and leaves the map unchanged. Exceptions from the runtime reach
    // the caller, where translateChatMessageFromChat catches them.
    val presentation = runtime.translateIncomingMessage(conversation, message, wallet) ?: return null
    setPresentations(presentations + (message.id to presentation))
    return presentation
  }

  suspend fun translatedOutgoingTextIfNeeded(
    conversation: ConversationEntity,
    text: String,
    wallet: WalletSummary,
  ): String = runtime.translatedOutgoingTextIfNeeded(conversation, text, wallet)

  fun shouldTranslateOutgoing(conversation: ConversationEntity, wallet: WalletSummary): Boolean =
    runtime.shouldTranslateOutgoing(conversation, wallet)

  fun shouldBypassTranslation(text: String): Boolean = AlneMexTranslationBypassPolicy.shouldBypass(text)

  suspend fun prepareOutgoingTranslation(
    conversation: ConversationEntity,
    text: String,
    wallet: WalletSummary,
  ): OutgoingChatTranslation? = runtime.prepareOutgoingTranslation(conversation, text, wallet)
}

/**
 * The controller is rebuilt only when context or walletRepository changes, and it always gets the
 * application context.
 */
@Composable
internal fun rememberChatTranslationController(
    context: Context,
    walletRepository: WalletRepository,
): ChatTranslationController = remember(context, walletRepository) {
    ChatTranslationController(context.applicationContext, walletRepository)
}

internal fun translateDisplayedMessagesFromChat(
    controller: ChatTranslationController,
    scope: CoroutineScope,
    conversation: ConversationEntity,
    wallet: WalletSummary?,
    candidates: List<VisibleReadReceiptCandidate>,
) {
    val activeWallet = wallet ?: return
    // Without a wallet or any candidates, no coroutine is launched.
    if (candidates.isEmpty()) return
    scope.launch {
        // A failure on one message does not stop the remaining ones.
        candidates.forEach { candidate ->
            runCatching {
                controller.autoTranslateDisplayed(
                    conversation = conversation,
                    message = candidate.message,
                    wallet = activeWallet,
                )
            }
        }
    }
}

internal fun translateChatMessageFromChat(
    controller: ChatTranslationController,
    scope: CoroutineScope,
    conversation: ConversationEntity?,
    wallet: WalletSummary?,
    message: MessageEntity,
    setError: (String?) -> Unit,
    logDiagnostic: (level: String, area: String, action: String, target: String, durationMs: Long?, errorType: String?, errorMessageSummary: String) -> Unit,
) {
    // The action is ignored unless the shown conversation is the message's own, so a translation
    // can't be requested under another chat.
    val activeConversation = conversation?.takeIf { it.id == message.conversationId } ?: return
    val activeWallet = wallet ?: return
    scope.launch {
        runCatching {
            // The returned presentation is not used here, because translateMessage has already
            // stored it in the controller's state.
            controller.translateMessage(activeConversation, message, activeWallet)
        }.onFailure { throwable ->
            setError(throwable.localizedUiError("Uebersetzung fehlgeschlagen."))
            logDiagnostic(
                "WARN",
                "translation",
                "translation_failed",
                activeConversation.id,
                null,
                null,
                DiagnosticLogSanitizer.errorSummary(throwable),
            )
        }
    }
}

internal fun sendTranslatedMessageDraftFromChat(
    controller: ChatTranslationController,
    conversation: ConversationEntity?,
    wallet: WalletSummary?,
    draft: String,
    replyTarget: MessageEntity?,
    setMessageDraft: (String) -> Unit,
    setReplyTarget: (MessageEntity?) -> Unit,
    setShowAttachmentActions: (Boolean) -> Unit,
    buildReplyPayload: (MessageEntity, String) -> String,
    logDiagnostic: (level: String, area: String, action: String, target: String, durationMs: Long?, errorType: String?, errorMessageSummary: String) -> Unit,
    runWalletAction: (suspend () -> Unit) -> Unit,
    sendContextualChatPayload: suspend (ConversationEntity, String) -> Unit,
) {
    val activeConversation = conversation ?: return
    // The draft is trimmed first, so whitespace-only input sends nothing, and the trimmed text is
    // what gets translated and sent.
    val plainDraft = draft.trim()
    if (plainDraft.isBlank()) return
    // A reply target from another conversation is dropped, so the message is sent without reply
    // framing.
    val activeReplyTarget = replyTarget?.takeIf { it.conversationId == activeConversation.id }
    runWalletAction {
        // The wallet is checked inside the wallet action, so a missing wallet only ends that
        // action and leaves the draft unchanged.
        val activeWallet = wallet ?: return@runWalletAction
        // Bypassed text, or a chat with outgoing translation turned off, is sent as typed with no
        // translation call.
        val outboundText = if (
            controller.shouldBypassTranslation(plainDraft) ||
            !controller.shouldTranslateOutgoing(activeConversation, activeWallet)
        ) {
            plainDraft
        } else {
            // A thrown error is logged and becomes null. The null check below then logs a second
            // entry, so a failure writes both outgoing_translation_failed and
            // outgoing_translation_no_result.
            val translation = runCatching {
                controller.prepareOutgoingTranslation(activeConversation, plainDraft, activeWallet)
            }.onFailure { throwable ->
                logDiagnostic(
                    "WARN",
                    "translation",
                    "outgoing_translation_failed",
                    activeConversation.id,
                    null,
                    null,
                    DiagnosticLogSanitizer.errorSummary(throwable),
                )
            }.getOrNull()
            if (translation == null) {
                logDiagnostic(
                    "WARN",
                    "translation",
                    "outgoing_translation_no_result",
                    activeConversation.id,
                    null,
                    null,
                    "message_not_sent",
                )
                // Returning here sends nothing and keeps the draft and reply target, so the user
                // can try again.
                return@runWalletAction
            }
            translation.translatedText
        }
        val payloadToSend = if (activeReplyTarget != null) {
            // The reply payload wraps the text after translation, so the reply carries the
            // translated text.
            buildReplyPayload(activeReplyTarget, outboundText)
        } else {
            outboundText
        }
        // The draft, reply target and attachment menu are reset before sendContextualChatPayload
        // runs, so they are already cleared even if sending then fails.
        setMessageDraft("")
        setReplyTarget(null)
        setShowAttachmentActions(false)
        sendContextualChatPayload(activeConversation, payloadToSend)
    }
}
