package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Charsets

internal class ContextualMessageLocalIngestor internal constructor(
    private val contactPreferencesStore: ContactChatPreferencesStore? = null,
    private val onAlneMexCapabilityInviteVerified: (suspend (String) -> Unit)? = null,
) {
    private companion object

    private fun isStableVisibleAlneMexMessage(parsedPayload: ParsedAlneMexChatPayload?): Boolean {
        val payload = parsedPayload ?: return false
        if (payload.isInternal) return false
        // Type is normalized so padding or case differences do not let push or indexer payloads
        // through.
        val payloadType = payload.payloadType.trim().lowercase(Locale.ROOT)
        return !payloadType.startsWith("alnemex/push-") &&
            !payloadType.startsWith("alnemex/indexer-")
    }

    private fun isDeletedContactReactivationPayload(
        parsedPayload: ParsedAlneMexChatPayload?,
        plaintext: String?,
    ): Boolean {
        // Blank plaintext never reactivates a deleted contact.
        if (plaintext.isNullOrBlank()) return false
        if (parsedPayload?.kind == AlneMexChatPayloadKind.Internal) return false
        return !ContactRequestPayloadCodec.isContactRequestType(parsedPayload?.type)
    }

    private fun rememberProtocolSignal(
        peerAddress: String,
        alias: String?,
        decrypted: DecryptedKasiaPayload?,
        parsedPayload: ParsedAlneMexChatPayload?,
        observedAtMillis: Long,
    ) {
        val store = contactPreferencesStore ?: return
        // Blank addresses record nothing.
        val address = peerAddress.trim().takeIf(String::isNotEmpty) ?: return
        when (decrypted?.type) {
            KasiaPayloadType.Handshake ->
                store.markKasiaSignal(address, alias, observedAtMillis, "handshake")
            KasiaPayloadType.Payment ->
                store.markKasiaSignal(address, alias, observedAtMillis, "payment")
            else -> {
                val hasAlneMexAlias = alias?.let { value ->
                    value.contains("__kbp1") ||
                        value.contains("__kbs1") ||
                        value.contains("__push") ||
                        value.contains("__silent")
                } == true
                // Any parsed payload counts as modern except visible text/plain; internal
                // text/plain still counts. This comparison is case-sensitive, unlike the one in
                // isStableVisibleAlneMexMessage.
                val parsedPayloadIsModern = parsedPayload != null &&
                    !(parsedPayload.payloadType == "text/plain" && !parsedPayload.isInternal)
                if (hasAlneMexAlias || parsedPayloadIsModern) {
                    store.markModernAlneMexSignal(
                        peerAddress = address,
                        alias = alias,
                        observedAtMillis = observedAtMillis,
                        reason = if (hasAlneMexAlias) "modern_alias_seen" else "modern_payload_seen",
                    )
                    // A modern signal takes precedence, so the base-alias plainText mark below is
                    // skipped.
                    return
                }
                if (
                    decrypted?.type == KasiaPayloadType.ContextualMessage &&
                    alias.isKasiaBaseAlias() &&
                    parsedPayload?.payloadType == "text/plain"
                ) {
                    store.markKasiaSignal(address, alias, observedAtMillis, "plainText")
                }
            }
        }
    }

    private suspend fun applyAlneMexCapabilityInvite(
        content: String,
        alias: String?,
        conversationId: String,
        peerAddress: String,
        walletAddress: String,
        sourceTxId: String,
        updatedAtMillis: Long,
    ): Boolean {
        val store = contactPreferencesStore ?: return false
        val expectedPublicKey = publicKeyHexFromAddress(peerAddress) ?: return false
        val verified = AlneMexCapabilityInvite.isVerified(
            content = content,
            peerAddress = peerAddress,
            expectedWalletAddress = walletAddress,
        ) { signableUtf8, signatureHex ->
            runCatching {
                NativeAlneMexCore.verifyRawUtf8Schnorr(
                    publicKeyOrAddress = expectedPublicKey,
                    signableUtf8 = signableUtf8,
                    signatureHex = signatureHex,
                )
            }.getOrDefault(false)
        }
        if (!verified) return false
        // The chain-verified mark is written only after the signature check passes, and the
        // callback runs after the mark is stored.
        store.markModernAlneMexSignal(
            peerAddress = peerAddress,
            alias = alias,
            observedAtMillis = updatedAtMillis,
            reason = "alnemex_chain_invite",
            chainVerified = true,
        )
        onAlneMexCapabilityInviteVerified?.invoke(peerAddress)
        return true
    }

    private fun conversationIdForAddress(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
        // Trimming and lowercasing first makes case or whitespace variants of one address share an
        // id; the id keeps the first 24 hex characters, which are the first 12 bytes of the
        // SHA-256 digest.
        return "peer_" + digest.joinToString(separator = "") { "%02x".format(it) }.take(24)
    }

    // Values above 10^10 are taken as milliseconds already; smaller ones as seconds.
    private fun blockTimeToMillis(blockTime: Long?): Long =
        blockTime?.let { value -> if (value > 10_000_000_000L) value else value * 1_000L }
            ?: System.currentTimeMillis()
}
