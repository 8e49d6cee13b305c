/*
 * Sends two kinds of compatibility signal to chat peers: a modern push probe through the presence
 * push manager, and a signed AlneMex capability invite sent as a contextual chat payload through
 * the outbox. ContactChatPreferencesStore holds each peer's schedule, so every path asks it
 * whether a send is due and marks the send before attempting it.
 * retryPendingModernCompatibilityDiscovery sweeps address-only contacts in bulk. repairConnection
 * forces a probe through ensureRouteHealth, which first records the deterministic contextual
 * aliases and then calls maybeSend. ensureAutomaticDiscovery applies the chat's route preferences
 * and then tries both the probe and the invite.
 */
package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContextualAliasRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.push.AlneMexPresencePushManager
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds no per-call state; the mutex and the preferences store are the only things shared between
 * calls.
 */
object ModernCompatibilityProbeSender {
    private const val tag = "AlneMexModernProbe"
    /**
     * Serializes whole retry sweeps, so a second sweep sees the sent marks left by the first
     * instead of probing the same due peers in parallel.
     */
    private val pendingDiscoveryRetryMutex = Mutex()

    /**
     * Returns how many probes were sent without throwing. It returns 0 when outbound push is not
     * allowed or no stored wallet has a decodable address. Returning from withContext inside
     * withLock still releases the mutex.
     */
    internal suspend fun retryPendingModernCompatibilityDiscovery(
        context: Context,
        reason: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Int = withContext(Dispatchers.IO) {
        pendingDiscoveryRetryMutex.withLock {
            val appContext = context.applicationContext
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPermissionGate.outboundAllowed) return@withContext 0
            val database = AlneMexDatabaseProvider.get(appContext)
            // The own address gets the same trim-and-lowercase treatment as the candidates, so the
            // self-exclusion below compares like with like.
            val ownAddress = WalletRepository(appContext, database).loadStoredWallet()
                ?.address
                ?.trim()
                ?.lowercase()
                ?.takeIf { KaspaAddress.decode(it) != null }
                ?: return@withContext 0
            val preferences = ContactChatPreferencesStore(appContext)
            val contacts = database.contactDao().listContacts()
            // Normalizing before distinct means two contacts whose stored addresses differ only in
            // case or surrounding spaces count as one peer. Addresses that fail to decode are
            // dropped, as is the wallet's own address. For example, three address-only contacts,
            // one of them the own address and two that differ only in case, give one candidate.
            val candidates = contacts
                .asSequence()
                .filter { it.connectionKind == ContactConnectionKind.AddressOnly }
                .map { it.address.trim().lowercase() }
                .filter { it != ownAddress && KaspaAddress.decode(it) != null }
                .distinct()
                .toList()
            var sent = 0
            for (peerAddress in candidates) {
                // Each peer's own retry schedule decides whether it is due, as an address-only
                // contact.
                if (!preferences.shouldRetryPendingModernProbe(peerAddress, nowMillis = nowMillis, isAddressOnlyContact = true)) continue
                // Refreshes the gate before every send because push availability can change during
                // a long sweep. Once it is closed, break skips all remaining peers rather than
                // testing each one.
                AlneMexPushAvailabilityRuntime.refresh(appContext)
                if (!AlneMexPushPermissionGate.outboundAllowed) break
                try {
                    AlneMexPresencePushManager.sendModernProbe(appContext, peerAddress)
                    sent += 1
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    Log.w(tag, "Failed to retry pending modern compatibility discovery", error)
                }
            }
            // Nothing is logged when no probe went out. The peers field counts all candidates, not
            // just those that were due, so peers=5; retried=1 is a normal result. The reason is
            // cut to 64 characters.
            if (sent > 0) {
                DiagnosticLogRepository(database).log(
                    level = "INFO",
                    category = "compatibility",
                    event = "pending_modern_discovery_retried",
                    details = "reason=${reason.take(64)}; peers=${candidates.size}; retried=$sent",
                )
            }
            // This value is the result of both withLock and withContext, and so becomes the
            // function's return value.
            sent
        }
    }

    /**
     * Builds the conversation in memory from the given fields. A blank displayName becomes a null
     * alias, and the current time is used as the creation time. The call always forces the probe,
     * so the peer's schedule cannot suppress a manual repair.
     */
    suspend fun repairConnection(
        context: Context,
        peerAddress: String,
        conversationId: String,
        displayName: String? = null,
        reason: String = "manual_connection_repair",
    ): Boolean {
        val now = System.currentTimeMillis()
        val conversation = ConversationEntity(
            id = conversationId,
            peerAddress = peerAddress,
            alias = displayName?.takeIf { it.isNotBlank() },
            createdAtMillis = now,
            lastMessageAtMillis = null,
        )
        return ensureRouteHealth(
            context = context,
            conversation = conversation,
            reason = reason,
            forceProbe = true,
        )
    }

