/*
 * Turns an accepted contact invite into an outgoing contact request. It opens the database and
 * wallet repository, picks a route, and makes sure a transport conversation with the invite owner
 * exists, reviving a deleted one if needed. On the chain route it enqueues a request through
 * ChatSendUseCase and broadcasts the outbox messages in the background. On the fast route it
 * builds an open contact-request payload and sends it as a fast control message. The conversation
 * id is returned in both cases; on the chain route the broadcast's outcome is not part of that
 * result.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.enqueueDirectContextualPushHint
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.fast.FastContactInviteBootstrapUseCase
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the contact request an invite asks for and returns the owner's conversation id. The route
 * (chain or fast) follows the wallet's KAS balance and the invite; a chain request is queued and
 * broadcast in [scope], a fast one is handed to the broker before this returns. A deep-link claim
 * binds the chain request to its dispatch id and admission time.
 */
internal suspend fun sendContactInviteRequest(
    appContext: Context,
    invite: ContactInviteV2,
    alias: String,
    message: String,
    wallet: WalletSummary?,
    contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    scope: CoroutineScope,
    deepLinkClaim: ContactInviteDispatchClaim?,
): String {
    // Every repository and use case here is built fresh for each call from this one database.
    val database = AlneMexDatabaseProvider.get(appContext)
    val walletRepository = WalletRepository(appContext, database)
    // The route depends on the fast-push build flag, the cached send mode for the wallet, the KAS
    // balance checker and the invite. loadActiveWallet lets the selector compare the wallet now
    // active with the one that is expected.
    val route = selectContactInviteRequestRoute(
        invite = invite,
        fastPushEnabled = AlneMexRuntimeBuildConfig.fastPushEnabled,
        automaticRouteMode = cachedAutomaticSendRouteMode(wallet?.address),
        expectedWallet = wallet,
        kasBalanceChecker = contactRequestKasBalanceChecker,
        loadActiveWallet = { walletRepository.loadWallet() },
    )
    // The route check has already failed without a wallet.
    val sender = requireNotNull(wallet)
    // Trimming and lowercasing with Locale.US gives the same owner key whatever the device locale,
    // so Turkish dotted and dotless i cannot change it. Both the conversation id and the peer
    // address are built from this key.
    val owner = invite.ownerAddress.trim().lowercase(Locale.US)
    val conversationRepository = ConversationRepository(database)
    // With allowDeletedRevival, an invite to a contact whose chat was deleted brings that
    // conversation back instead of failing.
    val conversation = ensureContactRequestTransportConversation(
        database = database,
        conversationRepository = conversationRepository,
        id = conversationIdForAddress(owner),
        peerAddress = owner,
        alias = alias.trim().ifEmpty { invite.ownerDisplayName },
        allowDeletedRevival = true,
    )
    // A blank local display name becomes null, so no empty name is sent.
    val requesterName = AlneMexProfileStore(appContext).loadLocal(sender.address).displayName.ifBlank { null }
    // An empty or whitespace-only message is sent as no message at all.
    val requestMessage = message.trim().ifEmpty { null }
    when (route) {
        ContactInviteRequestRoute.Chain -> {
            val messageRepository = MessageRepository(database)
            val outboxRepository = OutboxRepository(database)
            // Without a deep-link claim, the dispatch id and the minimum block time are both null.
            val enqueued = ChatSendUseCase(
                walletRepository = walletRepository,
                messageRepository = messageRepository,
                outboxRepository = outboxRepository,
                conversationRepository = conversationRepository,
                contactRequestRepository = ContactRequestRepository(database),
                contactPreferencesStore = ContactChatPreferencesStore(appContext),
            ).enqueueContactRequest(
                conversation = conversation,
                requesterDisplayName = requesterName,
                localeIdentifier = Locale.getDefault().toLanguageTag(),
                inviteId = invite.inviteId,
                inviteMode = invite.mode,
                inviteAutoAccept = invite.allowsAutoAccept,
                requestMessage = requestMessage,
                inviteChainDispatchId = deepLinkClaim?.chainDispatchId,
                minimumRequestBlockTimeMillis = deepLinkClaim?.admissionEpochMillis,
            )
            // If enqueueing produced no outbox messages, nothing is broadcast.
            if (enqueued.outboxMessages.isNotEmpty()) {
                val broadcast = ChatOutboxBroadcastUseCase(
                    context = appContext,
                    outboxRepository = outboxRepository,
                    messageRepository = messageRepository,
                    sentReadReceiptRepository = SentReadReceiptRepository(SyncStateRepository(database)),
                )
                // Launched in the caller's scope, so this function returns before the broadcast
                // finishes. Each relay event also queues a contextual push hint.
                scope.launch {
                    broadcast.broadcast(enqueued.outboxMessages, enqueued.wallet, emptyMap()) { relayEvent ->
                        enqueueDirectContextualPushHint(appContext, relayEvent)
                    }
                }
            }
        }
        ContactInviteRequestRoute.Fast -> {
            val payload = ContactRequestPayloadCodec.buildOpen(
                requestKey = "",
                requesterAddress = sender.address,
                targetAddress = owner,
                requesterDisplayName = requesterName,
                purpose = "contact_invite_v2",
                inviteId = invite.inviteId,
                inviteMode = invite.mode,
                inviteAutoAccept = invite.allowsAutoAccept,
                requestMessage = requestMessage,
            )
            // The fast route returns only after this call, which hands the request to the broker.
            val result = FastContactInviteBootstrapUseCase(walletRepository).sendContactControl(conversation, payload)
            // An unusable result throws IllegalStateException with a localized message. The
            // conversation ensured above stays in place.
            check(result.isUsable) { alnemexText("Kontaktanfrage konnte nicht gesendet werden.") }
        }
    }
    // The id comes from the ensured conversation, whichever route was taken.
    return conversation.id
}
