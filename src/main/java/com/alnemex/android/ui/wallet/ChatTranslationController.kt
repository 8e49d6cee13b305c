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

internal class ChatTranslationController(
  context: Context,
  private val walletRepository: WalletRepository,
) {
  /**
   * The stores get the application context, and the constructor's context is never kept as a
   * field. Signing is delegated to the wallet repository.
   */
  private val runtime = ChatTranslationRuntime(
    settings = ChatTranslationSettingsStore(context.applicationContext),
    preferences = ContactChatPreferencesStore(context.applicationContext),
    presentations = ChatTranslationPresentationStore(context.applicationContext),
  ) { signableMessage -> walletRepository.signRawUtf8(signableMessage) }

  /**
   * Every update assigns a new map built with + or -, so observers of this state see each change
   * as a whole replacement.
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
    // With no conversation or wallet, all presentations are cleared rather than left from an
    // earlier chat.
    if (conversation == null || wallet == null) {
      setPresentations(emptyMap())
      return
    }
    // Cache lookups run on the IO dispatcher. Messages without a cached presentation are left out,
    // and a repeated message id keeps its last entry.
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
    // A bypassed message loses any earlier presentation, so it shows untranslated.
    if (runtime.shouldBypassIncoming(message)) {
      setPresentations(presentations - message.id)
      return
    }
    // A null result leaves any existing entry for this message unchanged.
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
    // Null is returned both for bypass and for no translation.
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
  ): OutgoingChatTranslation = runtime.prepareOutgoingTranslation(conversation, text, wallet)
}