    /**
     * Returns false with no probe when no wallet is stored or the trimmed peer address is empty.
     * The alias step is best effort: any failure there is logged at DEBUG, and maybeSend still
     * runs, so the result reflects only whether a probe was sent.
     */
    suspend fun ensureRouteHealth(
        context: Context,
        conversation: ConversationEntity,
        reason: String = "manual_connection_repair",
        forceProbe: Boolean = false,
    ): Boolean {
        val appContext = context.applicationContext
        val database = AlneMexDatabaseProvider.get(appContext)
        val wallet = WalletRepository(appContext).loadStoredWallet() ?: return false
        val peerAddress = conversation.peerAddress.trim()
        if (peerAddress.isEmpty()) return false
        val preferences = ContactChatPreferencesStore(appContext)
        runCatching {
            // Aliases are derived from the wallet's private key and the peer address, so the same
            // pair gives the same aliases on every call. Storing them in both the preferences
            // store and the alias repository is therefore idempotent.
            val aliases = NativeAlneMexCore.deriveContextualAliases(
                privateKeyHex = wallet.privateKeyHex,
                peerAddress = peerAddress,
            )
            preferences.rememberDeterministicAliases(
                address = peerAddress,
                myAlias = aliases.myAlias,
                theirAlias = aliases.theirAlias,
            )
            val contextualAliases = ContextualAliasRepository(database)
            val myAliasChanged = contextualAliases.upsertAlias(
                peerAddress,
                aliases.myAlias,
                reason,
            )
            val theirAliasChanged = contextualAliases.upsertAlias(
                peerAddress,
                aliases.theirAlias,
                reason,
            )
            // Re-registration with the push service is queued only when at least one upsert
            // reports a change. Repeated repairs with aliases already known enqueue nothing.
            if (myAliasChanged || theirAliasChanged) {
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context = appContext,
                    reason = "deterministic_contextual_alias_learned",
                )
            }
        }.onFailure { error ->
            DiagnosticLogRepository(database).log(
                level = "DEBUG",
                category = "transport",
                event = "modern_route_alias_normalize_failed",
                conversationId = conversation.id,
                details = error.message.orEmpty().take(180),
            )
        }
        return maybeSend(
            context = appContext,
            conversation = conversation,
            reason = reason,
            force = forceProbe,
        )
    }

    /**
     * Worked cases: a Kasia-forced chat returns false for every contact kind. A chat with a
     * non-address-only contact that is AlneMex-forced, or that does not prefer the
     * Kasia-compatible route, also returns false. An address-only contact that is AlneMex-forced
     * goes on to both sends.
     */
    suspend fun ensureAutomaticDiscovery(
        context: Context,
        conversation: ConversationEntity,
        reason: String = "auto_alnemex_discovery",
    ): Boolean {
        val appContext = context.applicationContext
        val preferences = ContactChatPreferencesStore(appContext)
        val chatPreferences = preferences.load(conversation.peerAddress)
        val database = AlneMexDatabaseProvider.get(appContext)
        val contact = ContactRepository(database).getContact(conversation.peerAddress)
        // A peer with no stored contact counts as not address-only, so it must pass the preference
        // check.
        val isAddressOnlyContact = contact?.connectionKind == ContactConnectionKind.AddressOnly
        // A Kasia-forced chat never gets automatic discovery. Address-only contacts skip the
        // AlneMex-forced and route-preference check that other contacts must pass.
        if (chatPreferences.isKasiaForced) return false
        if (!isAddressOnlyContact && (chatPreferences.isAlneMexForced || !chatPreferences.prefersKasiaCompatibleRoute)) {
            return false
        }

        // Both senders run into separate values before they are combined, so the invite is still
        // attempted when the probe was sent; a direct || would skip it.
        val sentModernProbe = maybeSendModernPushProbe(
            context = appContext,
            conversation = conversation,
            preferences = preferences,
            reason = reason,
            isAddressOnlyContact = isAddressOnlyContact,
        )
        val sentAlnemexInvite = maybeSendAlneMexInvite(
            context = appContext,
            conversation = conversation,
            preferences = preferences,
            reason = reason,
            isAddressOnlyContact = isAddressOnlyContact,
        )
        return sentModernProbe || sentAlnemexInvite
    }

    /**
     * Unless force is set, the peer's schedule must say a probe is due. The sent mark is written
     * before the push, so if sendModernProbe throws, the mark stays, the exception reaches the
     * caller and no log entry is written.
     */
    suspend fun maybeSend(
        context: Context,
        conversation: ConversationEntity,
        reason: String = "modern_probe",
        force: Boolean = false,
    ): Boolean {
        val appContext = context.applicationContext
        val preferences = ContactChatPreferencesStore(appContext)
        val now = System.currentTimeMillis()
        // This schedule check passes no contact kind, unlike maybeSendModernPushProbe, so the
        // store's default for isAddressOnlyContact applies.
        if (!force && !preferences.shouldSendModernProbe(conversation.peerAddress, now)) {
            return false
        }
        val database = AlneMexDatabaseProvider.get(appContext)
        preferences.markModernProbeSent(conversation.peerAddress, now)
        AlneMexPresencePushManager.sendModernProbe(appContext, conversation.peerAddress)
        DiagnosticLogRepository(database).log(
            level = "INFO",
            category = "transport",
            event = "modern_push_probe_out",
            conversationId = conversation.id,
            details = "peer=${conversation.peerAddress.take(32)}; reason=$reason; force=$force",
        )
        return true
    }

    /**
     * Same sequence as maybeSend, without force, and the contact kind is passed to the schedule
     * check. It logs the same event, without the force field.
     */
    private suspend fun maybeSendModernPushProbe(
        context: Context,
        conversation: ConversationEntity,
        preferences: ContactChatPreferencesStore,
        reason: String,
        isAddressOnlyContact: Boolean,
    ): Boolean {
        val now = System.currentTimeMillis()
        if (!preferences.shouldSendModernProbe(
                conversation.peerAddress,
                now,
                isAddressOnlyContact = isAddressOnlyContact,
            )
        ) {
            return false
        }
        preferences.markModernProbeSent(conversation.peerAddress, now)
        val appContext = context.applicationContext
        AlneMexPresencePushManager.sendModernProbe(appContext, conversation.peerAddress)
        val database = AlneMexDatabaseProvider.get(appContext)
        DiagnosticLogRepository(database).log(
            level = "INFO",
            category = "transport",
            event = "modern_push_probe_out",
            conversationId = conversation.id,
            details = "peer=${conversation.peerAddress.take(32)}; reason=$reason",
        )
        return true
    }

    /**
     * Sends the invite only when the peer's invite schedule says it is due and a wallet is stored.
     */
    private suspend fun maybeSendAlneMexInvite(
        context: Context,
        conversation: ConversationEntity,
        preferences: ContactChatPreferencesStore,
        reason: String,
        isAddressOnlyContact: Boolean,
    ): Boolean {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        if (!preferences.shouldSendAlneMexInvite(
                conversation.peerAddress,
                now,
                isAddressOnlyContact = isAddressOnlyContact,
            )
        ) {
            return false
        }
        val database = AlneMexDatabaseProvider.get(appContext)
        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadStoredWallet() ?: return false
        // The mark is written before the invite text is built. If building returns null, the
        // function returns false, and the peer stays marked until its schedule allows another
        // invite.
        preferences.markAlneMexInviteSent(conversation.peerAddress, now)
        val inviteText = AlneMexCapabilityInvite.buildInvitationText(
            senderAddress = wallet.address,
            recipientAddress = conversation.peerAddress,
            sentAtMillis = now,
            signer = walletRepository::signRawUtf8,
        ) ?: return false

        val outboxRepository = OutboxRepository(database)
        val messageRepository = MessageRepository(database)
        return runCatching {
            val chatUseCase = ChatSendUseCase(
                walletRepository = walletRepository,
                messageRepository = messageRepository,
                outboxRepository = outboxRepository,
                conversationRepository = ConversationRepository(database),
                contactRequestRepository = ContactRequestRepository(database),
                contactPreferencesStore = preferences,
            )
            // The returned receipt carries both the queued outbox message and the wallet to sign
            // with, and the broadcast below uses both.
            val selfSyncReceipt = chatUseCase.enqueueContextualPayload(conversation, inviteText, false)
            // The broadcast gets 90 000 ms, that is 90 seconds.
            val broadcastUseCase = ChatOutboxBroadcastUseCase(
                context = appContext,
                outboxRepository = outboxRepository,
                messageRepository = messageRepository,
                sentReadReceiptRepository = SentReadReceiptRepository(SyncStateRepository(database)),
                timeoutMillis = 90_000L,
            )
            // Only this one message is broadcast, and it carries no read-receipt markers.
            val summary = broadcastUseCase.broadcast(
                messages = listOf(selfSyncReceipt.outboxMessage),
                wallet = selfSyncReceipt.wallet,
                readReceiptMarkers = emptyMap(),
            )
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "transport",
                event = "alnemex_invite_out",
                conversationId = conversation.id,
                messageId = selfSyncReceipt.outboxMessage.id,
                txId = summary.lastTxId,
                details = "peer=${conversation.peerAddress.take(32)}; sent=${summary.sentCount}; reason=$reason",
            )
            // The invite counts as sent only if the broadcast summary reports at least one message
            // sent. A queued but unsent invite returns false.
            summary.sentCount > 0
        }.onFailure { error ->
            if (error is CancellationException) throw error
            DiagnosticLogRepository(database).log(
                level = "DEBUG",
                category = "transport",
                event = "alnemex_invite_out_failed",
                conversationId = conversation.id,
                details = error.message.orEmpty().take(180),
            )
        }.getOrDefault(false)
    }
}
