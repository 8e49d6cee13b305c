/*
 * Builds and opens encrypted delivery packets that carry either an identity rotation envelope or a
 * caller-supplied private control plaintext to a single recipient identity. prepare checks the
 * feature gate, envelope, packet id, recipient and time window. It then wraps the envelope's
 * signed JSON in a canonical inner object, encrypts it with the supplied encryptor, and wraps the
 * ciphertext in a canonical outer packet bound to the recipient address and to a key id derived
 * from the public key. open runs the same steps in reverse: a strict outer parse, binding and time
 * checks, decryption, a strict inner parse, a check that the inner fields repeat the outer ones,
 * then envelope parsing and validation. Canonical form means sorted keys and no whitespace, and
 * both parsers reject input that does not re-serialize byte for byte.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object WalletIdentityRotationDeliveryCodec {
    /**
     * parseCanonicalInner requires exactly this type string and this version in every decrypted
     * inner object.
     */
    const val InnerType = "alnemex_identity_rotation_delivery_v1"
    const val InnerVersion = 1L
    /**
     * TTL bounds for validateTimeWindow: 60,000 ms is one minute, and 7·24·60·60·1000 =
     * 604,800,000 ms is seven days.
     */
    const val MinimumTtlMillis: Long = 60_000L
    const val MaximumTtlMillis: Long = 7L * 24L * 60L * 60L * 1_000L
    /**
     * Limit on the inner plaintext, measured in toByteArray bytes (UTF-8), not in characters.
     */
    const val MaximumInnerBytes: Int = 12 * 1024
    /**
     * validCiphertext applies this limit as hex text, so at most 32,768 hex characters.
     */
    const val MaximumCiphertextBytes: Int = 16 * 1024

    /**
     * A hyphen-free UUID is 32 lowercase hex characters, so ids are 38 characters long, which
     * passes validPacketId's 22..128 length and character rules.
     */
    fun randomPacketId(): String =
        "kirp1_${UUID.randomUUID().toString().replace("-", "").lowercase(Locale.US)}"

    fun prepare(
        envelope: WalletIdentityRotationEnvelope,
        recipient: WalletIdentityRotationDeliveryRecipient,
        packetId: String = randomPacketId(),
        createdAtMillis: Long,
        expiresAtMillis: Long,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        verification: WalletIdentityRotationVerificationDependencies,
        encryptor: WalletIdentityRotationEncryptor
    ): PreparedWalletIdentityRotationDelivery {
        // The network comes from the envelope's proof, so the recipient must be a valid identity
        // on that same network.
        val network = envelope.proof.network
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            throw failure(WalletIdentityDeliveryFailure.FeatureDisabled)
        }
        // The envelope is validated before any packet data is built, so an invalid envelope is
        // never encrypted.
        envelope.validate(nowMillis, verification)
        if (!validPacketId(packetId)) throw failure(WalletIdentityDeliveryFailure.InvalidIdentifier)
        validateRecipient(recipient, network)
        validateTimeWindow(createdAtMillis, expiresAtMillis, nowMillis)
        // The delivery window must lie inside the envelope's issued..grace span. For example, with
        // issued 1,000 and grace 10,000, created 900 or expires 10,001 is rejected.
        if (createdAtMillis < envelope.proof.issuedAtMillis ||
            expiresAtMillis > envelope.proof.graceUntilMillis
        ) throw failure(WalletIdentityDeliveryFailure.InvalidTimeWindow)
        val inner = InnerDelivery(
            packetId,
            recipient.identityAddress,
            createdAtMillis,
            expiresAtMillis,
            envelope.canonicalSignedJson()
        )
        // The inner object embeds the envelope's signed JSON as an escaped string value, so
        // escaping can push its byte size above the envelope's own size.
        val plaintext = canonicalJson(inner)
        if (plaintext.isEmpty() ||
            plaintext.toByteArray().size > MaximumInnerBytes
        ) throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        // Any exception from the encryptor becomes EncryptionFailed, and the original cause is not
        // attached.
        val ciphertext = try { encryptor.encrypt(recipient.identityPublicKeyHex, plaintext) }
            catch (_: Exception) { throw failure(WalletIdentityDeliveryFailure.EncryptionFailed) }
        // The encryptor's output must pass the same hex and length rule that parseCanonicalPacket
        // applies, so a prepared packet can always be parsed on the receiving side.
        if (!validCiphertext(ciphertext)) {
            throw failure(WalletIdentityDeliveryFailure.EncryptionFailed)
        }
        // The key id is derived from the recipient public key, so open can spot a packet meant for
        // another key before it tries to decrypt.
        val packet = WalletIdentityRotationDeliveryPacket(
            packetId,
            recipient.identityAddress,
            createdAtMillis,
            expiresAtMillis,
            WalletIdentityRotationEncryptedPayload(
                keyId(recipient.identityPublicKeyHex),
                ciphertext
            )
        )
        val canonical = packet.canonicalJson()
        // 40,960 bytes is the same outer limit that parseCanonicalPacket enforces.
        if (canonical.isEmpty() ||
            canonical.toByteArray().size > 40_960
        ) throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        return PreparedWalletIdentityRotationDelivery(packet, canonical)
    }

    fun open(
        canonicalPacketJson: String,
        recipient: WalletIdentityRotationDeliveryRecipient,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        verification: WalletIdentityRotationVerificationDependencies,
        decryptor: WalletIdentityRotationDecryptor
    ): OpenedWalletIdentityRotationDelivery {
        // The network is taken from the recipient's own address prefix, never from the packet, and
        // the recipient key is checked against it before the packet is read.
        val network = network(recipient)
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            throw failure(WalletIdentityDeliveryFailure.FeatureDisabled)
        }
        val packet = parseCanonicalPacket(canonicalPacketJson)
        // Address and key id are compared before decryption, so a packet for another recipient
        // fails as BindingMismatch without calling the decryptor.
        if (packet.recipientAddress != recipient.identityAddress ||
            packet.encrypted.keyId != keyId(recipient.identityPublicKeyHex)
        ) throw failure(WalletIdentityDeliveryFailure.BindingMismatch)
        validateTimeWindow(
            packet.createdAtMillis,
            packet.expiresAtMillis,
            nowMillis
        )
        // The decryptor receives only the ciphertext hex. Any exception it throws becomes
        // DecryptionFailed.
        val plaintext = try { decryptor.decrypt(packet.encrypted.ciphertextHex) }
            catch (_: Exception) { throw failure(WalletIdentityDeliveryFailure.DecryptionFailed) }
        if (plaintext.isEmpty() ||
            plaintext.toByteArray().size > MaximumInnerBytes
        ) throw failure(WalletIdentityDeliveryFailure.DecryptionFailed)
        // Malformed inner content is reported as DecryptionFailed, except for a byte-level
        // canonical mismatch, which is reported as NonCanonicalPayload.
        val inner = parseCanonicalInner(plaintext)
        // The encrypted copy must repeat every outer field, so outer fields taken from one packet
        // cannot be reused with another packet's ciphertext.
        if (inner.packetId != packet.packetId ||
            inner.recipientAddress != packet.recipientAddress ||
            inner.createdAtMillis != packet.createdAtMillis ||
            inner.expiresAtMillis != packet.expiresAtMillis
        ) throw failure(WalletIdentityDeliveryFailure.BindingMismatch)
        val envelope = WalletIdentityRotationCodec.parseCanonicalSignedJson(
            inner.rotationEnvelope
        )
        // This is the same window rule as in prepare, plus a network match, but here a violation
        // is reported as BindingMismatch instead of InvalidTimeWindow.
        if (envelope.proof.network != network ||
            packet.createdAtMillis < envelope.proof.issuedAtMillis ||
            packet.expiresAtMillis > envelope.proof.graceUntilMillis
        ) throw failure(WalletIdentityDeliveryFailure.BindingMismatch)
        // The envelope is validated only after every binding check has passed.
        envelope.validate(nowMillis, verification)
        return OpenedWalletIdentityRotationDelivery(packet, envelope)
    }

    fun parseCanonicalPacket(raw: String): WalletIdentityRotationDeliveryPacket {
        // The size limit is applied before JSON parsing, which bounds the parser's input.
        if (raw.isEmpty() || raw.toByteArray().size > 40_960) {
            throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        }
        val json = try { JSONObject(raw) }
            catch (_: Exception) { throw failure(WalletIdentityDeliveryFailure.InvalidPayload) }
        val fields = setOf(
            "created_at_millis",
            "encrypted",
            "expires_at_millis",
            "packet_id",
            "recipient_address",
            "type",
            "version"
        )
        val encryptedJson = json.optJSONObject("encrypted")
        val encryptedFields = setOf("algorithm", "ciphertext", "key_id", "nonce")
        // The key sets must match exactly, with no extra or missing names at either level. The
        // type, version, algorithm and nonce values are fixed constants.
        if (json.keys().asSequence().toSet() != fields ||
            string(json, "type") != "alnemex_private_control_packet_v1" ||
            integer(json, "version") != 1L ||
            encryptedJson == null ||
            encryptedJson.keys().asSequence().toSet() != encryptedFields ||
            string(encryptedJson, "algorithm") != "kasia-ecies-hex-v1" ||
            string(encryptedJson, "nonce") != "embedded"
        ) {
            throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        }
        // Values are typed at runtime, so a quoted number or a numeric string is rejected as
        // InvalidPayload.
        val packet = WalletIdentityRotationDeliveryPacket(
            packetId = requiredString(json, "packet_id"),
            recipientAddress = requiredString(json, "recipient_address"),
            createdAtMillis = requiredInteger(json, "created_at_millis"),
            expiresAtMillis = requiredInteger(json, "expires_at_millis"),
            encrypted = WalletIdentityRotationEncryptedPayload(
                requiredString(encryptedJson, "key_id"),
                requiredString(encryptedJson, "ciphertext")
            )
        )
        if (!validPacketId(packet.packetId) ||
            !validKeyId(packet.encrypted.keyId) ||
            !validCiphertext(packet.encrypted.ciphertextHex)
        ) throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        // The round trip rejects anything that is otherwise valid but not canonical. For example,
        // a space after a colon, keys in another order, or different string escaping all yield
        // NonCanonicalPayload.
        if (packet.canonicalJson() != raw) throw failure(WalletIdentityDeliveryFailure.NonCanonicalPayload)
        return packet
    }

    /**
     * The order in the list does not matter because the serializer sorts by key. The algorithm and
     * nonce are always written as the fixed constants that the parser expects.
     */
    fun canonicalJson(packet: WalletIdentityRotationDeliveryPacket): String =
        canonicalJson(
            listOf(
                "created_at_millis" to CanonicalValue.Integer(packet.createdAtMillis),
                "encrypted" to CanonicalValue.ObjectValue(
                    listOf(
                        "algorithm" to CanonicalValue.Text("kasia-ecies-hex-v1"),
                        "ciphertext" to CanonicalValue.Text(packet.encrypted.ciphertextHex),
                        "key_id" to CanonicalValue.Text(packet.encrypted.keyId),
                        "nonce" to CanonicalValue.Text("embedded")
                    )
                ),
                "expires_at_millis" to CanonicalValue.Integer(packet.expiresAtMillis),
                "packet_id" to CanonicalValue.Text(packet.packetId),
                "recipient_address" to CanonicalValue.Text(packet.recipientAddress),
                "type" to CanonicalValue.Text("alnemex_private_control_packet_v1"),
                "version" to CanonicalValue.Integer(1L)
            )
        )

    /**
     * Produces the same outer packet format as prepare, but encrypts the caller's plaintext
     * directly, with no envelope or inner wrapper. The network is supplied by the caller and the
     * recipient is checked against it.
     */
    fun preparePrivateControlPacket(
        plaintext: String,
        recipient: WalletIdentityRotationDeliveryRecipient,
        packetId: String = randomPacketId(),
        createdAtMillis: Long,
        expiresAtMillis: Long,
        nowMillis: Long,
        network: CoreNetwork,
        maximumPlaintextBytes: Int = MaximumInnerBytes,
        configuration: WalletV2FeatureConfiguration,
        encryptor: WalletIdentityRotationEncryptor
    ): PreparedWalletPrivateControlPacket {
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            throw failure(WalletIdentityDeliveryFailure.FeatureDisabled)
        }
        // The caller's limit must be 1..12,288. Unlike prepare, an invalid packet id is reported
        // here as InvalidPayload.
        if (!validPacketId(packetId) ||
            maximumPlaintextBytes <= 0 ||
            maximumPlaintextBytes > MaximumInnerBytes ||
            plaintext.isEmpty() ||
            plaintext.toByteArray().size > maximumPlaintextBytes
        ) throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        validateRecipient(recipient, network)
        validateTimeWindow(createdAtMillis, expiresAtMillis, nowMillis)
        // Encryption and ciphertext checks mirror prepare exactly, so openPrivateControlPacket can
        // parse the result.
        val ciphertext = try {
            encryptor.encrypt(recipient.identityPublicKeyHex, plaintext)
        } catch (_: Exception) {
            throw failure(WalletIdentityDeliveryFailure.EncryptionFailed)
        }
        if (!validCiphertext(ciphertext)) {
            throw failure(WalletIdentityDeliveryFailure.EncryptionFailed)
        }
        val packet = WalletIdentityRotationDeliveryPacket(
            packetId,
            recipient.identityAddress,
            createdAtMillis,
            expiresAtMillis,
            WalletIdentityRotationEncryptedPayload(
                keyId(recipient.identityPublicKeyHex),
                ciphertext
            )
        )
        // Because the outer type string is shared with rotation deliveries, a packet cannot show
        // which kind it carries. open fails at the inner parse when given a private control
        // packet.
        val canonical = packet.canonicalJson()
        if (canonical.isEmpty() ||
            canonical.toByteArray().size > 40_960
        ) throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        return PreparedWalletPrivateControlPacket(packet, canonical)
    }

    /**
     * Mirrors open up to decryption and returns the plaintext unparsed. Interpreting its content
     * is left to the caller.
     */
    fun openPrivateControlPacket(
        canonicalPacketJson: String,
        recipient: WalletIdentityRotationDeliveryRecipient,
        nowMillis: Long,
        maximumPlaintextBytes: Int = MaximumInnerBytes,
        configuration: WalletV2FeatureConfiguration,
        decryptor: WalletIdentityRotationDecryptor
    ): OpenedWalletPrivateControlPacket {
        val network = network(recipient)
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            throw failure(WalletIdentityDeliveryFailure.FeatureDisabled)
        }
        // The limit is checked before the packet is parsed, so a bad argument fails without
        // touching the input.
        if (maximumPlaintextBytes <= 0 ||
            maximumPlaintextBytes > MaximumInnerBytes
        ) throw failure(WalletIdentityDeliveryFailure.InvalidPayload)
        val packet = parseCanonicalPacket(canonicalPacketJson)
        if (packet.recipientAddress != recipient.identityAddress ||
            packet.encrypted.keyId != keyId(recipient.identityPublicKeyHex)
        ) throw failure(WalletIdentityDeliveryFailure.BindingMismatch)
        validateTimeWindow(
            packet.createdAtMillis,
            packet.expiresAtMillis,
            nowMillis
        )
        val plaintext = try {
            decryptor.decrypt(packet.encrypted.ciphertextHex)
        } catch (_: Exception) {
            throw failure(WalletIdentityDeliveryFailure.DecryptionFailed)
        }
        // Plaintext that is empty or over the caller's limit is reported as DecryptionFailed, even
        // though decryption itself succeeded.
        if (plaintext.isEmpty() ||
            plaintext.toByteArray().size > maximumPlaintextBytes
        ) throw failure(WalletIdentityDeliveryFailure.DecryptionFailed)
        return OpenedWalletPrivateControlPacket(packet, plaintext)
    }

    /**
     * Keeps the first 16 hex characters (8 bytes) of the SHA-256 digest, which matches
     * validKeyId's 8-byte rule.
     */
    fun keyId(publicKeyHex: String): String =
        Hashing.sha256Hex(publicKeyHex).take(16)

    private fun validateRecipient(
        recipient: WalletIdentityRotationDeliveryRecipient,
        network: CoreNetwork
    ) {
        if (!WalletIdentityRotationCodec.validIdentity(
                recipient.identityAddress,
                recipient.identityPublicKeyHex,
                network
            )
        ) throw failure(WalletIdentityDeliveryFailure.InvalidRecipient)
    }

    /**
     * Only PubKey addresses with hrp "kaspa" (Mainnet) or "kaspatest" (Testnet) are accepted.
     * Every other case is InvalidRecipient.
     */
    private fun network(recipient: WalletIdentityRotationDeliveryRecipient): CoreNetwork {
        val decoded = KaspaAddress.decode(recipient.identityAddress)
            ?: throw failure(WalletIdentityDeliveryFailure.InvalidRecipient)
        val network = when {
            decoded.type != KaspaAddressType.PubKey ->
                throw failure(WalletIdentityDeliveryFailure.InvalidRecipient)
            decoded.hrp == "kaspa" -> CoreNetwork.Mainnet
            decoded.hrp == "kaspatest" -> CoreNetwork.Testnet
            else -> throw failure(WalletIdentityDeliveryFailure.InvalidRecipient)
        }
        // The public key is also checked against the decoded network, so a matching address paired
        // with a wrong key fails here.
        validateRecipient(recipient, network)
        return network
    }

    private fun validateTimeWindow(
        createdAtMillis: Long,
        expiresAtMillis: Long,
        nowMillis: Long
    ) {
        // subtractExact catches overflow, for example expires Long.MAX_VALUE with a negative
        // created time, and reports it as InvalidTimeWindow instead of letting the result wrap.
        val ttl = try {
            Math.subtractExact(expiresAtMillis, createdAtMillis)
        } catch (_: ArithmeticException) {
            throw failure(WalletIdentityDeliveryFailure.InvalidTimeWindow)
        }
        // Creation times up to five minutes in the future are tolerated.
        if (createdAtMillis <= 0L ||
            expiresAtMillis <= createdAtMillis ||
            ttl !in MinimumTtlMillis..MaximumTtlMillis ||
            nowMillis <= 0L ||
            (createdAtMillis > nowMillis &&
                createdAtMillis - nowMillis > 300_000L)
        ) throw failure(WalletIdentityDeliveryFailure.InvalidTimeWindow)
        // Expiry is checked after the structural checks, and now equal to expires is still
        // accepted.
        if (nowMillis > expiresAtMillis) {
            throw failure(WalletIdentityDeliveryFailure.Expired)
        }
    }

    /**
     * The decrypted structure for rotation deliveries. rotationEnvelope holds the envelope's
     * canonical signed JSON as a string, not as a nested object.
     */
    private data class InnerDelivery(
        val packetId: String,
        val recipientAddress: String,
        val createdAtMillis: Long,
        val expiresAtMillis: Long,
        val rotationEnvelope: String
    )

    private fun parseCanonicalInner(raw: String): InnerDelivery {
        val json = try { JSONObject(raw) }
            catch (_: Exception) { throw failure(WalletIdentityDeliveryFailure.DecryptionFailed) }
        val fields = setOf(
            "created_at_millis",
            "expires_at_millis",
            "packet_id",
            "recipient_address",
            "rotation_envelope",
            "type",
            "version"
        )
        /**
         * Every structural failure in the inner object maps to DecryptionFailed, so a wrong key
         * and a malformed plaintext cannot be told apart.
         */
        if (json.keys().asSequence().toSet() != fields ||
            string(json, "type") != InnerType ||
            integer(json, "version") != InnerVersion
        ) throw failure(WalletIdentityDeliveryFailure.DecryptionFailed)
        val inner = InnerDelivery(
            string(json, "packet_id") ?: throw failure(WalletIdentityDeliveryFailure.DecryptionFailed),
            string(json, "recipient_address") ?: throw failure(WalletIdentityDeliveryFailure.DecryptionFailed),
            integer(json, "created_at_millis") ?: throw failure(WalletIdentityDeliveryFailure.DecryptionFailed),
            integer(json, "expires_at_millis") ?: throw failure(WalletIdentityDeliveryFailure.DecryptionFailed),
            string(json, "rotation_envelope") ?: throw failure(WalletIdentityDeliveryFailure.DecryptionFailed)
        )
        /**
         * Only the packet id format is checked here. The address and times are compared with the
         * outer packet by open.
         */
        if (!validPacketId(inner.packetId)) {
            throw failure(WalletIdentityDeliveryFailure.DecryptionFailed)
        }
        /**
         * The byte-level round trip also covers the embedded envelope string's escaping.
         */
        if (canonicalJson(inner) != raw) {
            throw failure(WalletIdentityDeliveryFailure.NonCanonicalPayload)
        }
        return inner
    }

    private fun canonicalJson(inner: InnerDelivery): String =
        canonicalJson(
            listOf(
                "created_at_millis" to CanonicalValue.Integer(inner.createdAtMillis),
                "expires_at_millis" to CanonicalValue.Integer(inner.expiresAtMillis),
                "packet_id" to CanonicalValue.Text(inner.packetId),
                "recipient_address" to CanonicalValue.Text(inner.recipientAddress),
                "rotation_envelope" to CanonicalValue.Text(inner.rotationEnvelope),
                "type" to CanonicalValue.Text(InnerType),
                "version" to CanonicalValue.Integer(InnerVersion)
            )
        )

    /**
     * The minimal value model for the canonical writer: strings, whole numbers and nested objects
     * only.
     */
    private sealed interface CanonicalValue {
        val encoded: String

        data class Text(val value: String) : CanonicalValue {
            /**
             * String escaping is whatever JSONObject.quote produces, and the round-trip checks
             * require incoming text to match it exactly.
             */
            override val encoded: String = JSONObject.quote(value)
        }

        data class Integer(val value: Long) : CanonicalValue {
            override val encoded: String = value.toString()
        }

        data class ObjectValue(
            val fields: List<Pair<String, CanonicalValue>>
        ) : CanonicalValue {
            /**
             * Nested objects are encoded recursively, with their own keys sorted as well.
             */
            override val encoded: String = canonicalJson(fields)
        }
    }

    /**
     * Sorts by key in String natural order and joins without whitespace. For example, b=1 and
     * a="x" become {"a":"x","b":1}.
     */
    private fun canonicalJson(
        fields: List<Pair<String, CanonicalValue>>
    ): String = fields
        .sortedBy { it.first }
        .joinToString(prefix = "{", separator = ",", postfix = "}") { (name, value) ->
            JSONObject.quote(name) + ":" + value.encoded
        }

    /**
     * Only a real String counts. Numbers, nested objects and JSONObject.NULL all give null.
     */
    private fun string(json: JSONObject, name: String): String? =
        when (val value = json.opt(name)) {
            is String -> value
            else -> null
        }

    private fun requiredString(json: JSONObject, name: String): String =
        string(json, name) ?: throw failure(WalletIdentityDeliveryFailure.InvalidPayload)

    /**
     * Only Int or Long values count, so 1.0 or "1" gives null.
     */
    private fun integer(json: JSONObject, name: String): Long? =
        when (val value = json.opt(name)) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

    private fun requiredInteger(json: JSONObject, name: String): Long =
        integer(json, name) ?: throw failure(WalletIdentityDeliveryFailure.InvalidPayload)

    /**
     * Uppercase letters are rejected, and the "kirp1_" prefix counts toward the 22..128 length.
     */
    private fun validPacketId(value: String): Boolean {
        return value.length in 22..128 &&
            value.startsWith("kirp1_") &&
            value.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
    }

    private fun validKeyId(value: String): Boolean = lowerHex(value, 8)

    /**
     * Lowercase, even-length hex of 122..32,768 characters, which is 61..16,384 bytes.
     */
    private fun validCiphertext(value: String): Boolean =
        value.length % 2 == 0 &&
            value.length in 122..(MaximumCiphertextBytes * 2) &&
            value.all { it in '0'..'9' || it in 'a'..'f' }

    private fun lowerHex(value: String, byteCount: Int): Boolean =
        value.length == byteCount * 2 &&
            value.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Builds the exception but does not throw it, so every caller writes throw itself.
     */
    private fun failure(
        failure: WalletIdentityDeliveryFailure
    ): WalletIdentityDeliveryException =
        WalletIdentityDeliveryException(failure)
}
