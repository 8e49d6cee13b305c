/*
 * Decrypts an incoming direct-chat payload for a receive binding, and builds the contextual
 * bindings used for that decryption. decrypt runs wallet decryption, then plaintext decoding, then
 * chat-payload parsing, and returns null at the first step that fails. It then applies a further
 * gate to keys whose source is not LegacyAccount0. contextualBinding decides which recipient
 * address, if any, a contextual binding should expect.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRoutingPolicy

internal object DirectChatReceiveDecryptor {
    suspend fun decrypt(
        walletRepository: WalletRepository,
        payload: String,
        binding: WalletKasiaReceiveBinding,
        allowsFastCiphertextWrapper: Boolean = false
    ): DirectChatReceiveDecryption? {
        // A null from the repository means the payload did not decrypt for this binding, so the
        // caller also gets null.
        val decrypted = walletRepository.decryptKasiaPayloadForReceiveBinding(
            payload = payload,
            binding = binding
        ) ?: return null

        val normalizedPlaintext = AlneMexPayloadCodec.decodeIfNeeded(decrypted.payload.plaintext)
        // Parse exceptions are swallowed, so malformed plaintext gives null rather than an error.
        val parsedPayload: ParsedAlneMexChatPayload =
            runCatching { AlneMexChatPayload.parse(normalizedPlaintext) }.getOrNull()
                ?: return null

        // Keys from any other source pass only if two things hold. The payload must be a
        // ContextualMessage or the fast wrapper must be allowed, and the routing policy must
        // permit recipient rotation for the classified payload.
        if (decrypted.recipient.source != WalletKasiaReceiveKeySource.LegacyAccount0) {
            val payloadCanUseRouteRecipient =
                decrypted.payload.type == KasiaPayloadType.ContextualMessage ||
                    allowsFastCiphertextWrapper
            if (!payloadCanUseRouteRecipient) return null
            if (!WalletIdentityDirectChatRoutingPolicy.allowsRecipientRotation(
                    DirectChatIdentityPayloadClassifier.classify(parsedPayload),
                )
            ) return null
        }

        return DirectChatReceiveDecryption(
            decryption = decrypted,
            plaintext = normalizedPlaintext,
            parsedPayload = parsedPayload
        )
    }

    fun contextualBinding(
        legacyRecipientAddress: String,
        explicitRecipientAddress: String?,
        senderAddress: String?,
        routeAlias: String?
    ): WalletKasiaReceiveBinding {
        // Blank aliases become null; for example "  Abc " becomes "abc", and "  " becomes null.
        val normalizedRouteAlias = routeAlias?.trim()?.lowercase().orEmpty().takeIf(String::isNotEmpty)
        val explicitRecipient = explicitRecipientAddress?.trim().orEmpty().takeIf(String::isNotEmpty)
        // A non-blank explicit recipient always takes precedence over both the legacy address and
        // the alias check.
        if (explicitRecipient != null) {
            return WalletKasiaReceiveBinding.contextual(
                expectedRecipientAddress = explicitRecipient,
                senderAddress = senderAddress,
                routeAlias = normalizedRouteAlias
            )
        }

        // A route-scoped alias leaves the expected recipient null; in every other case, including
        // no alias, the legacy address is expected.
        val recipientAddress = when {
            normalizedRouteAlias != null && ContextualAliasPolicy.isRouteScopedAlias(normalizedRouteAlias) -> null
            else -> legacyRecipientAddress
        }

        return WalletKasiaReceiveBinding.contextual(
            expectedRecipientAddress = recipientAddress,
            senderAddress = senderAddress,
            routeAlias = normalizedRouteAlias
        )
    }
}
