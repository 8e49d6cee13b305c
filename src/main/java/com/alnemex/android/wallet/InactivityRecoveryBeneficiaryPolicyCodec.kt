/*
 * Decodes a beneficiary policy projection response into
 * InactivityRecoveryBeneficiaryPolicyProjectionV1 only when every check passes, and throws
 * IllegalArgumentException otherwise. decode first bounds the size and nesting of the text and
 * parses it with org.json. It then checks exact key sets and typed fields through the require
 * helpers, and checks the nested preflight through decodeAttestation. It rebuilds the four
 * beneficiaries and recomputes their SHA-256 commitment to match the declared one. Finally it
 * re-serialises the projection with canonicalProjection and demands exact equality with the input,
 * so extra whitespace, a different key order or other number forms are rejected. The object keeps
 * no state between calls.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object InactivityRecoveryBeneficiaryPolicyCodec {
    fun decode(response: String): InactivityRecoveryBeneficiaryPolicyProjectionV1 {
        // Bytes are counted in UTF-8, so an empty response or one over 2048 encoded bytes fails
        // before any parsing.
        require(response.toByteArray(Charsets.UTF_8).size in 1..MAXIMUM_PROJECTION_BYTES)
        val value = parseObject(response)
        // Set equality rejects both missing and extra keys; repeated keys cannot get through
        // either, because the canonical comparison emits each key once.
        require(value.keys().asSequence().toSet() == PROJECTION_KEYS)
        require(value.requireInteger("schemaVersion") == 1L)
        require(value.requireString("type") == PROJECTION_TYPE)
        val stateHash = value.requireLowerHex("stateHash", 32)
        val beneficiaryCommitment = value.requireLowerHex("beneficiaryCommitment", 32)
        val preflight = value.requireObject("preflight").let(::decodeAttestation)
        val array = value.requireArray("beneficiaries")
        // Exactly four entries are required, because the loop below reads indices 0 to 3 by
        // position.
        require(array.length() == 4)
        var publicBasisPoints = 0
        val keys = HashSet<InactivityRecoveryBeneficiaryPublicKey>(4)
        val beneficiaries = (0 until 4).map { index ->
            val item = array.get(index)
            require(item is JSONObject)
            require(item.keys().asSequence().toSet() == BENEFICIARY_KEYS)
            // Each slot must equal its array index, so entries must appear in the order 0, 1, 2,
            // 3.
            require(item.requireInteger("slot") == index.toLong())
            val basisPoints = item.requireInteger("bps")
            // Each share is 1 to 10,000 basis points, so the four shares sum to at most 40,000 and
            // the Int total cannot overflow.
            require(basisPoints in 1L..10_000L)
            val publicKey = InactivityRecoveryBeneficiaryPublicKey.parse(item.requireString("publicKeyHex"))
            // add returns false for a key already in the set, so a public key repeated in two
            // slots fails here, judged by the key type's own equality.
            require(keys.add(publicKey))
            publicBasisPoints += basisPoints.toInt()
            InactivityRecoveryBeneficiaryV1(index, publicKey, basisPoints.toInt())
        }
        // The shares must total exactly 10,000, for example 2500 each, or 7000, 1000, 1000 and
        // 1000.
        require(publicBasisPoints == 10_000)
        // The declared commitment must match one recomputed from the decoded keys and shares,
        // which ties the list to the hash.
        require(beneficiaryCommitment(beneficiaries) == beneficiaryCommitment)
        val projection = InactivityRecoveryBeneficiaryPolicyProjectionV1.create(
            1,
            PROJECTION_TYPE,
            preflight,
            stateHash,
            beneficiaryCommitment,
            beneficiaries,
        )
        // Only the exact canonical encoding is accepted.
        require(response == canonicalProjection(projection))
        return projection
    }

    /**
     * Accepts only one flag pattern, with the four verification flags and keyless set to true and
     * chain binding, submission readiness and mainnet set to false. Since any other pattern
     * throws, the method returns that fixed value instead of copying fields.
     */
    private fun decodeAttestation(
        value: JSONObject,
    ): InactivityRecoveryBeneficiaryPolicyAttestationV1 {
        require(value.keys().asSequence().toSet() == ATTESTATION_KEYS)
        require(value.requireInteger("schemaVersion") == 1L)
        require(value.requireString("type") == ATTESTATION_TYPE)
        require(value.requireBoolean("authorizationVerified"))
        require(value.requireBoolean("packageDigestVerified"))
        require(value.requireBoolean("scriptCommitmentsVerified"))
        require(value.requireBoolean("nativePackageAttested"))
        require(!value.requireBoolean("chainBindingVerified"))
        require(!value.requireBoolean("submissionReady"))
        require(value.requireBoolean("keyless"))
        require(!value.requireBoolean("mainnetAllowed"))
        return InactivityRecoveryBeneficiaryPolicyAttestationV1(
            1,
            ATTESTATION_TYPE,
            true,
            true,
            true,
            true,
            false,
            false,
            true,
            false,
        )
    }

    /**
     * Builds the only accepted serialisation: keys in alphabetical order at every level, no
     * whitespace, beneficiaries in list order, and the preflight written in the single constant
     * form that decodeAttestation accepts.
     */
    private fun canonicalProjection(value: InactivityRecoveryBeneficiaryPolicyProjectionV1): String {
        val beneficiaries = value.beneficiaries.joinToString(separator = ",", prefix = "[", postfix = "]") { beneficiary ->
            "{\"bps\":${beneficiary.bps},\"publicKeyHex\":\"${beneficiary.publicKey.hex}\",\"slot\":${beneficiary.slot}}"
        }
        return "{\"beneficiaries\":$beneficiaries,\"beneficiaryCommitment\":\"${value.beneficiaryCommitment}\"," +
            "\"preflight\":{\"authorizationVerified\":true,\"chainBindingVerified\":false,\"keyless\":true," +
            "\"mainnetAllowed\":false,\"nativePackageAttested\":true,\"packageDigestVerified\":true," +
            "\"schemaVersion\":1,\"scriptCommitmentsVerified\":true,\"submissionReady\":false," +
            "\"type\":\"$ATTESTATION_TYPE\"},\"schemaVersion\":1,\"stateHash\":\"${value.stateHash}\"," +
            "\"type\":\"$PROJECTION_TYPE\"}"
    }

    /**
     * Hashes the ASCII domain string and then, for each beneficiary in list order, the decoded
     * public key bytes and the share as two little-endian bytes. It renders the digest as 64
     * lowercase hex digits. For example, 2500 is 0x09C4 and is fed as C4 then 09, and 10,000 still
     * fits in those 16 bits.
     */
    private fun beneficiaryCommitment(beneficiaries: List<InactivityRecoveryBeneficiaryV1>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(COMMITMENT_DOMAIN.toByteArray(Charsets.US_ASCII))
        beneficiaries.forEach { beneficiary ->
            digest.update(beneficiary.publicKey.hex.decodeHex())
            digest.update((beneficiary.bps and 0xff).toByte())
            digest.update(((beneficiary.bps ushr 8) and 0xff).toByte())
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Turns each pair of hex digits into one byte with the high digit first, so "0a" gives 10 and
     * "ff" gives -1 as a signed Byte.
     */
    private fun String.decodeHex(): ByteArray = ByteArray(length / 2) { index ->
        ((this[index * 2].digitToInt(16) shl 4) or this[index * 2 + 1].digitToInt(16)).toByte()
    }

    private fun parseObject(value: String): JSONObject {
        // The raw text is scanned first, so deeply nested or non-strict input is refused before
        // the org.json parser sees it.
        val accepted = hasBoundedJsonNesting(value)
        require(accepted)
        return try {
            JSONObject(value)
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid beneficiary policy projection")
        }
    }

    private fun JSONObject.requireObject(field: String): JSONObject {
        require(has(field))
        return opt(field) as? JSONObject ?: throw IllegalArgumentException("Failed requirement.")
    }

    private fun JSONObject.requireArray(field: String): JSONArray {
        require(has(field))
        return opt(field) as? JSONArray ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Only Int or Long values from org.json count as integers. Any other type, such as a string or
     * a decimal number, throws, and negative numbers are refused next.
     */
    private fun JSONObject.requireInteger(field: String): Long {
        require(has(field))
        val value = opt(field)
        val number = when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("$field must be an unsigned integer")
        }
        require(number >= 0)
        return number
    }

    private fun JSONObject.requireBoolean(field: String): Boolean {
        require(has(field))
        return opt(field) as? Boolean ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Rejects absent fields, non-string values such as JSONObject.NULL, and the empty string.
     */
    private fun JSONObject.requireString(field: String): String {
        require(has(field))
        val value = opt(field)
        require(value is String && value.isNotEmpty())
        return value
    }

    /**
     * Requires exactly twice the byte count in lowercase hex digits, so a 32-byte field needs 64
     * characters and uppercase A to F fails.
     */
    private fun JSONObject.requireLowerHex(field: String, bytes: Int): String {
        val value = requireString(field)
        require(value.length == bytes * 2 &&
            value.all { it in '0'..'9' || it in 'a'..'f' })
        return value
    }

    /**
     * Tracks bracket depth outside string literals, skips the character after a backslash, and
     * refuses any depth past 32 or a closing bracket with no opener. For example, {"a":[1]}
     * reaches depths 1, 2, 1 and 0 and passes.
     */
    private fun hasBoundedJsonNesting(value: String): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        value.forEach { character ->
            when {
                inString -> {
                    if (escaped) escaped = false
                    else if (character == '\\') escaped = true
                    else if (character == '"') inString = false
                }
                character == '"' -> inString = true
                // Strict JSON never has these characters outside strings, so finding one there
                // refuses the input before the parser can accept it.
                character == '\'' || character == '/' ||
                    character == '#' || character == '=' || character == ';' -> return false
                character == '{' || character == '[' -> {
                    depth += 1
                    if (depth > MAXIMUM_JSON_DEPTH) return false
                }
                character == '}' || character == ']' -> {
                    depth -= 1
                    if (depth < 0) return false
                }
            }
        }
        // Also requires every bracket to be closed and no string or escape to be left open at the
        // end of the input.
        return depth == 0 && !inString && !escaped
    }

    private const val MAXIMUM_JSON_DEPTH = 32
    /**
     * Upper bound on the response size in UTF-8 bytes, checked before any parsing.
     */
    private const val MAXIMUM_PROJECTION_BYTES = 2048
    private const val PROJECTION_TYPE = "alnemex_inactivity_recovery_beneficiary_policy_projection_v1"
    private const val ATTESTATION_TYPE = "alnemex_inactivity_recovery_beneficiary_policy_attestation_v1"
    private const val COMMITMENT_DOMAIN = "ALNEMEX_INACTIVITY_RECOVERY_BENEFICIARIES_V1\n"
    private val PROJECTION_KEYS =
        setOf("beneficiaries", "beneficiaryCommitment", "preflight", "schemaVersion", "stateHash", "type")
    private val ATTESTATION_KEYS = setOf(
        "authorizationVerified",
        "chainBindingVerified",
        "keyless",
        "mainnetAllowed",
        "nativePackageAttested",
        "packageDigestVerified",
        "schemaVersion",
        "scriptCommitmentsVerified",
        "submissionReady",
        "type",
    )
    private val BENEFICIARY_KEYS = setOf("bps", "publicKeyHex", "slot")
}
