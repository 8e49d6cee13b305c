/*
 * Prepares and sends a contact invite through the FAST push transport. sendContactControl loads
 * the wallet, opens a contact invite send session, and runs prepare and then send inside that one
 * session. Callers that already hold a session can instead call prepareContactRequestOpen and
 * sendPreparedContactRequestOpen separately. Preparation resolves the receiver public key,
 * encrypts the encoded payload on the IO dispatcher and builds an inline envelope. The prepared
 * dispatch carries its session, and sending refuses to proceed if that session is no longer
 * current. The transport's wake result is copied into a ContactInviteBootstrapResult.
 */
package com.alnemex.android.fast

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKasiaEncryptedMessage
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.wallet.ContactInviteSendSession
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val fastContactInviteBootstrapAckType: String = "fast_contact_invite_bootstrap_ack"
const val fastContactInvitePayloadKind: String = "contact-invite"
/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
 */
private const val fastContactInviteTtlMillis: Long = 7L * 24L * 60L * 60L * 1_000L

/**
 * Accepts only 64 lowercase hex characters, which is 32 bytes. Uppercase input fails, which is why
 * prepareContactControl lowercases an override before testing it.
 */
internal fun isHexPublicKey(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Returns lowercase hex for the two public key address types. Returns null for script hash
 * addresses and for addresses that fail to decode.
 */
internal fun publicKeyHexFromAddress(address: String): String? {
    val decoded = KaspaAddress.decode(address) ?: return null
    return when (decoded.type) {
        KaspaAddressType.PubKey, KaspaAddressType.PubKeyEcdsa ->
            decoded.payload.joinToString("") { "%02x".format(it) }
        KaspaAddressType.ScriptHash -> null
    }
}

/**
 * encryptPayload receives the receiver public key hex first and the encoded payload second.
 * nowMillis supplies the creation time when no override is given.
 */
class FastContactInviteBootstrapUseCase(
    private val walletRepository: WalletRepository,
    private val transport: FastPushTransport = FastPushClient(),
    private val encryptPayload: suspend (String, String) -> NativeKasiaEncryptedMessage = NativeAlneMexCore::encryptKasiaUtf8,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    data class ContactInviteBootstrapResult(
        val accepted: Boolean,
        val deduped: Boolean,
        val fastMessageId: String,
        val targetCount: Int,
        val deliveryMode: String,
    ) {
        /**
         * A deduplicated result is usable even when accepted is false.
         * FastContactInviteDeliveryPolicy maps a usable result to Accepted only when its id
         * matches the prepared id.
         */
        val isUsable: Boolean
            get() = accepted || deduped

        /**
         * A result can be usable and still report zero targets, so this is separate from isUsable.
         */
        val reachedLiveTarget: Boolean
            get() = targetCount > 0
    }

    // No creation time override is passed, so the envelope is stamped with nowMillis() at
    // preparation time.
    internal suspend fun prepareContactRequestOpen(
        conversation: ConversationEntity,
        payload: String,
        session: ContactInviteSendSession,
        preparedFastMessageId: String,
        recipientPublicKeyHexOverride: String? = null,
    ): PreparedContactInviteDispatch {
        return prepareContactControl(
            conversation = conversation,
            payload = payload,
            session = session,
            preparedFastMessageId = preparedFastMessageId,
            recipientPublicKeyHexOverride = recipientPublicKeyHexOverride,
            createdAtMillisOverride = null,
        )
    }

    internal suspend fun sendPreparedContactRequestOpen(
        prepared: PreparedContactInviteDispatch,
    ): ContactInviteBootstrapResult {
        return sendPreparedContactControl(prepared)
    }

    // The prepared id defaults to a fresh random id. Each call without an explicit id is therefore
    // a distinct message, not a retry of an earlier one.
    suspend fun sendContactControl(
        conversation: ConversationEntity,
        payload: String,
        recipientPublicKeyHexOverride: String? = null,
        preparedFastMessageId: String = FastContactInviteEnvelopePlanner.newFastMessageId(),
        createdAtMillis: Long? = null,
    ): ContactInviteBootstrapResult {
        val wallet = walletRepository.loadWallet()
            ?: error("Wallet fehlt.")
        // Prepare and send run inside the same session block, so the isCurrent checks in both
        // steps test the same session object.
        return walletRepository.withContactInviteSendSession(wallet) { session ->
            prepareContactControl(
                conversation = conversation,
                payload = payload,
                session = session,
                preparedFastMessageId = preparedFastMessageId,
                recipientPublicKeyHexOverride = recipientPublicKeyHexOverride,
                createdAtMillisOverride = createdAtMillis,
            ).let { dispatch -> sendPreparedContactControl(dispatch) }
        }
    }

    internal suspend fun prepareContactControl(
        conversation: ConversationEntity,
        payload: String,
        session: ContactInviteSendSession,
        preparedFastMessageId: String,
        recipientPublicKeyHexOverride: String?,
        createdAtMillisOverride: Long?,
    ): PreparedContactInviteDispatch {
        // Runs before any parsing or encryption, so a disallowed send fails before the payload is
        // touched.
        FastPushOutboundPolicy.requireAllowed()
        check(session.isCurrent) { "Wallet session changed before Fast contact prepare." }
        val trimmedPayload = payload.trim()
        require(trimmedPayload.isNotBlank()) { "Kontaktanfrage fehlt." }
        val senderWalletAddress = session.walletAddress.trim().lowercase()
        // A blank or whitespace-only id trims to empty and fails require with
        // IllegalArgumentException.
        val fastMessageId = preparedFastMessageId.trim().lowercase().also { messageId ->
            require(messageId.length > 0) { "Fast message ID fehlt." }
        }
        val peerAddress = conversation.peerAddress.trim().lowercase()
        // An override wins only if it is 64 hex characters after trimming and lowercasing. An
        // invalid override silently falls back to the key decoded from the peer address. If
        // neither source yields a key, the call throws.
        val receiverPublicKey = recipientPublicKeyHexOverride
            ?.trim()
            ?.lowercase()
            ?.takeIf(::isHexPublicKey)
            ?: publicKeyHexFromAddress(peerAddress)
            ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
        // The payload first goes through the codec's encodeIfNeeded, and that result, not the raw
        // trimmed text, is what gets encrypted for the receiver key.
        val encryptedPayload = AlneMexPayloadCodec.encodeIfNeeded(trimmedPayload)
        // Keeps the encryption call off the caller's dispatcher.
        val encrypted = withContext(Dispatchers.IO) {
            encryptPayload(receiverPublicKey, encryptedPayload)
        }
        val createdAtMillis = createdAtMillisOverride ?: nowMillis()
        // Rejects an override or clock reading of 0 or less. A valid value also anchors the
        // envelope's seven-day expiry.
        require(createdAtMillis > 0L) { "Fast Kontaktzeit ist ungueltig." }
        val envelope = FastContactInviteEnvelopePlanner.inlineEnvelope(
            senderWalletAddress,
            peerAddress,
            encrypted.encryptedHex,
            receiverPublicKey,
            createdAtMillis,
            fastMessageId,
        )

        // Rechecked after the encryption suspension. A session that stopped being current while
        // the call was suspended aborts here with IllegalStateException instead of producing a
        // dispatch.
        check(session.isCurrent) { "Wallet session changed during Fast contact prepare." }
        return PreparedContactInviteDispatch(
            fastMessageId = fastMessageId,
            envelope = envelope,
            session = session,
        )
    }

    internal suspend fun sendPreparedContactControl(
        prepared: PreparedContactInviteDispatch,
    ): ContactInviteBootstrapResult {
        check(prepared.session.isCurrent) { "Wallet session changed before Fast contact dispatch." }

        // fastMessageId is taken from the transport result, not from prepared.fastMessageId. This
        // lets FastContactInviteDeliveryPolicy treat a mismatched id as DeliveryUnknown.
        val result = transport.sendWake(prepared.envelope.toWakeRequest())
        return ContactInviteBootstrapResult(
            accepted = result.accepted,
            deduped = result.deduped,
            fastMessageId = result.fastMessageId,
            targetCount = result.targetCount,
            deliveryMode = result.deliveryMode,
        )
    }

    // Ties a built envelope to the session it was prepared in, so sendPreparedContactControl can
    // reject it once that session stops being current.
    internal data class PreparedContactInviteDispatch(
        val fastMessageId: String,
        internal val envelope: FastMessageEnvelope,
        internal val session: ContactInviteSendSession,
    )
}
