/*
 * Builds and opens signed acknowledgements that a wallet identity rotation delivery was received,
 * carried inside encrypted private control packets. prepare checks the feature gate, the opened
 * delivery and how it binds to both identities, then builds a proof tied to the delivery packet's
 * digest, signs it, verifies its own signature and wraps the canonical signed JSON in a packet of
 * at most 8192 bytes. open reverses this: it decrypts, parses the payload strictly and requires
 * the canonical form. It then matches every proof field against the outer packet and an expected
 * checkpoint, reapplies validateProof and verifies the signature. Both directions share one
 * canonical encoder that sorts keys and adds no whitespace, so each envelope has exactly one
 * accepted byte form.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import org.json.JSONObject
import java.util.Locale

/**
 * Holds no state; each call receives its clock, configuration and crypto dependencies as
 * arguments.
 */
object WalletIdentityRotationAcknowledgementCodec {
    fun prepare(
        delivery: OpenedWalletIdentityRotationDelivery,
        acknowledger: WalletIdentityRotationDeliveryRecipient,
        acknowledgementRecipient: WalletIdentityRotationDeliveryRecipient,
        acknowledgementPacketId: String = WalletIdentityRotationDeliveryCodec.randomPacketId(),
        acceptedAtMillis: Long,
        expiresAtMillis: Long,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        signing: WalletIdentityAcknowledgementSigningDependencies,
        encryptor: WalletIdentityRotationEncryptor,
        rotationVerification: WalletIdentityRotationVerificationDependencies,
    ): PreparedWalletPrivateControlPacket {
        val envelope = delivery.envelope
        val network = envelope.proof.network
        // The gate uses the network taken from the delivered proof, and is checked before any
        // validation or crypto work.
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            throw continuityFailure(WalletIdentityContinuityFailure.FeatureDisabled)
        }
        envelope.validate(nowMillis, rotationVerification)
        // The delivery must be addressed to the acknowledger by both address and the key id
        // derived from its public key. The acknowledgement must go back to the rotation's new
        // identity. acceptedAt must lie within the delivery packet's lifetime and not after now.
        // Example: packet created 1000, expiring 5000, now 3000: acceptedAt 2500 passes, while
        // 3500 fails because it is later than now. The acknowledgement's own expiry may not pass
        // the rotation's grace deadline.
        if (delivery.packet.recipientAddress != acknowledger.identityAddress ||
            delivery.packet.encrypted.keyId != WalletIdentityRotationDeliveryCodec.keyId(acknowledger.identityPublicKeyHex) ||
            acknowledgementRecipient.identityAddress != envelope.proof.newIdentityAddress ||
            acknowledgementRecipient.identityPublicKeyHex != envelope.proof.newIdentityPublicKeyHex ||
            !WalletIdentityRotationCodec.validIdentity(
                acknowledger.identityAddress,
                acknowledger.identityPublicKeyHex,
                network,
            ) ||
            acceptedAtMillis < delivery.packet.createdAtMillis ||
            acceptedAtMillis > delivery.packet.expiresAtMillis ||
            acceptedAtMillis > nowMillis ||
            expiresAtMillis > envelope.proof.graceUntilMillis
        ) {
            throw continuityFailure(WalletIdentityContinuityFailure.BindingMismatch)
        }
        val proof = WalletIdentityRotationAcknowledgementProof(
            acknowledgementPacketId = acknowledgementPacketId,
            acknowledgementExpiresAtMillis = expiresAtMillis,
            acknowledgementRecipientAddress = acknowledgementRecipient.identityAddress,
            acknowledgerAddress = acknowledger.identityAddress,
            acknowledgerPublicKeyHex = acknowledger.identityPublicKeyHex,
            deliveryPacketId = delivery.packet.packetId,
            deliveryPacketDigestHex = Hashing.sha256Hex(delivery.packet.canonicalJson()),
            rotationId = envelope.proof.rotationId,
            sequence = envelope.proof.sequence,
            network = network,
            acceptedAtMillis = acceptedAtMillis,
        )
        // Applies the same field and time rules that open applies on receipt, so prepare fails
        // early rather than emitting an acknowledgement that breaks them.
        validateProof(proof, nowMillis)
        // Any signer exception becomes InvalidSignature. The result is lowercased with Locale.US
        // so the lowercase-hex check below and the receiver's canonical round trip see the same
        // text.
        val signature = try {
            signing.signRawUtf8.sign(proof.signableMessage()).lowercase(Locale.US)
        } catch (e: Exception) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidSignature)
        }
        // The hex check uses the same length argument as parseCanonicalSignedJson. Verifying
        // against the acknowledger's own public key catches a signer that used a different key;
        // runCatching turns a throwing verifier into a rejection.
        if (!WalletIdentityDeliveryCheckpoint.lowerHex(signature, 64) ||
            !runCatching {
                signing.verifyRawUtf8.verify(
                    acknowledger.identityPublicKeyHex,
                    proof.signableMessage(),
                    signature,
                )
            }.getOrDefault(false)
        ) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidSignature)
        }
        // Packet id, creation time (acceptedAt) and expiry are reused from the proof, which is
        // exactly what open's equality checks against the outer packet require. The 8192 limit
        // matches the parser's size limit.
        return WalletIdentityRotationDeliveryCodec.preparePrivateControlPacket(
            WalletIdentityRotationAcknowledgementEnvelope(
                proof = proof,
                acknowledgerSignatureHex = signature,
            ).canonicalSignedJson(),
            acknowledgementRecipient,
            acknowledgementPacketId,
            acceptedAtMillis,
            expiresAtMillis,
            nowMillis,
            network,
            8192,
            configuration,
            encryptor,
        )
    }

    fun open(
        canonicalPacketJson: String,
        recipient: WalletIdentityRotationDeliveryRecipient,
        expectedCheckpoint: WalletIdentityDeliveryCheckpoint,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        verification: WalletIdentityRotationVerificationDependencies,
        decryptor: WalletIdentityRotationDecryptor,
    ): WalletIdentityRotationAcknowledgementEnvelope {
        // An invalid checkpoint is rejected before any decryption is attempted.
        if (expectedCheckpoint.validatedOrNull() == null) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
        }
        val opened = WalletIdentityRotationDeliveryCodec.openPrivateControlPacket(
            canonicalPacketJson,
            recipient,
            nowMillis,
            8192,
            configuration,
            decryptor,
        )
        val envelope = parseCanonicalSignedJson(opened.plaintext)
        val proof = envelope.proof
        // Three groups of bindings are checked. First, the proof must match the outer packet's id,
        // times and recipient. Second, it must be addressed to this recipient. Third, it must name
        // the same network, delivery packet, digest, rotation, sequence and acknowledger identity
        // that the checkpoint recorded, and be accepted no later than the checkpoint's expiry.
        if (proof.acknowledgementPacketId != opened.packet.packetId ||
            opened.packet.createdAtMillis != proof.acceptedAtMillis ||
            opened.packet.expiresAtMillis != proof.acknowledgementExpiresAtMillis ||
            opened.packet.recipientAddress != proof.acknowledgementRecipientAddress ||
            proof.acknowledgementRecipientAddress != recipient.identityAddress ||
            proof.network != expectedCheckpoint.network ||
            proof.deliveryPacketId != expectedCheckpoint.deliveryPacketId ||
            proof.deliveryPacketDigestHex != expectedCheckpoint.packetDigestHex ||
            proof.rotationId != expectedCheckpoint.rotationId ||
            proof.sequence != expectedCheckpoint.sequence ||
            proof.acknowledgerAddress != expectedCheckpoint.recipientAddress ||
            proof.acknowledgerPublicKeyHex != expectedCheckpoint.recipientPublicKeyHex ||
            proof.acceptedAtMillis > expectedCheckpoint.expiresAtMillis
        ) {
            throw continuityFailure(WalletIdentityContinuityFailure.BindingMismatch)
        }
        // Time checks use the receiver's clock. Example: accepted 2000, expiring 6000, now 7000
        // gives Expired.
        validateProof(proof, nowMillis)
        // The key used here was already matched to the checkpoint above, so a valid signature
        // proves it came from the expected acknowledger.
        if (!runCatching {
                verification.verifyRawUtf8.verify(
                    proof.acknowledgerPublicKeyHex,
                    proof.signableMessage(),
                    envelope.acknowledgerSignatureHex,
                )
            }.getOrDefault(false)
        ) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidSignature)
        }
        return envelope
    }

    fun parseCanonicalSignedJson(raw: String): WalletIdentityRotationAcknowledgementEnvelope {
        // The size is measured in UTF-8 bytes, not characters, and is checked before JSON parsing.
        val length = raw.toByteArray(Charsets.UTF_8).size
        if (length == 0 || length > 8192) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
        }
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
        }
        val expectedKeys = setOf(
            "accepted_at_millis",
            "ack_expires_at_millis",
            "ack_packet_id",
            "ack_recipient_address",
            "acknowledger_address",
            "acknowledger_public_key",
            "acknowledger_signature",
            "delivery_packet_digest",
            "delivery_packet_id",
            "network",
            "rotation_id",
            "sequence",
            "type",
            "version",
        )
        // The key set must match exactly, so extra or missing fields are rejected. type and
        // version are fixed values.
        if (json.keys().asSequence().toSet() != expectedKeys ||
            json.string("type") != "alnemex_identity_rotation_ack_v1" ||
            json.integer("version") != 1L
        ) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
        }
        val envelope = WalletIdentityRotationAcknowledgementEnvelope(
            proof = WalletIdentityRotationAcknowledgementProof(
                acknowledgementPacketId = json.requiredString("ack_packet_id"),
                acknowledgementExpiresAtMillis = json.requiredInteger("ack_expires_at_millis"),
                acknowledgementRecipientAddress = json.requiredString("ack_recipient_address"),
                acknowledgerAddress = json.requiredString("acknowledger_address"),
                acknowledgerPublicKeyHex = json.requiredString("acknowledger_public_key"),
                deliveryPacketId = json.requiredString("delivery_packet_id"),
                deliveryPacketDigestHex = json.requiredString("delivery_packet_digest"),
                rotationId = json.requiredString("rotation_id"),
                sequence = json.requiredInteger("sequence"),
                network = when (json.requiredString("network")) {
                    CoreNetwork.Mainnet.wireName -> CoreNetwork.Mainnet
                    CoreNetwork.Testnet.wireName -> CoreNetwork.Testnet
                    else -> throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
                },
                acceptedAtMillis = json.requiredInteger("accepted_at_millis"),
            ),
            acknowledgerSignatureHex = json.requiredString("acknowledger_signature"),
        )
        // Applies the same lowercase-hex and length rule that prepare enforces on the signature it
        // creates.
        if (!WalletIdentityDeliveryCheckpoint.lowerHex(envelope.acknowledgerSignatureHex, 64)) {
            throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
        }
        // Re-encoding must reproduce the input exactly.
        if (envelope.canonicalSignedJson() != raw) {
            // Whitespace, a different key order or string escaping that differs from
            // JSONObject.quote all fail here, even when every value is valid.
            throw continuityFailure(WalletIdentityContinuityFailure.NonCanonicalPayload)
        }
        return envelope
    }

    /**
     * Produces the form without the signature field, used for the unsigned proof.
     */
    fun canonicalJson(proof: WalletIdentityRotationAcknowledgementProof): String =
        canonicalJson(proof, signatureHex = null)

    fun canonicalJson(envelope: WalletIdentityRotationAcknowledgementEnvelope): String =
        canonicalJson(envelope.proof, envelope.acknowledgerSignatureHex)

    /**
     * Each value carries its exact wire text: Text is quoted by JSONObject.quote and Integer is
     * plain decimal, so the encoder never reformats values.
     */
    private sealed interface CanonicalValue {
        val encoded: String

        data class Text(val value: String) : CanonicalValue {
            override val encoded: String = JSONObject.quote(value)
        }

        data class Integer(val value: Long) : CanonicalValue {
            override val encoded: String = value.toString()
        }
    }

    private fun canonicalJson(
        proof: WalletIdentityRotationAcknowledgementProof,
        signatureHex: String?,
    ): String {
        // The keys are already written in sorted order, but the encoder sorts anyway. When a
        // signature is present, sorting places acknowledger_signature between
        // acknowledger_public_key and delivery_packet_digest.
        val fields = mutableListOf(
            "accepted_at_millis" to CanonicalValue.Integer(proof.acceptedAtMillis),
            "ack_expires_at_millis" to CanonicalValue.Integer(proof.acknowledgementExpiresAtMillis),
            "ack_packet_id" to CanonicalValue.Text(proof.acknowledgementPacketId),
            "ack_recipient_address" to CanonicalValue.Text(proof.acknowledgementRecipientAddress),
            "acknowledger_address" to CanonicalValue.Text(proof.acknowledgerAddress),
            "acknowledger_public_key" to CanonicalValue.Text(proof.acknowledgerPublicKeyHex),
            "delivery_packet_digest" to CanonicalValue.Text(proof.deliveryPacketDigestHex),
            "delivery_packet_id" to CanonicalValue.Text(proof.deliveryPacketId),
            "network" to CanonicalValue.Text(proof.network.wireName),
            "rotation_id" to CanonicalValue.Text(proof.rotationId),
            "sequence" to CanonicalValue.Integer(proof.sequence),
            "type" to CanonicalValue.Text("alnemex_identity_rotation_ack_v1"),
            "version" to CanonicalValue.Integer(1L),
        )
        signatureHex?.let { fields.add("acknowledger_signature" to CanonicalValue.Text(it)) }
        return canonicalJson(fields)
    }

    /**
     * Enforces format and time rules: valid ids, a lowercase-hex digest, positive sequence and
     * times, and acceptedAt <= now <= expiry with expiry strictly after acceptedAt. The error type
     * is chosen only by expiry: if now has passed expiry the failure is Expired, otherwise any
     * broken rule, even a bad packet id or a sequence of 0, reports InvalidTimeWindow.
     */
    private fun validateProof(proof: WalletIdentityRotationAcknowledgementProof, nowMillis: Long) {
        if (!WalletIdentityDeliveryCheckpoint.validPacketId(proof.acknowledgementPacketId) ||
            !WalletIdentityDeliveryCheckpoint.validPacketId(proof.deliveryPacketId) ||
            !WalletIdentityDeliveryCheckpoint.validRotationId(proof.rotationId) ||
            !WalletIdentityDeliveryCheckpoint.lowerHex(proof.deliveryPacketDigestHex, 32) ||
            proof.sequence <= 0L ||
            proof.acceptedAtMillis <= 0L ||
            proof.acknowledgementExpiresAtMillis <= proof.acceptedAtMillis ||
            nowMillis <= 0L ||
            proof.acceptedAtMillis > nowMillis ||
            nowMillis > proof.acknowledgementExpiresAtMillis ||
            !WalletIdentityRotationCodec.validIdentity(
                proof.acknowledgerAddress,
                proof.acknowledgerPublicKeyHex,
                proof.network,
            )
        ) {
            throw continuityFailure(
                if (nowMillis > proof.acknowledgementExpiresAtMillis) {
                    WalletIdentityContinuityFailure.Expired
                } else {
                    WalletIdentityContinuityFailure.InvalidTimeWindow
                },
            )
        }
    }

    /**
     * Sorts pairs by key in String order and joins them with commas and no spaces, for example
     * {"a":1,"b":"x"}.
     */
    private fun canonicalJson(fields: List<Pair<String, CanonicalValue>>): String =
        fields.sortedBy { it.first }.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${JSONObject.quote(key)}:${value.encoded}"
        }

    /**
     * A missing key or a non-string value yields null, so a number where a string is expected is
     * rejected.
     */
    private fun JSONObject.string(key: String): String? = opt(key) as? String

    private fun JSONObject.requiredString(key: String): String =
        string(key) ?: throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)

    /**
     * Only Int or Long values count as integers; doubles, numeric strings and any other type yield
     * null and so fail the required check.
     */
    private fun JSONObject.integer(key: String): Long? = when (val value = opt(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

    private fun JSONObject.requiredInteger(key: String): Long =
        integer(key) ?: throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
}
