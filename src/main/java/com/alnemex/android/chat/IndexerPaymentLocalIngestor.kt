/*
 * Turns one indexer payment into a stored chat message, creating or refreshing the peer's contact
 * and conversation along the way. ingest picks the peer address from the direction and hashes it
 * into a conversation id. For inbound payments it decrypts the payload through the wallet
 * repository and records a payment signal in the optional preferences store. Contact and
 * conversation are upserted before the message is written. The message body is a stored or
 * decrypted payload when one is present and non-blank, otherwise a JSON summary built by
 * paymentPayloadJson.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.wallet.WalletRepository
import java.math.BigDecimal
import java.security.MessageDigest
import org.json.JSONObject

class IndexerPaymentLocalIngestor(
    private val contactRepository: ContactRepository,
    private val conversationRepository: ConversationRepository,
    private val messageRepository: MessageRepository,
    private val walletRepository: WalletRepository,
    private val contactPreferencesStore: ContactChatPreferencesStore? = null,
) {
    /**
     * Returns 1 when addOrReplacePushPlaceholder reports an insert and 0 otherwise, including when
     * the peer is missing or blank or the thread was deleted locally. Any direction other than
     * "outbound" takes the sender as peer, but only "inbound" decrypts the payload.
     */
    suspend fun ingest(payment: IndexerPayment, walletAddress: String, direction: String): Int {
        val normalizedDirection = direction.trim().lowercase()
        val peerAddress = when (normalizedDirection) {
            "outbound" -> payment.receiver
            else -> payment.sender ?: return 0
        }.trim()
        if (peerAddress.isEmpty()) return 0

        // Peer addresses that differ only in letter case or surrounding spaces map to the same
        // conversation id.
        val conversationId = conversationIdForAddress(peerAddress)
        val createdAtMillis = blockTimeToMillis(payment.blockTime)
        // Looked up before any write, so an outbound payment can keep the payload already stored
        // for this transaction.
        val existing = messageRepository.getByTxId(payment.txId)
        val decryptedPayment = if (normalizedDirection == "inbound") {
            // Falls back to the plain message text when messagePayload is null.
            walletRepository.decryptKasiaPayload(payment.messagePayload ?: payment.message)
        } else {
            null
        }
        val senderAlias = decryptedPayment?.alias?.takeIf { it.isNotBlank() }
        if (normalizedDirection == "inbound") {
            // Recorded before the deleted-thread check, so the signal is kept even when the
            // message itself is dropped below.
            contactPreferencesStore?.markKasiaSignal(
                address = peerAddress,
                alias = senderAlias,
                observedAtMillis = createdAtMillis,
                payloadClass = "payment",
            )
        }
        // True only for inbound payloads that decrypt to the Payment type; these skip the
        // deleted-thread filter.
        val unsolicitedPaymentRequest = normalizedDirection == "inbound" &&
            decryptedPayment?.type == KasiaPayloadType.Payment

        // Entries for a locally deleted thread are dropped, except incoming payment requests.
        if (!unsolicitedPaymentRequest &&
            conversationRepository.isLocallyDeleted(conversationId, peerAddress)
        ) return 0

        // connectionKind is AddressOnly only for such payment requests and null for everything
        // else.
        contactRepository.upsertContact(
            address = peerAddress,
            alias = senderAlias,
            connectionKind = ContactConnectionKind.AddressOnly.takeIf { unsolicitedPaymentRequest },
        )
        conversationRepository.upsertConversation(
            id = conversationId,
            peerAddress = peerAddress,
            alias = senderAlias,
            lastMessageAtMillis = createdAtMillis,
        )

        // Outbound keeps a non-blank stored payload, and inbound prefers non-blank decrypted
        // plaintext; either one falls back to the generated JSON.
        val payload = when (normalizedDirection) {
            "outbound" -> existing?.payload?.ifBlank { null } ?: paymentPayloadJson(payment, createdAtMillis)
            else -> decryptedPayment?.plaintext?.ifBlank { null } ?: paymentPayloadJson(payment, createdAtMillis)
        }
        // Outbound messages are attributed to the local wallet address, and inbound ones to the
        // peer.
        val senderAddress = if (normalizedDirection == "outbound") walletAddress else peerAddress
        val inserted = messageRepository.addOrReplacePushPlaceholder(
            conversationId = conversationId,
            senderAddress = senderAddress,
            txId = payment.txId,
            payload = payload,
            payloadType = "alnemex/indexer-payment",
            direction = normalizedDirection,
            createdAtMillis = createdAtMillis,
        )
        return if (inserted) 1 else 0
    }

    private fun paymentPayloadJson(payment: IndexerPayment, createdAtMillis: Long): String {
        // Zero, negative or missing amounts leave out both amount fields.
        val amount = payment.amount?.takeIf { it > 0L }
        val json = JSONObject()
            .put("type", "payment")
            .put("message", payment.message?.trim().orEmpty())
            .put("timestamp", createdAtMillis)
            .put("version", 1)
        if (amount != null) {
            json.put("amountSompi", amount.toString())
            // Shifts sompi eight places to whole units, so 150000000 becomes "1.5" and 100000000
            // becomes "1".
            json.put("amount", BigDecimal(amount).movePointLeft(8).stripTrailingZeros().toPlainString())
        }
        return json.toString()
    }

    private fun conversationIdForAddress(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(address.trim().lowercase().toByteArray(Charsets.UTF_8))
        val hash = bytes.joinToString("") { "%02x".format(it) }
        // Keeps the first 24 hex characters, which is 96 bits of the SHA-256 digest.
        return "peer_${hash.take(24)}"
    }

    private fun blockTimeToMillis(blockTime: Long?): Long {
        return when {
            blockTime == null -> System.currentTimeMillis()
            // Values above ten billion are taken as milliseconds already, and smaller ones as
            // seconds, so 1700000000 becomes 1700000000000; a null time uses the current clock.
            blockTime > 10_000_000_000L -> blockTime
            else -> blockTime * 1000L
        }
    }
}
