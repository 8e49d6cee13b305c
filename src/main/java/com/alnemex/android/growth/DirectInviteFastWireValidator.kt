/*
 * Checks that a fast push wake carries a direct contact invite for the local owner, and if so
 * returns the decoded envelope with its rebuilt outer wire. validateDetailed canonicalizes the
 * owner, the owner's key and the sender. It then compares the wake's parsed and raw fields with
 * fixed values, decodes the inline envelope and binds it back to the wake. Next it checks the
 * crypto header, the expiry and an optional observation time, rebuilds the outer wire, and
 * requires the message id to be that wire's hash. validate drops the reason and returns null.
 */
package com.alnemex.android.growth

import com.alnemex.android.fast.FastMessageDeliveryKind
import com.alnemex.android.fast.FastMessageEnvelope
import com.alnemex.android.fast.FastPushWakePayload
import com.alnemex.android.protocol.ContextualAliasPolicy
import org.json.JSONObject

internal object DirectInviteFastWireValidator {
    /**
     * Use this when only the result is needed: any rejection becomes null and its reason is lost.
     */
    fun validate(
        wake: FastPushWakePayload,
        localOwnerWallet: String,
        localOwnerPublicKeyHex: String,
        observedAtMillis: Long? = null,
    ): DirectInviteFastValidatedWire? {
        val result =
            validateDetailed(
                wake = wake,
                localOwnerWallet = localOwnerWallet,
                localOwnerPublicKeyHex = localOwnerPublicKeyHex,
                observedAtMillis = observedAtMillis,
            )
        return when (result) {
            is DirectInviteFastWireValidationResult.Verified -> result.value
            is DirectInviteFastWireValidationResult.Rejected -> null
        }
    }

