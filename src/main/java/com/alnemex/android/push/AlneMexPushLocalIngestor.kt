/*
 * Turns an incoming push into local chat state: a decrypted message or payment when the push
 * carries enough data, otherwise a placeholder row. The payload-based ingest first tries
 * ingestContextualPayload, which either decrypts a contextual message and hands it to
 * ContextualMessageLocalIngestor, or sends payments to ingestPaymentPayload or
 * ingestPaymentMetadataPayload. A null from that attempt falls through to the string-based ingest,
 * which writes a localized placeholder whose payload type starts with "alnemex/push-". Each path
 * loads the wallet and drops self-authored pushes first. Each path derives the same hashed peer
 * conversation id from the sender and logs a diagnostic entry for the outcome.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContextualMessageLocalIngestor
import com.alnemex.android.chat.DirectChatReceiveDecryptor
import com.alnemex.android.chat.IndexerContextualMessage
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime
import com.alnemex.android.wallet.identity.WalletIdentityRotationAvailability
import java.security.MessageDigest
import org.json.JSONObject

object AlneMexPushLocalIngestor {
    /**
     * Gate for every path: only these push types are processed. The string-based ingest trims and
     * lowercases the type before checking it. The contextual path checks payload.type as it
     * arrives.
     */
    private val chatLikeTypes = setOf("contextual", "contextual_control", "payment", "audio", "voice", "image", "photo", "video", "file", "pdf", "media")
    /**
     * This is chatLikeTypes without "contextual_control" and "payment". It names the user-content
     * types that get no placeholder while identity rotation is enabled.
     */
    private val identityUserPlaceholderTypes = setOf("contextual", "audio", "voice", "image", "photo", "video", "file", "pdf", "media")

    /**
     * postCommitEffects reaches only ContextualMessageLocalIngestor. If the contextual attempt
     * rejects the push for any reason, such as a missing payload, failed decryption or the wrong
     * envelope type, the placeholder path still runs with the same type, txId and sender.
     */
    suspend fun ingest(
        context: Context,
        payload: AlneMexPushPayload,
        postCommitEffects: AlneMexPushPostCommitEffectSink? = null
    ): AlneMexPushIngestResult {
        ingestContextualPayload(context, payload, postCommitEffects)?.let { return it }
        return ingest(context, payload.type, payload.txId, payload.sender)
    }

    /**
     * Every rejection returns AlneMexPushIngestResult(null, false). A conversation id is returned
     * only after the peer passes the trust check and the local-deletion check, and a placeholder
     * has been attempted.
     */
    suspend fun ingest(context: Context, type: String, txId: String?, sender: String?): AlneMexPushIngestResult {
        val normalizedType = type.trim().lowercase()
        // Example: type " Audio " becomes "audio" and passes. "text", a blank txId or a blank
        // sender ends here with no database access.
        if (normalizedType !in chatLikeTypes || txId.isNullOrBlank() || sender.isNullOrBlank()) {
            return AlneMexPushIngestResult(null, false)
        }
        val appContext = context.applicationContext
        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadWallet() ?: return AlneMexPushIngestResult(null, false)
        // A push whose sender the policy matches to the wallet's own address writes no rows.
        if (AlneMexPushProcessingPolicy.isSelfAuthored(wallet.address, sender)) return AlneMexPushIngestResult(null, false)
        if (
            normalizedType in identityUserPlaceholderTypes &&
            WalletIdentityRotationAvailability.isEnabled(
                configuration = walletRepository.walletV2EffectiveConfiguration(),
                network = wallet.network
            )
        ) {
            // No push placeholders for user messages while identity rotation is enabled.
            return AlneMexPushIngestResult(null, false)
        }

        val senderAddress = sender.trim()
        // conversationIdForAddress trims and lowercases again, so "Kaspa:QX" and "kaspa:qx" map to
        // the same conversation.
        val conversationId = conversationIdForAddress(senderAddress)
        val timestamp = System.currentTimeMillis()
        val database = AlneMexDatabaseProvider.get(context.applicationContext)

        val normalizedTxId = txId.trim()
        // The trust check comes before any contact, conversation or message write, so an unknown
        // sender leaves only a diagnostic entry. Sender addresses in logs are cut to 32
        // characters.
        if (!AlneMexPushPeerTrust.isTrustedPeer(database, senderAddress)) {
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "push",
                event = "push_ignored_undecryptable_unknown_peer",
                txId = normalizedTxId,
                details = "type=$normalizedType; sender=${senderAddress.take(32)}"
            )
            return AlneMexPushIngestResult(null, false)
        }

        val conversations = ConversationRepository(database)
        // A conversation the user deleted locally is not recreated by a push.
        if (conversations.isLocallyDeleted(conversationId, senderAddress)) {
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "push",
                event = "push_ignored_deleted_peer",
                txId = normalizedTxId,
                details = "type=$normalizedType; sender=${senderAddress.take(32)}"
            )
            return AlneMexPushIngestResult(null, false)
        }

        // The conversation gets no last-message time here; real content sets it when it arrives.
        ContactRepository(database).upsertContact(senderAddress)
        conversations.upsertConversation(
            id = conversationId,
            peerAddress = senderAddress
        )

        // The placeholder gets payload type "alnemex/push-<type>". That prefix is what the other
        // paths test to tell a placeholder from a real message.
        val placeholderText = pushPlaceholderText(normalizedType)
        // The returned flag becomes placeholderInserted in the result and is also written to the
        // log.
        val insertedPlaceholder = MessageRepository(database).addInboundPushPlaceholderIfMissing(
            conversationId = conversationId,
            senderAddress = senderAddress,
            txId = normalizedTxId,
            payload = placeholderText,
            payloadType = "alnemex/push-$normalizedType",
            createdAtMillis = timestamp
        )
        DiagnosticLogRepository(database).log(
            level = "INFO",
            category = "push",
            event = "push_placeholder_allowed_known_peer",
            txId = normalizedTxId,
            details = "type=$normalizedType; sender=${senderAddress.take(32)}; inserted=$insertedPlaceholder"
        )
        return AlneMexPushIngestResult(
            conversationId = conversationId,
            placeholderInserted = insertedPlaceholder,
        )
    }

    // Stable conversation id: first 24 hex chars of SHA-256 over the normalized address.
    private fun conversationIdForAddress(address: String): String {
        // SHA-256 gives 32 bytes, which is 64 hex characters. take(24) keeps the first 12 bytes,
        // so every id is "peer_" plus 24 characters, 29 in all.
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(address.trim().lowercase().toByteArray(Charsets.UTF_8))
        // "%02x" pads each byte to two digits and prints negative bytes unsigned. Example: 0x0a
        // gives "0a" and -1 gives "ff".
        return "peer_" + bytes.joinToString(separator = "") { value -> "%02x".format(value) }.take(24)
    }

    /**
     * Only payment, contextual, contextual_control and audio have their own text. image, video,
     * file, pdf, media, voice and photo all get the generic else text. Each text goes through
     * alnemexText.
     */
    private fun pushPlaceholderText(type: String): String = when (type) {
        "payment" -> alnemexText("Kaspa Zahlung empfangen. Vollstaendige Synchronisierung folgt.")
        "contextual" -> alnemexText("Neue verschluesselte Nachricht empfangen. Vollstaendige Synchronisierung folgt.")
        "contextual_control" -> alnemexText("AlneMex Echtzeit-Signal empfangen. Vollstaendige Synchronisierung folgt.")
        "audio" -> alnemexText("Sprachnachricht empfangen. Vollstaendige Synchronisierung folgt.")
        else -> alnemexText("AlneMex Push empfangen. Vollstaendige Synchronisierung folgt.")
    }


    /**
     * Returns null to mean "not handled here", which lets the public ingest fall back to the
     * placeholder path. A non-null result means this path took the push, even when nothing new was
     * inserted.
     */
    private suspend fun ingestContextualPayload(
        context: Context,
        payload: AlneMexPushPayload,
        postCommitEffects: AlneMexPushPostCommitEffectSink?
    ): AlneMexPushIngestResult? {
        if (payload.type !in chatLikeTypes) return null
        // The txId is lowercased here, so the message key, the getByTxId lookup and the logs all
        // use the lowercased form.
        val normalizedTxId = payload.txId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val sender = payload.sender?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val encryptedPayload = payload.contextualPayload?.trim()?.takeIf { it.isNotEmpty() }
            ?: return if (payload.type == "payment") ingestPaymentMetadataPayload(context, payload, normalizedTxId, sender) else null
        // The transport envelope is parsed only to pick the route. Payment envelopes go to full
        // payment handling, and anything but a contextual message is left to the placeholder path.
        val parsed = KasiaPayload.parseTransport(encryptedPayload)
        if (parsed.type == KasiaPayloadType.Payment) {
            return ingestPaymentPayload(context, payload, encryptedPayload, normalizedTxId, sender)
        }
        if (parsed.type != KasiaPayloadType.ContextualMessage) return null

        // Both the route alias and the display body must be non-blank. They are passed on
        // hex-encoded in the IndexerContextualMessage below.
        val alias = parsed.alias?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val displayBody = parsed.body?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        val appContext = context.applicationContext
        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadWallet() ?: return null
        if (AlneMexPushProcessingPolicy.isSelfAuthored(wallet.address, sender)) return null

        // The binding joins the wallet's own address, the recipient the push names explicitly, the
        // sender and the alias. The decryptor uses it to pick the key context. A null decryption
        // below returns null, so a placeholder is written instead.
        val receiveBinding = DirectChatReceiveDecryptor.contextualBinding(
            legacyRecipientAddress = wallet.address,
            explicitRecipientAddress = payload.recipientAddress,
            senderAddress = sender,
            routeAlias = alias
        )
        val decryption = DirectChatReceiveDecryptor.decrypt(
            walletRepository = walletRepository,
            payload = encryptedPayload,
            binding = receiveBinding
        ) ?: return null
        val normalizedPayload = decryption.normalizedPayload
        val chatPayload = decryption.parsedPayload
        // Internal payloads have no visible row. They are still counted as resolved so that no
        // fallback is reported for them.
        val internalOnly = chatPayload.kind == AlneMexChatPayloadKind.Internal
        val hasVisibleForegroundPayload = !internalOnly
        val database = AlneMexDatabaseProvider.get(appContext)
        val messages = MessageRepository(database)
        val conversations = ConversationRepository(database)
        val contacts = ContactRepository(database)
        val receipts = MessageReceiptRepository(database)
        val contactRequests = ContactRequestRepository(database)
        val contactRequestQuarantine = ContactRequestQuarantineRepository(database)
        val groups = GroupRepository(database)
        // The ingestor gets every repository and store it may write to, and ingest returns the
        // number of rows it inserted. Insertion happens inside ingest; this method only reads the
        // count.
        val inserted = ContextualMessageLocalIngestor(
            appContext = appContext,
            contactRepository = contacts,
            conversationRepository = conversations,
            messageRepository = messages,
            receiptRepository = receipts,
            contactRequestRepository = contactRequests,
            contactRequestQuarantineRepository = contactRequestQuarantine,
            groupRepository = groups,
            relayDataServerSettingsStore = RelayDataServerSettingsStore(appContext),
            profileStore = AlneMexProfileStore(appContext),
            contactPreferencesStore = ContactChatPreferencesStore(appContext),
            inboundIdentityResolver = WalletIdentityDirectChatRuntime.inboundResolver(appContext, WalletAddressSurface.Push),
            // The payload was decrypted above and is handed to ingest as it is.
            decryptPayload = { normalizedPayload },
            postCommitEffectSink = postCommitEffects
        ).ingest(
            message = IndexerContextualMessage(
                normalizedTxId,
                sender,
                alias,
                Hex.encode(alias.toByteArray(Charsets.UTF_8)),
                payload.timestamp?.toLongOrNull(),
                Hex.encode(displayBody.toByteArray(Charsets.UTF_8))
            ),
            walletAddress = wallet.address,
            peerAddress = sender,
            direction = "inbound",
            walletNetwork = wallet.network,
            decryptedPayload = normalizedPayload
        )
        // The row is read back by txId after ingest. This shows whether a real message now exists,
        // even when this call inserted nothing because it was already stored.
        val existing = messages.getByTxId(normalizedTxId)
        // The peer address comes from the stored conversation row. It is null when no message row
        // or conversation row exists.
        val peerAddress = existing?.conversationId?.let { database.conversationDao().get(it) }?.peerAddress
        // A row whose payload type starts with "alnemex/push-" is only a placeholder. Any other type
        // means the real message is already stored. If no row exists, the `== true` makes this
        // false.
        val hasVisibleMainMessage = existing?.payloadType?.startsWith(
            prefix = "alnemex/push-",
            ignoreCase = false
        )?.not() == true
        // Example: inserted=0, the only row for the txId has type "alnemex/push-contextual", and
        // the kind is not Internal. Then resolvedDirectly is false, and the WARN entry below is
        // written with fallbackSync=true.
        val resolvedDirectly = inserted > 0 || hasVisibleMainMessage || internalOnly
        val diagnostics = DiagnosticLogRepository(database)
        diagnostics.log(
            level = "INFO",
            category = "transport",
            event = "push_payload_ingested",
            txId = normalizedTxId,
            details = "type=${payload.type}; sender=${sender.take(32)}; inserted=$inserted; payloadKind=${chatPayload.kind.name}; existingVisible=$hasVisibleMainMessage; resolvedDirectly=$resolvedDirectly"
        )
        if (hasVisibleForegroundPayload && inserted == 0 && !hasVisibleMainMessage) {
            diagnostics.log(
                level = "WARN",
                category = "transport",
                event = "push_payload_direct_no_visible_insert",
                txId = normalizedTxId,
                details = "type=${payload.type}; sender=${sender.take(32)}; payloadKind=${chatPayload.kind.name}; fallbackSync=true"
            )
        }
        // Results are built by position. The conversation id falls back to the hashed sender when
        // no message row exists, and placeholderInserted is always false on this path.
        return AlneMexPushIngestResult(
            existing?.conversationId ?: conversationIdForAddress(sender),
            false,
            peerAddress,
            resolvedDirectly,
            inserted > 0,
            inserted > 0 || hasVisibleMainMessage
        )
    }


    /**
     * Handles a push whose envelope is a payment. If the wallet cannot decrypt it, the push is
     * treated as amount metadata only, using the amount fields sent beside the payload.
     */
    private suspend fun ingestPaymentPayload(
        context: Context,
        payload: AlneMexPushPayload,
        encryptedPayload: String,
        txId: String,
        sender: String
    ): AlneMexPushIngestResult? {
        val appContext = context.applicationContext
        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadWallet() ?: return null
        if (AlneMexPushProcessingPolicy.isSelfAuthored(wallet.address, sender)) return null
        // decryptKasiaPayload returning null hands over to the metadata path. A decrypted payload
        // of another type returns null, so a placeholder is written.
        val parsed = walletRepository.decryptKasiaPayload(encryptedPayload)
            ?: return ingestPaymentMetadataPayload(context, payload, txId, sender)
        if (parsed.type != KasiaPayloadType.Payment) return null
        // Parse exceptions are swallowed into null. A payload that parses but is not of kind
        // Payment also returns null.
        val alnemexPayment = parsed.plaintext.let { plaintext -> runCatching { AlneMexChatPayload.parse(plaintext) }.getOrNull() }
            ?.takeIf { it.kind == AlneMexChatPayloadKind.Payment }
            ?: return null

        val database = AlneMexDatabaseProvider.get(appContext)
        // The trust check runs after decryption but before any write, as on the placeholder path.
        if (!AlneMexPushPeerTrust.isTrustedPeer(database, sender)) {
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "push",
                event = "payment_push_ignored_unknown_peer",
                txId = txId,
                details = "sender=${sender.take(32)}"
            )
            return null
        }

        val conversationId = conversationIdForAddress(sender)
        // The push timestamp is used only if it parses to a positive number. Example: "0", "-5" or
        // "abc" all fall back to the current time.
        val timestamp = payload.timestamp?.toLongOrNull()?.takeIf { it > 0L } ?: System.currentTimeMillis()
        val alias = parsed.alias?.takeIf { it.isNotBlank() }
        // Unlike the placeholder path, a payment stamps the conversation's last-message time.
        ContactRepository(database).upsertContact(sender, alias = alias)
        val conversations = ConversationRepository(database)
        val messages = MessageRepository(database)
        conversations.upsertConversation(conversationId, sender, alias, lastMessageAtMillis = timestamp)
        // Records a payment-class signal for the sender at the same timestamp used for the
        // conversation and the message.
        ContactChatPreferencesStore(appContext).markKasiaSignal(sender, alias = alias, observedAtMillis = timestamp, payloadClass = "payment")

        // This replaces any "alnemex/push-" placeholder for the txId. The type
        // "alnemex/indexer-payment" counts as a visible message under the check below.
        val inserted = messages.addOrReplacePushPlaceholder(
            conversationId = conversationId,
            senderAddress = sender,
            txId = txId,
            payload = alnemexPayment.raw,
            payloadType = "alnemex/indexer-payment",
            direction = "inbound",
            createdAtMillis = timestamp
        )
        val existing = messages.getByTxId(txId)
        // Same prefix test as the contextual path. A row that is missing or still a placeholder
        // counts as not visible.
        val hasVisibleMainMessage = existing?.let { !it.payloadType.startsWith("alnemex/push-") } == true
        DiagnosticLogRepository(database).log(
            level = "INFO",
            category = "transport",
            event = "push_payment_payload_ingested",
            conversationId = conversationId,
            txId = txId,
            details = "sender=${sender.take(32)}; inserted=$inserted; existingVisible=$hasVisibleMainMessage"
        )
        val visibleRowState = hasVisibleMainMessage
        // Arguments in order: conversation id, placeholderInserted false, no peer address,
        // resolved, inserted, visible. resolved and visible always carry the same value here.
        return AlneMexPushIngestResult(
            conversationId,
            false,
            null,
            inserted || visibleRowState,
            inserted,
            inserted || visibleRowState
        )
    }


    /**
     * Builds a payment row from plain amount fields when there is no decryptable payload. It is
     * reached both for payment pushes without a payload and for payment envelopes the wallet could
     * not decrypt.
     */
    private suspend fun ingestPaymentMetadataPayload(
        context: Context,
        payload: AlneMexPushPayload,
        txId: String,
        sender: String
    ): AlneMexPushIngestResult? {
        val appContext = context.applicationContext
        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadWallet() ?: return null
        if (AlneMexPushProcessingPolicy.isSelfAuthored(wallet.address, sender)) return null
        val amountSompi = payload.amountSompi?.trim()?.takeIf { it.isNotEmpty() }
        val amount = payload.amount?.trim()?.takeIf { it.isNotEmpty() }
        // At least one amount field is needed. Example: amount "1.5" with no amountSompi
        // continues, but both missing returns null and leaves the push to the placeholder path.
        if (amountSompi == null && amount == null) return null

        val database = AlneMexDatabaseProvider.get(appContext)
        if (!AlneMexPushPeerTrust.isTrustedPeer(database, sender)) {
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "push",
                event = "payment_push_ignored_unknown_peer",
                txId = txId,
                details = "sender=${sender.take(32)}"
            )
            return null
        }

        val conversationId = conversationIdForAddress(sender)
        val timestamp = payload.timestamp?.toLongOrNull()?.takeIf { it > 0L } ?: System.currentTimeMillis()
        ContactRepository(database).upsertContact(sender, alias = null)
        val conversations = ConversationRepository(database)
        val messages = MessageRepository(database)
        // The alias is passed as null on both the contact and the conversation, since this path
        // has no decrypted payload to read one from.
        conversations.upsertConversation(conversationId, sender, null, lastMessageAtMillis = timestamp)
        ContactChatPreferencesStore(appContext).markKasiaSignal(sender, alias = null, observedAtMillis = timestamp, payloadClass = "payment")

        // Missing amounts are stored as empty strings. Example:
        // {"type":"payment","amount":"1.5","amountSompi":"","timestampMillis":<timestamp>}.
        val metadataText = JSONObject()
            .put("type", "payment")
            .put("amount", amount ?: "")
            .put("amountSompi", amountSompi ?: "")
            .put("timestampMillis", timestamp)
            .toString()
        // Uses the same payload type as the decrypted payment path. So this row also counts as a
        // visible message under the prefix check, and it takes the place of any placeholder for
        // the txId.
        val inserted = messages.addOrReplacePushPlaceholder(
            conversationId = conversationId,
            senderAddress = sender,
            txId = txId,
            payload = metadataText,
            payloadType = "alnemex/indexer-payment",
            direction = "inbound",
            createdAtMillis = timestamp
        )
        val existing = messages.getByTxId(txId)
        val hasVisibleMainMessage = existing?.let { !it.payloadType.startsWith("alnemex/push-") } == true
        DiagnosticLogRepository(database).log(
            level = "INFO",
            category = "transport",
            event = "push_payment_metadata_ingested",
            conversationId = conversationId,
            txId = txId,
            details = "sender=${sender.take(32)}; inserted=$inserted; existingVisible=$hasVisibleMainMessage; amountSompi=${amountSompi.orEmpty()}"
        )
        val visibleRowState = hasVisibleMainMessage
        // Same positional layout as the decrypted payment result. The conversation id is always
        // the hashed sender, and no peer address is returned.
        return AlneMexPushIngestResult(
            conversationId,
            false,
            null,
            inserted || visibleRowState,
            inserted,
            inserted || visibleRowState
        )
    }
}
