/*
 * Builds a fast-channel handoff plan for a direct invite, or returns null if any step fails. It
 * checks that the sender, owner and owner key are canonical and decodes the outer wire against the
 * owner's direct route alias. The decoded ciphertext is re-encoded as hex inside an inline
 * envelope addressed to the owner's contact-request inbox alias. The message id and the stored
 * hash both come from the SHA-256 of the exact outer wire bytes.
 */
package com.alnemex.android.growth

import com.alnemex.android.fast.FastEncryptedEnvelope
import com.alnemex.android.fast.FastMessageDeliveryKind
import com.alnemex.android.fast.FastMessageEnvelope
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.nio.charset.StandardCharsets

internal object DirectInviteFastHandoffPlanner {
    fun plan(
        senderWallet: String,
        ownerWallet: String,
        ownerPublicKeyHex: String,
        exactOuterWire: ByteArray,
        builtAtMillis: Long,
    ): DirectInviteFastHandoffPlan? {
        val sender = senderWallet.canonicalWalletOrNull() ?: return null
        val owner = ownerWallet.canonicalWalletOrNull() ?: return null
        val ownerKey = ownerPublicKeyHex.canonicalPublicKeyOrNull() ?: return null
        // Self-addressed invites and non-positive build times are rejected.
        if (sender == owner || builtAtMillis <= 0L) return null
        val innerDirectAlias = DirectInviteRecoveryV3CompletionHashes.directRouteAlias(owner) ?: return null
        val decoded = DirectInviteFastOuterWireCodec.decode(
            exactOuterWire = exactOuterWire,
            expectedAlias = innerDirectAlias,
        ) ?: return null
        val expiresAtMillis = runCatching {
            Math.addExact(builtAtMillis, directInviteFastTtlMillis)
        }.getOrNull() ?: return null
        // Hashing the exact bytes gives the prefix-plus-64-hex id shape that
        // isDirectInviteFastWake accepts.
        val outerHash = sha256Hex(exactOuterWire)
        val fastMessageId = directInviteFastMessageIdPrefix + outerHash
        // A blank alias aborts the whole plan through a non-local return.
        val originalRecipientAlias = ContextualAliasPolicy.contactRequestInboxAlias(owner)
            .ifBlank { return null }
        // Failures inside create are caught and turned into null. The keyId is the first 16 hex
        // characters of the SHA-256 of the owner key's ASCII bytes.
        val envelope = runCatching {
            FastMessageEnvelope.create(
                fromWallet = sender,
                toWallet = owner,
                payloadKind = directInviteFastPayloadKind,
                deliveryKind = FastMessageDeliveryKind.Inline,
                encrypted = FastEncryptedEnvelope(
                    algorithm = "kasia-ecies-hex-v1",
                    keyId = sha256Hex(
                        ownerKey.toByteArray(StandardCharsets.US_ASCII),
                    ).take(16),
                    nonce = "embedded",
                    ciphertext = decoded.ciphertextBytes.lowercaseHex(),
                ),
                routeAlias = originalRecipientAlias,
                createdAtMillis = builtAtMillis,
                expiresAtMillis = expiresAtMillis,
                fastMessageId = fastMessageId,
            )
        }.getOrNull() ?: return null
        return DirectInviteFastHandoffPlan(
            envelope = envelope,
            exactOuterWire = exactOuterWire,
            innerDirectAlias = innerDirectAlias,
            outerSha256 = outerHash,
        )
    }
}