    /**
     * Checks run in a fixed order and the first failure returns, so the reason names the earliest
     * failing check; local inputs are checked before the wake.
     */
    fun validateDetailed(
        wake: FastPushWakePayload,
        localOwnerWallet: String,
        localOwnerPublicKeyHex: String,
        observedAtMillis: Long? = null,
    ): DirectInviteFastWireValidationResult {
        val owner = localOwnerWallet.canonicalWalletOrNull()
            ?: return rejected(DirectInviteFastWireRejection.LocalOwner)
        val ownerPublicKey = localOwnerPublicKeyHex.canonicalPublicKeyOrNull()
            ?: return rejected(DirectInviteFastWireRejection.LocalPublicKey)
        val sender = wake.fromWallet.canonicalWalletOrNull()
            ?: return rejected(DirectInviteFastWireRejection.Sender)
        if (sender == owner) return rejected(DirectInviteFastWireRejection.SelfSender)
        if (wake.type != "alnemex_fast_inline_v1") {
            return rejected(DirectInviteFastWireRejection.WakeType)
        }
        if (wake.rawType != "alnemex_fast_inline_v1") {
            return rejected(DirectInviteFastWireRejection.RawType)
        }
        // Raw fields are compared with the canonical values as they are, so the raw sender and
        // recipient must already be in exact canonical form.
        if (wake.rawFromWallet != sender) {
            return rejected(DirectInviteFastWireRejection.RawSender)
        }
        if (wake.rawToWallet != owner) {
            return rejected(DirectInviteFastWireRejection.RawRecipient)
        }
        if (wake.payloadKind != "contact-invite") {
            return rejected(DirectInviteFastWireRejection.PayloadKind)
        }
        if (wake.rawPayloadKind != "contact-invite") {
            return rejected(DirectInviteFastWireRejection.RawPayloadKind)
        }
        if (wake.rawFastMessageId != wake.fastMessageId) {
            return rejected(DirectInviteFastWireRejection.RawFastMessageId)
        }
        if (wake.transportMode != "fast") {
            return rejected(DirectInviteFastWireRejection.TransportMode)
        }
        if (wake.rawTransportMode != "fast") {
            return rejected(DirectInviteFastWireRejection.RawTransportMode)
        }
        if (wake.deliveryKind != FastMessageDeliveryKind.Inline.wireValue) {
            return rejected(DirectInviteFastWireRejection.DeliveryKind)
        }
        if (wake.rawDeliveryKind != FastMessageDeliveryKind.Inline.wireValue) {
            return rejected(DirectInviteFastWireRejection.RawDeliveryKind)
        }
        // The envelope binding below compares createdAtMillis with the wake's, so the wake must
        // carry an explicit one.
        if (!wake.hasExplicitCreatedAtMillis) {
            return rejected(DirectInviteFastWireRejection.MissingCreatedAt)
        }
        if (wake.toWallet != owner) {
            return rejected(DirectInviteFastWireRejection.Recipient)
        }
        // The alias is derived from the owner, so an invite routed to any other inbox fails here.
        val expectedRouteAlias = ContextualAliasPolicy.contactRequestInboxAlias(owner)
        if (wake.routeAlias != expectedRouteAlias) {
            return rejected(DirectInviteFastWireRejection.RouteAlias)
        }
        if (wake.rawRouteAlias != expectedRouteAlias) {
            return rejected(DirectInviteFastWireRejection.RawRouteAlias)
        }
        // A receipt, an envelope reference or a deferred envelope all mean the invite is not
        // carried whole inline, which is refused.
        if (wake.receiptState != null) {
            return rejected(DirectInviteFastWireRejection.ReceiptState)
        }
        if (wake.envelopeRef != null) {
            return rejected(DirectInviteFastWireRejection.EnvelopeReference)
        }
        if (wake.inlineEnvelopeDeferred) {
            return rejected(DirectInviteFastWireRejection.DeferredEnvelope)
        }
        val inlineEnvelope =
            wake.inlineEnvelope ?: return rejected(DirectInviteFastWireRejection.MissingEnvelope)

        val decodedEnvelope =
            runCatching {
                FastMessageEnvelope.fromJson(JSONObject(inlineEnvelope))
            }.getOrNull() ?: return rejected(DirectInviteFastWireRejection.EnvelopeDecode)

        // The decoded envelope must restate the wake's id, parties, alias, kind, inline delivery
        // and times, so it cannot be paired with another wake.
        if (decodedEnvelope.fastMessageId != wake.fastMessageId ||
            decodedEnvelope.fromWallet != sender ||
            decodedEnvelope.toWallet != owner ||
            decodedEnvelope.routeAlias != wake.routeAlias ||
            decodedEnvelope.payloadKind != "contact-invite" ||
            decodedEnvelope.deliveryKind != FastMessageDeliveryKind.Inline ||
            decodedEnvelope.createdAtMillis != wake.createdAtMillis ||
            decodedEnvelope.expiresAtMillis != wake.expiresAtMillis ||
            decodedEnvelope.envelopeRef != null
        ) {
            return rejected(DirectInviteFastWireRejection.EnvelopeBinding)
        }
        // keyId must be the first 16 characters of the SHA-256 hex of the canonical owner key's
        // ASCII bytes.
        if (decodedEnvelope.encrypted.algorithm != "kasia-ecies-hex-v1" ||
            decodedEnvelope.encrypted.nonce != "embedded" ||
            decodedEnvelope.encrypted.aad != null ||
            decodedEnvelope.encrypted.keyId !=
            sha256Hex(ownerPublicKey.toByteArray(Charsets.US_ASCII)).take(16)
        ) {
            return rejected(DirectInviteFastWireRejection.EnvelopeCrypto)
        }
        // The envelope must expire exactly seven days after its creation time.
        val erasedExpiry =
            runCatching {
                // addExact throws on overflow, for example when createdAtMillis is near
                // Long.MAX_VALUE, and that is reported as EnvelopeExpiry.
                Math.addExact(decodedEnvelope.createdAtMillis, 604_800_000L)
            }.getOrElse { return rejected(DirectInviteFastWireRejection.EnvelopeExpiry) }
        // Example: createdAtMillis 1_000 needs expiresAtMillis of exactly 604_801_000; a zero or
        // negative creation time is refused.
        if (decodedEnvelope.createdAtMillis <= 0L ||
            decodedEnvelope.expiresAtMillis != erasedExpiry
        ) {
            return rejected(DirectInviteFastWireRejection.EnvelopeExpiry)
        }
        // A null observation time skips this check; observing at exactly 604_801_000 in the
        // example above still passes.
        if (observedAtMillis != null &&
            (observedAtMillis <= 0L || observedAtMillis > erasedExpiry)
        ) {
            return rejected(DirectInviteFastWireRejection.ObservationClock)
        }
        // Failed hex decoding, an empty result or more than 1_048_592 bytes each reject as
        // Ciphertext.
        val ciphertext =
            decodeLowercaseHex(decodedEnvelope.encrypted.ciphertext)
                ?: return rejected(DirectInviteFastWireRejection.Ciphertext)
        if (ciphertext.isEmpty() || ciphertext.size > 1_048_592) {
            return rejected(DirectInviteFastWireRejection.Ciphertext)
        }

        // The alias and the outer wire are rebuilt locally, not taken from the wake; a null from
        // either builder rejects.
        val directAlias =
            DirectInviteRecoveryV3CompletionHashes.directRouteAlias(owner)
                ?: return rejected(DirectInviteFastWireRejection.DirectAlias)
        val canonicalOuter =
            DirectInviteFastOuterWireCodec.encode(directAlias, ciphertext)
                ?: return rejected(DirectInviteFastWireRejection.OuterWire)
        // The id must be "fast_di_" followed by the SHA-256 hex of the rebuilt wire, which ties it
        // to this ciphertext and alias.
        val expectedFastMessageId = "fast_di_${sha256Hex(canonicalOuter)}"
        if (wake.fastMessageId != expectedFastMessageId) {
            return rejected(DirectInviteFastWireRejection.FastMessageId)
        }
        return DirectInviteFastWireValidationResult.Verified(
            DirectInviteFastValidatedWire(
                envelope = decodedEnvelope,
                exactOuterWire = canonicalOuter,
                innerDirectAlias = directAlias,
            ),
        )
    }

    private fun rejected(
        reason: DirectInviteFastWireRejection,
    ): DirectInviteFastWireValidationResult = DirectInviteFastWireValidationResult.Rejected(reason)
}
