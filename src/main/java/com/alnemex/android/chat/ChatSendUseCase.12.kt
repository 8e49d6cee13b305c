package com.alnemex.android.chat

import com.alnemex.android.core.NativeContextualAliases
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import java.math.BigDecimal
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

data class SentHandshake(
    val handshakePayload: String,
    val transferTxid: String,
    val mate: String,
)

data class ResentHandshake(
    val transferTxid: String,
    val mate: String,
    val createdAtMillis: Long,
)

data class KasiaCompatibleOutgoingResult(
    val transferTxid: String,
    val payload: String,
    val baseAlias: String? = null,
    val recipientPublicKeyHex: String? = null,
    val plaintextPayload: String? = null,
    val explorerPayloadHex: String? = null,
    val contextualAlias: String? = null,
)

data class PaymentRequestQuote(
    val amountSompi: Long
)

data class PaymentTerms(
    val amountSompi: Long,
    val recipientAddress: String = ""
)

private data class SendFailureContext(
    val failureClass: String,
    val failureCode: String,
)

private class LiveTransactionSubmissionRejectedException(message: String) : IllegalStateException(message)

enum class OutgoingState {
    Pending,
    Sent,
    Failed,
    TimedOutPendingConfirmation,
}

data class ConversationSummary(
    val id: Long,
    val peerAddress: String,
    val alias: String?,
    val latestBodyPreview: String,
    val updatedAtMillis: Long,
    val unreadCount: Int,
)

data class SweepOutcome(
    val complete: Boolean,
    val totalInputSompi: Long,
    val feeSompi: Long,
    val transactionCount: Int,
)

