/*
 * Reads, rebuilds and checks signed identity-rotation records, in which an old key and a new key
 * both sign the same proof. parseCanonicalSignedJson turns raw JSON into an envelope. It rejects
 * extra or missing keys, and any input whose bytes differ from the canonical encoding. validate
 * then checks the fields in a fixed order: identifier, sequence, time window, nonce, identities,
 * and finally both signatures, each with its own WalletIdentityRotationFailure. canonicalJson
 * writes the keys sorted by name, with no whitespace.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import org.json.JSONObject
import java.util.Locale

object WalletIdentityRotationCodec {
    fun canonicalJson(proof: WalletIdentityRotationProof): String =
        canonicalJson(proof, oldSignature = null, newSignature = null)

    fun canonicalJson(envelope: WalletIdentityRotationEnvelope): String =
        canonicalJson(envelope.proof, envelope.oldIdentitySignatureHex, envelope.newIdentitySignatureHex)

    /**
     * The size cap counts UTF-8 bytes, not characters, so 8192 bytes of multi-byte text is reached
     * with fewer than 8192 characters.
     */
    fun parseCanonicalSignedJson(raw: String): WalletIdentityRotationEnvelope {
        if (raw.isEmpty() ||
            raw.toByteArray(Charsets.UTF_8).size > 8192
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidPayload)
        }
        val object_ =
            try {
                JSONObject(raw)
            } catch (_: Exception) {
                throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidPayload)
            }
        val keys = object_.keys().asSequence().toSet()
        // Returns null both for a missing key and for a non-string value, so a number in a text
        // field fails once it goes through required.
        val string = { key: String -> object_.opt(key) as? String }
        val required = { key: String ->
            string(key) ?: throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidPayload)
        }
        // Only values that org.json parsed as Int or Long are accepted; a quoted number or a value
        // such as 1.0 throws InvalidPayload.
        val integer = { key: String ->
            when (val value = object_.opt(key)) {
                is Int -> value.toLong()
                is Long -> value
                else -> null
            } ?: throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidPayload)
        }
        // The key set must match exactly, so an extra key or a missing key fails here, before any
        // field is read.
        if (keys !=
            setOf(
                "version",
                "type",
                "rotation_id",
                "sequence",
                "network",
                "old_identity_address",
                "old_identity_public_key",
                "new_identity_address",
                "new_identity_public_key",
                "issued_at_millis",
                "grace_until_millis",
                "nonce",
                "old_identity_signature",
                "new_identity_signature",
            ) ||
            string("type") != "alnemex_identity_rotation_v1" ||
            integer("version") != 1L
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidPayload)
        }
        // Only the two known network wire names are accepted; any other string is InvalidPayload.
        val network =
            when (required("network")) {
                CoreNetwork.Mainnet.wireName -> CoreNetwork.Mainnet
                CoreNetwork.Testnet.wireName -> CoreNetwork.Testnet
                else -> throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidPayload)
            }
        // The envelope is built before the byte-for-byte comparison below. Input that parses but
        // has extra whitespace or a different key order therefore fails as NonCanonicalPayload,
        // not InvalidPayload.
        val envelope =
            WalletIdentityRotationEnvelope(
                proof =
                    WalletIdentityRotationProof(
                        rotationId = required("rotation_id"),
                        network = network,
                        sequence = integer("sequence"),
                        oldIdentityAddress = required("old_identity_address"),
                        oldIdentityPublicKeyHex = required("old_identity_public_key"),
                        newIdentityAddress = required("new_identity_address"),
                        newIdentityPublicKeyHex = required("new_identity_public_key"),
                        issuedAtMillis = integer("issued_at_millis"),
                        graceUntilMillis = integer("grace_until_millis"),
                        nonce = required("nonce"),
                    ),
                oldIdentitySignatureHex = required("old_identity_signature"),
                newIdentitySignatureHex = required("new_identity_signature"),
            )
        // The input must be byte-identical to its canonical re-encoding.
        if (envelope.canonicalSignedJson() != raw) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.NonCanonicalPayload)
        }
        return envelope
    }

    fun validate(
        envelope: WalletIdentityRotationEnvelope,
        nowMillis: Long,
        dependencies: WalletIdentityRotationVerificationDependencies,
    ) {
        val proof = envelope.proof
        // The ID must start with "kir1_", be 16 to 128 characters long, and use only lowercase
        // letters, digits, '-' and '_'.
        if (!proof.rotationId.asciiIdentifier("kir1_", 16, 128)) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidIdentifier)
        }
        if (proof.sequence <= 0L) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidSequence)
        }
        // subtractExact throws on overflow, for example when graceUntilMillis is Long.MAX_VALUE
        // and issuedAtMillis is negative. That case becomes InvalidTimeWindow instead of a wrapped
        // value.
        val validityWindow = runCatching {
            Math.subtractExact(proof.graceUntilMillis, proof.issuedAtMillis)
        }.getOrElse {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidTimeWindow)
        }
        // The window must lie between one hour (3,600,000 ms) and 90 days (7,776,000,000 ms).
        // issuedAt may be at most five minutes ahead of now: with now = 1,000,000, issuedAt =
        // 1,300,001 is 300,001 ahead and fails. Here issuedAt > now > 0, so that subtraction
        // cannot overflow.
        if (proof.issuedAtMillis <= 0L ||
            proof.graceUntilMillis <= proof.issuedAtMillis ||
            validityWindow < 3_600_000L ||
            validityWindow > 7_776_000_000L ||
            nowMillis <= 0L ||
            (
                proof.issuedAtMillis > nowMillis &&
                    proof.issuedAtMillis - nowMillis >
                    300_000L
                )
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidTimeWindow)
        }
        // Expiry is checked only after the window is well-formed; now equal to graceUntilMillis is
        // still accepted.
        if (nowMillis > proof.graceUntilMillis) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.Expired)
        }
        // The nonce must be exactly 32 lowercase hex characters, which is 16 bytes.
        if (!isLowerHex(proof.nonce, 16)) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidNonce)
        }
        // Both identities must be valid for the proof's network. The old and new identities must
        // also differ in both address and key.
        if (!validIdentity(
                proof.oldIdentityAddress,
                proof.oldIdentityPublicKeyHex,
                proof.network,
            ) ||
            !validIdentity(
                proof.newIdentityAddress,
                proof.newIdentityPublicKeyHex,
                proof.network,
            ) ||
            proof.oldIdentityAddress == proof.newIdentityAddress ||
            proof.oldIdentityPublicKeyHex == proof.newIdentityPublicKeyHex
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidIdentity)
        }
        // Each signature must be 128 lowercase hex characters (64 bytes) before the verifier is
        // called.
        if (!isLowerHex(envelope.oldIdentitySignatureHex, 64) ||
            !isLowerHex(envelope.newIdentitySignatureHex, 64)
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidSignature)
        }
        // An exception from the verifier counts as an invalid signature. Both signatures are
        // checked over the same signable message before either result is used, so the thrown
        // failure does not say which one failed.
        val oldSignatureValid =
            runCatching {
                dependencies.verifyRawUtf8.verify(
                    proof.oldIdentityPublicKeyHex,
                    proof.signableMessage(),
                    envelope.oldIdentitySignatureHex,
                )
            }.getOrDefault(false)
        val newSignatureValid =
            runCatching {
                dependencies.verifyRawUtf8.verify(
                    proof.newIdentityPublicKeyHex,
                    proof.signableMessage(),
                    envelope.newIdentitySignatureHex,
                )
            }.getOrDefault(false)
        if (!oldSignatureValid || !newSignatureValid) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.InvalidSignature)
        }
    }

    /**
     * Returns true only if the address decodes as a PubKey address with the network's prefix and
     * its payload equals the 32-byte decoded key. Any network other than Mainnet requires
     * "kaspatest".
     */
    fun validIdentity(
        address: String,
        publicKeyHex: String,
        network: CoreNetwork,
    ): Boolean {
        val decodedAddress = KaspaAddress.decode(address) ?: return false
        val decodedPublicKey = decodeHex(publicKeyHex) ?: return false
        val requiredHrp = if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
        // These comparisons reject padded or mixed-case text even when decoding it would succeed.
        return address == address.trim().lowercase(Locale.US) &&
            publicKeyHex == publicKeyHex.trim().lowercase(Locale.US) &&
            isLowerHex(publicKeyHex, 32) &&
            decodedAddress.type == KaspaAddressType.PubKey &&
            decodedAddress.hrp == requiredHrp &&
            decodedAddress.payload.contentEquals(decodedPublicKey)
    }

    /**
     * The entries are sorted by key name, so the order of the add calls has no effect on the
     * output. Signatures are written only when both are non-null; if either is null, the unsigned
     * form is produced.
     */
    private fun canonicalJson(
        proof: WalletIdentityRotationProof,
        oldSignature: String?,
        newSignature: String?,
    ): String {
        val values =
            buildList {
                add("grace_until_millis" to RotationCanonicalValue.Integer(proof.graceUntilMillis))
                add("issued_at_millis" to RotationCanonicalValue.Integer(proof.issuedAtMillis))
                add("network" to RotationCanonicalValue.Text(proof.network.wireName))
                add("new_identity_address" to RotationCanonicalValue.Text(proof.newIdentityAddress))
                add("new_identity_public_key" to RotationCanonicalValue.Text(proof.newIdentityPublicKeyHex))
                add("nonce" to RotationCanonicalValue.Text(proof.nonce))
                add("old_identity_address" to RotationCanonicalValue.Text(proof.oldIdentityAddress))
                add("old_identity_public_key" to RotationCanonicalValue.Text(proof.oldIdentityPublicKeyHex))
                add("rotation_id" to RotationCanonicalValue.Text(proof.rotationId))
                add("sequence" to RotationCanonicalValue.Integer(proof.sequence))
                add("type" to RotationCanonicalValue.Text("alnemex_identity_rotation_v1"))
                add("version" to RotationCanonicalValue.Integer(1L))
                if (oldSignature != null && newSignature != null) {
                    add("new_identity_signature" to RotationCanonicalValue.Text(newSignature))
                    add("old_identity_signature" to RotationCanonicalValue.Text(oldSignature))
                }
            }.sortedBy { it.first }
        return values.joinToString(prefix = "{", postfix = "}", separator = ",") { (name, value) ->
            "${JSONObject.quote(name)}:${value.encoded}"
        }
    }

    private fun String.asciiIdentifier(
        prefix: String,
        minimumLength: Int,
        maximumLength: Int,
    ): Boolean =
        length in minimumLength..maximumLength &&
            startsWith(prefix) &&
            all {
                it in 'a'..'z' ||
                    it in '0'..'9' ||
                    it == '-' ||
                    it == '_'
            }

    /**
     * byteCount is in bytes, so the required string length is twice that: 32 means 64 characters.
     * Uppercase letters fail.
     */
    private fun isLowerHex(
        value: String,
        byteCount: Int,
    ): Boolean =
        value.length == byteCount * 2 &&
            value.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * For an odd length, length / 2 * 2 does not equal length, so the string is rejected before
     * decoding.
     */
    private fun decodeHex(value: String): ByteArray? {
        if (!isLowerHex(value, value.length / 2)) {
            return null
        }
        return runCatching {
            ByteArray(value.length / 2) { index ->
                value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }

    /**
     * Each value's JSON text: Text is quoted and escaped by JSONObject.quote, and Integer is
     * written as plain decimal.
     */
    private sealed interface RotationCanonicalValue {
        val encoded: String

        data class Text(val value: String) : RotationCanonicalValue {
            override val encoded: String = JSONObject.quote(value)
        }

        data class Integer(val value: Long) : RotationCanonicalValue {
            override val encoded: String = value.toString()
        }
    }
}
