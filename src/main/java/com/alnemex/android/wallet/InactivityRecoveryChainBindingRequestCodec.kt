/*
 * Validates a JSON chain binding request string and turns it into a validated field record,
 * accepting only one exact byte form. decodeFields first checks the size and nesting of the text,
 * then parses it. It checks the key set and each field's type, range and hex form, ties the
 * contract address to the script hash and the ready score to the origin score, and decodes the
 * nested preflight attestation. Last, it rebuilds the request with canonicalRequest, checks the
 * embedded SHA-256 against a domain-prefixed hash of the form without the digest, and requires the
 * input to equal the rebuilt string.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

internal object InactivityRecoveryChainBindingRequestCodec {
    private const val REQUEST_TYPE = "alnemex_inactivity_recovery_chain_binding_request_v1"
    private const val ATTESTATION_TYPE = "alnemex_inactivity_recovery_chain_binding_attestation_v1"
    private const val REQUEST_HASH_DOMAIN = "ALNEMEX_INACTIVITY_RECOVERY_CHAIN_BINDING_REQUEST_V1\n"
    /**
     * Largest unsigned 32-bit value; the outpoint index is held in a Long so this whole range
     * fits.
     */
    private const val MAXIMUM_OUTPOINT_INDEX = 0xFFFF_FFFFL
    /**
     * The limit counts UTF-8 bytes, not characters, and is checked before any parsing.
     */
    private const val MAXIMUM_REQUEST_BYTES = 2048
    private const val MAXIMUM_JSON_DEPTH = 32

    /**
     * Exact key set: the request must contain all of these and nothing else, and the canonical
     * comparison later also fixes their order.
     */
    private val REQUEST_KEYS = setOf(
        "beneficiaryCommitment",
        "chainBindingRequestSha256",
        "contractAddress",
        "contractCovenantId",
        "contractOriginDaaScore",
        "contractOutpoint",
        "contractScriptPublicKeyHex",
        "contractScriptPublicKeyVersion",
        "contractValueSompi",
        "network",
        "preflight",
        "readyDaaScore",
        "recoveryTransactionId",
        "schemaVersion",
        "stateHash",
        "type"
    )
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
        "type"
    )
    private val OUTPOINT_KEYS = setOf("index", "transactionId")

    /**
     * Every check uses require or throws IllegalArgumentException, so any failure surfaces as that
     * exception, and a normal return means every rule below held.
     */
    fun decodeFields(response: String): InactivityRecoveryChainBindingValidatedFieldsV1 {
        require(response.toByteArray(Charsets.UTF_8).size in 1..MAXIMUM_REQUEST_BYTES)
        val value = parseObject(response)
        require(value.keys().asSequence().toSet() == REQUEST_KEYS)
        require(requireInteger(value, "schemaVersion") == 1L)
        require(
            requireString(value, "type") ==
                REQUEST_TYPE
        )
        val network = InactivityRecoveryChainBindingNetworkV1.parse(requireString(value, "network"))
        val contractAddress = requireString(value, "contractAddress")
        val outpointValue = requireObject(value, "contractOutpoint")
        require(outpointValue.keys().asSequence().toSet() == OUTPOINT_KEYS)
        val outpointTransaction = requireLowerHex(outpointValue, "transactionId", 32)
        val outpointIndex = requireInteger(outpointValue, "index")
        require(outpointIndex <= MAXIMUM_OUTPOINT_INDEX)
        val sompi = requireInteger(value, "contractValueSompi")
        require(sompi > 0L)
        require(requireInteger(value, "contractScriptPublicKeyVersion") == 0L)
        val scriptHex = requireLowerHex(value, "contractScriptPublicKeyHex", 35)
        // A 35-byte script is 70 hex characters; substring(4, 68) drops the 2-byte prefix and
        // 1-byte suffix and leaves 64 characters, the 32-byte hash that must re-encode to the
        // stated address.
        require(scriptHex.startsWith("aa20") && scriptHex.endsWith("87"))
        val scriptHash = decodeHex(scriptHex.substring(4, 68))
        // The comparison is a plain string match against the encoder's output, so case and network
        // prefix must match exactly.
        require(
            contractAddress ==
                KaspaBech32.encode(network.addressHrp, KaspaAddressType.ScriptHash.version, scriptHash)
        )
        val covenant = requireLowerHex(value, "contractCovenantId", 32)
        val origin = requireInteger(value, "contractOriginDaaScore")
        val ready = requireInteger(value, "readyDaaScore")
        require(origin >= network.minimumOriginDaa)
        // Keeps origin + delayDaa inside Long range for a non-negative delay, so the next check
        // cannot overflow.
        require(origin <= Long.MAX_VALUE - network.delayDaa)
        // For example, with origin 1000 and a delay of 500, the only accepted ready score is 1500.
        require(ready == origin + network.delayDaa)
        val recovery = requireLowerHex(value, "recoveryTransactionId", 32)
        val state = requireLowerHex(value, "stateHash", 32)
        val beneficiary = requireLowerHex(value, "beneficiaryCommitment", 32)
        val requestDigest = requireLowerHex(value, "chainBindingRequestSha256", 32)
        // The preflight flags must hold fixed values, so the attestation carries no data of its
        // own from the request.
        val attestation = decodeAttestation(requireObject(value, "preflight"))
        val fields = InactivityRecoveryChainBindingValidatedFieldsV1(
            schemaVersion = 1,
            type = REQUEST_TYPE,
            preflight = attestation,
            network = network,
            contractAddress = contractAddress,
            contractOutpoint = InactivityRecoveryChainBindingOutpointV1(outpointTransaction, outpointIndex),
            contractValueSompi = sompi,
            contractScriptPublicKeyVersion = 0,
            contractScriptPublicKeyHex = scriptHex,
            contractCovenantId = covenant,
            contractOriginDaaScore = origin,
            readyDaaScore = ready,
            recoveryTransactionId = recovery,
            stateHash = state,
            beneficiaryCommitment = beneficiary,
            chainBindingRequestSha256 = requestDigest
        )
        // The embedded digest must equal the hash of the canonical request without that field, so
        // it commits to every other value.
        require(requestDigest(fields) == requestDigest)
        // A byte-for-byte match with the canonical serialization rejects any other key order,
        // whitespace, escape or number spelling, so each request has only one accepted encoding.
        require(response == canonicalRequest(fields, includeDigest = true))
        return fields
    }

    /**
     * Each flag is required to have one fixed value, so every successful call returns an
     * attestation with the same contents.
     */
    private fun decodeAttestation(
        value: JSONObject
    ): InactivityRecoveryChainBindingAttestationV1 {
        require(value.keys().asSequence().toSet() == ATTESTATION_KEYS)
        require(requireInteger(value, "schemaVersion") == 1L)
        require(
            requireString(value, "type") ==
                ATTESTATION_TYPE
        )
        require(requireBoolean(value, "authorizationVerified"))
        require(requireBoolean(value, "packageDigestVerified"))
        require(requireBoolean(value, "scriptCommitmentsVerified"))
        require(requireBoolean(value, "nativePackageAttested"))
        require(!requireBoolean(value, "chainBindingVerified"))
        require(!requireBoolean(value, "submissionReady"))
        require(requireBoolean(value, "keyless"))
        require(!requireBoolean(value, "mainnetAllowed"))
        return InactivityRecoveryChainBindingAttestationV1(
            schemaVersion = 1,
            type = ATTESTATION_TYPE,
            authorizationVerified = true,
            packageDigestVerified = true,
            scriptCommitmentsVerified = true,
            nativePackageAttested = true,
            chainBindingVerified = false,
            submissionReady = false,
            keyless = true,
            mainnetAllowed = false
        )
    }

    /**
     * The hash input is the ASCII domain line followed by the UTF-8 canonical request without the
     * digest. The output is 64 lowercase hex characters, the same form requireLowerHex demands of
     * chainBindingRequestSha256.
     */
    private fun requestDigest(
        request: InactivityRecoveryChainBindingValidatedFieldsV1
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(REQUEST_HASH_DOMAIN.toByteArray(Charsets.US_ASCII))
        digest.update(canonicalRequest(request, includeDigest = false).toByteArray(Charsets.UTF_8))
        return digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }

    /**
     * Keys are written in alphabetical order with no whitespace, and values are appended as they
     * are, without JSON escaping.
     */
    private fun canonicalRequest(
        request: InactivityRecoveryChainBindingValidatedFieldsV1,
        includeDigest: Boolean
    ): String = buildString {
        append("{\"beneficiaryCommitment\":\"")
        append(request.beneficiaryCommitment)
        append('\"')
        // With includeDigest false this builds the hash input; with true it builds the full form
        // that the input must equal.
        if (includeDigest) {
            append(",\"chainBindingRequestSha256\":\"")
            append(request.chainBindingRequestSha256)
            append('\"')
        }
        append(",\"contractAddress\":\"")
        append(request.contractAddress)
        append("\",\"contractCovenantId\":\"")
        append(request.contractCovenantId)
        append("\",\"contractOriginDaaScore\":")
        append(request.contractOriginDaaScore)
        append(",\"contractOutpoint\":{\"index\":")
        append(request.contractOutpoint.index)
        append(",\"transactionId\":\"")
        append(request.contractOutpoint.transactionId)
        append("\"},\"contractScriptPublicKeyHex\":\"")
        append(request.contractScriptPublicKeyHex)
        append("\",\"contractScriptPublicKeyVersion\":0,\"contractValueSompi\":")
        append(request.contractValueSompi)
        append(",\"network\":\"")
        append(request.network.wireValue)
        // The preflight object is written from constants that match the only values
        // decodeAttestation accepts.
        append("\",\"preflight\":{\"authorizationVerified\":true,")
        append("\"chainBindingVerified\":false,\"keyless\":true,")
        append("\"mainnetAllowed\":false,\"nativePackageAttested\":true,")
        append("\"packageDigestVerified\":true,\"schemaVersion\":1,")
        append("\"scriptCommitmentsVerified\":true,\"submissionReady\":false,")
        append("\"type\":\"")
        append(ATTESTATION_TYPE)
        append("\"},\"readyDaaScore\":")
        append(request.readyDaaScore)
        append(",\"recoveryTransactionId\":\"")
        append(request.recoveryTransactionId)
        append("\",\"schemaVersion\":1,\"stateHash\":\"")
        append(request.stateHash)
        append("\",\"type\":\"")
        append(REQUEST_TYPE)
        append("\"}")
    }

    /**
     * Expects an even-length string of hex digits: an odd trailing character is dropped by the
     * length / 2 sizing, and a non-hex character makes digitToInt throw.
     */
    private fun decodeHex(value: String): ByteArray = ByteArray(value.length / 2) { index ->
        val first = value[index * 2].digitToInt(16)
        val second = value[index * 2 + 1].digitToInt(16)
        ((first shl 4) or second).toByte()
    }

    /**
     * The character scan runs before org.json, so deep nesting and lenient syntax are rejected
     * before parsing. Parser errors are rethrown as IllegalArgumentException, like every other
     * failure here.
     */
    private fun parseObject(value: String): JSONObject {
        require(hasBoundedJsonNesting(value))
        return try {
            JSONObject(value)
        } catch (_: JSONException) {
            throw IllegalArgumentException("Invalid chain binding request")
        }
    }

    private fun requireObject(value: JSONObject, field: String): JSONObject {
        require(value.has(field))
        return value.get(field) as? JSONObject ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * org.json yields Int or Long for integral numbers; any other value type, such as a fractional
     * number or a string, is rejected, and so are negative values.
     */
    private fun requireInteger(value: JSONObject, field: String): Long {
        require(value.has(field))
        val result = when (val item = value.get(field)) {
            is Int -> item.toLong()
            is Long -> item
            else -> throw IllegalArgumentException("$field must be an unsigned integer")
        }
        require(result >= 0)
        return result
    }

    private fun requireBoolean(value: JSONObject, field: String): Boolean {
        require(value.has(field))
        return value.get(field) as? Boolean ?: throw IllegalArgumentException("Failed requirement.")
    }

    private fun requireString(value: JSONObject, field: String): String {
        require(value.has(field))
        val result = value.get(field) as? String ?: throw IllegalArgumentException("Failed requirement.")
        require(result.isNotEmpty())
        return result
    }

    /**
     * Only lowercase hex is accepted, which keeps a single spelling per value for the canonical
     * comparison. bytes is the decoded length, so 32 means 64 characters.
     */
    private fun requireLowerHex(value: JSONObject, field: String, bytes: Int): String {
        val result = requireString(value, field)
        require(result.length == bytes * 2)
        require(result.all { it in '0'..'9' || it in 'a'..'f' })
        return result
    }

    // Limits nesting depth and rejects characters outside strings that a lenient JSON parser would accept.
    private fun hasBoundedJsonNesting(value: String): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        // String contents are skipped, with a backslash escaping the next character, so braces and
        // banned characters inside strings are not counted.
        for (character in value) {
            if (inString) {
                if (escaped) escaped = false
                else if (character == '\\') escaped = true
                else if (character == '"') inString = false
                continue
            }
            // Example: {"a":[1]} reaches depth 2 and ends at 0, while one extra closing bracket
            // drives depth negative and fails at once.
            when (character) {
                '"' -> inString = true
                '\'', '/', '#', '=', ';' -> return false
                '{', '[' -> {
                    depth += 1
                    if (depth > MAXIMUM_JSON_DEPTH) return false
                }
                '}', ']' -> if (--depth < 0) return false
            }
        }
        // Unclosed brackets, an unterminated string or a dangling escape all fail here.
        return depth == 0 && !inString && !escaped
    }
}