class ChatSendUseCase(
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val contactPreferencesStore: ContactChatPreferencesStore?,
    private val outgoingQueuedTransferDao: OutgoingQueuedTransferDao = FileBackedOutgoingQueueDao,
) {
    private val retryMutex = Mutex()
    private data class BuiltOutgoingPayload(
        val transportPayload: String,
        val displayPayload: String,
        val amountSompi: Long,
    )

    data class PendingOutgoing(
        val conversation: ConversationEntity,
        val message: MessageEntity,
        val contextualAlias: String,
        val plaintextPayload: String,
        val messageJson: String,
        val baseAlias: String,
        val recipientPublicKeyHex: String,
        val explorerPayloadHex: String,
        val amountSompi: Long,
        val skipConversationTouch: Boolean,
    ) {
        // Fields are joined with colons after a fixed "ciph_msg:1" prefix. Payments use "pay"
        // instead of "comm" and append the message id and metadata hex.
        val transportPayload: String get() = "ciph_msg:1:comm:$contextualAlias:$explorerPayloadHex"
        fun transportPayloadWithMessageId(messageId: Long): String =
            "ciph_msg:1:comm:$contextualAlias:$explorerPayloadHex:$messageId"
        fun transportPayloadWithHandshakeId(handshakeId: String): String =
            "ciph_msg:1:comm:$contextualAlias:$explorerPayloadHex:$handshakeId"
        fun transportPayloadWithPaymentMetadata(messageId: Long, paymentMetadataHex: String): String =
            "ciph_msg:1:pay:$contextualAlias:$explorerPayloadHex:$messageId:$paymentMetadataHex"
    }

    private var kasiaCompatibleSubmissionOverride: (
        suspend (WalletAccountSnapshot, String, String) -> TransactionSubmissionResult
    )? = null
    private var paymentSubmissionOverride: (
        suspend (WalletAccountSnapshot, String, String, Long, String) -> TransactionSubmissionResult
    )? = null
    private var paymentRequestSubmissionOverride: (
        suspend (WalletAccountSnapshot, String, String) -> TransactionSubmissionResult
    )? = null
    /**
     * A null default means no prepared quote is available.
     */
    private var preparedPaymentQuoteOverride: suspend (String, Long, String) -> Long? = { _, _, _ -> null }
    /**
     * The default probe always reports false.
     */
    private var aiChatInitOutgoingProbeOverride:
        suspend (StoredWallet, String, String, String, String) -> Boolean = { _, _, _, _, _ -> false }

    private suspend fun deriveKasiaOutgoingBaseAlias(
        wallet: StoredWallet,
        conversation: ConversationEntity,
        explicitAlias: String? = null,
    ): String {
        // Without a preferences store, only the explicit, derived and conversation aliases can be
        // chosen.
        val preferences = contactPreferencesStore?.load(conversation.peerAddress)
        // A stored last alias that fails the base-alias check is ignored, so it cannot exclude any
        // candidate.
        val lastKasiaAlias = preferences?.lastKasiaAlias?.takeIf { isKasiaBaseAlias(it) }
        // Alias derivation runs on the IO dispatcher, keeping it off the caller's thread.
        val derived: NativeContextualAliases? = withContext(Dispatchers.IO) {
            deriveContextualAliases(wallet, conversation)
        }

        // A candidate is only usable if it differs from the alias last used with Kasia.
        fun outgoingCandidate(alias: String?): String? =
            ContextualAliasPolicy.kasiaBaseAliasOrNull(alias)?.takeIf { it != lastKasiaAlias }

        // Each preference is tried in turn, skipping any that is not a Kasia base alias or equals
        // the last one used. The final two fallbacks drop that restriction, so a repeated derived
        // alias beats throwing.
        return outgoingCandidate(explicitAlias)
            ?: outgoingCandidate(preferences?.preferredCompatibleOutgoingAlias)
            ?: preferences?.legacyOutgoingAliases.orEmpty().firstNotNullOfOrNull { outgoingCandidate(it) }
            ?: outgoingCandidate(derived?.myAlias)
            ?: outgoingCandidate(conversation.alias)
            ?: ContextualAliasPolicy.kasiaBaseAliasOrNull(derived?.myAlias)
            ?: ContextualAliasPolicy.kasiaBaseAliasOrNull(derived?.theirAlias)
            ?: throw IllegalStateException("Kasia-kompatibler Alias fehlt.")
    }

    /**
     * Returns null for undecodable addresses and for script-hash addresses, which carry no public
     * key.
     */
    fun publicKeyHexFromAddress(address: String): String? {
        val decoded = KaspaAddress.decode(address) ?: return null
        return when (decoded.type) {
            KaspaAddressType.PubKey, KaspaAddressType.PubKeyEcdsa -> Hex.encode(decoded.payload)
            KaspaAddressType.ScriptHash -> null
        }
    }

    private fun recipientOutboxPayload(
        transportPayload: String? = null,
        transportPayloadHex: String? = null,
        recipientAddress: String? = null,
        recipientAmountSompi: ULong,
        minimumFeeMultiplier: Double? = null,
        changeOutputCount: Int? = null,
        exactSweepBinding: ExactSweepOutboxBinding? = null,
    ): String {
        val payload = JSONObject()
            .put("transportPayload", transportPayload.orEmpty())
            .put("transportPayloadHex", transportPayloadHex.orEmpty())
            .put("recipientAddress", recipientAddress.orEmpty())
            .put("recipientAmountSompi", recipientAmountSompi.toString())
        // Multipliers below 1.0 or not finite are left out.
        minimumFeeMultiplier?.takeIf { it.isFinite() && it >= 1.0 }?.let {
            payload.put("minimumFeeMultiplier", it)
        }
        // Unsupported change output counts are left out rather than rejected.
        changeOutputCount?.takeIf { isSupportedPaymentChangeOutputCount(it) }?.let {
            payload.put("changeOutputCount", it)
        }
        if (exactSweepBinding != null) {
            // A binding that does not match the amount throws IllegalArgumentException, so no
            // sweep fields are written for it.
            require(exactSweepBinding.validates(recipientAmountSompi)) {
                "Invalid exact sweep binding."
            }
            payload.put("exactSweep", true)
            payload.put("sweepInputFingerprint", exactSweepBinding.inputFingerprint)
            payload.put("sweepTotalInputSompi", exactSweepBinding.totalInputSompi.toString())
            payload.put("sweepFeeSompi", exactSweepBinding.feeSompi.toString())
        }
        return payload.toString()
    }

    private fun buildPaymentJson(amountSompi: ULong, note: String, createdAtMillis: Long): String {
        // A sompi is 1e-8 KAS, so 20_000_000 gives "0.2". toPlainString keeps 1_000_000_000 as
        // "10" rather than "1E+1" after trailing zeros are stripped.
        val amount = BigDecimal(amountSompi.toString()).movePointLeft(8).stripTrailingZeros().toPlainString()
        return JSONObject()
            .put("type", "payment")
            .put("message", note.trim())
            .put("amount", amount)
            .put("amountSompi", amountSompi.toString())
            .put("timestamp", createdAtMillis)
            .put("version", 1)
            .toString()
    }

    private fun buildPaymentLocalPayload(amountSompi: ULong, note: String): String {
        val amount = BigDecimal(amountSompi.toString()).movePointLeft(8).stripTrailingZeros().toPlainString()
        val trimmedNote = note.trim()
        // A blank note yields the text without the trailing separator.
        if (trimmedNote.isBlank()) {
            return "Zahlung wird gesendet: $amount KAS"
        }
        return "Zahlung wird gesendet: $amount KAS \u00b7 $trimmedNote"
    }

    @Throws(JSONException::class)
    private fun buildAiChatInitPayload(
        walletAddress: String,
        walletAlias: String?,
        localeIdentifier: String?,
        action: String,
        requestKey: String,
        targetAddress: String,
        sentAtMillis: Long,
    ): String {
        val payload = JSONObject()
            .put("type", "ai_chat_init_v1")
            .put("walletAddress", walletAddress.trim().lowercase(Locale.ROOT))
            .put("sentAt", Instant.ofEpochMilli(sentAtMillis).toString())
            .put("action", action)
            .put("requestKey", requestKey.trim().lowercase(Locale.ROOT))
            .put("targetAddress", targetAddress.trim().lowercase(Locale.ROOT))
        // Blank alias or locale values are left out instead of being sent as empty strings.
        walletAlias?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("walletAlias", it) }
        localeIdentifier?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("locale", it) }
        return payload.toString()
    }

    companion object {
        /**
         * All four thresholds equal 20_000_000 sompi, which is 0.2 KAS.
         */
        val handshakeAmountSompi: ULong = 20_000_000uL
        val kasiaCompatibleMessageAmountSompi: ULong = 20_000_000uL
        const val kaspaPrincipalDustMinimumSompi: Long = 20_000_000L
        val sweepMinimumBalanceSompi: ULong = 20_000_000uL
        private val successfulRetryReapMutex = Mutex()
    }
}
