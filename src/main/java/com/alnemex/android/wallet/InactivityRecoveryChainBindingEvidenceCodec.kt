/*
 * Checks a JSON chain-binding evidence response against the request it answers and returns it as
 * typed fields. decodeFields first bounds the size and nesting, then parses with org.json and
 * demands the exact key set. It checks each echoed value against the request, reads the observed
 * chain state, and uses validShape to check that kind, flags and DAA scores agree. Finally it
 * rebuilds the canonical text and recomputes the domain-separated SHA-256 over the text without
 * the digest key. Both the digest and the whole response must match byte for byte, so only one
 * encoding of a given evidence is accepted.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

internal object InactivityRecoveryChainBindingEvidenceCodec {
    /**
     * Upper bound on the UTF-8 size of the response, checked before any parsing.
     */
    private const val MAXIMUM_EVIDENCE_BYTES = 2048
    /**
     * Deepest allowed bracket nesting; the canonical form only reaches depth 2, with the outpoint
     * inside the root.
     */
    private const val MAXIMUM_JSON_DEPTH = 32
    /**
     * Hashed before the canonical body to keep this digest apart from a SHA-256 over the same body
     * used in another context; it ends in a newline and is encoded as ASCII.
     */
    private const val EVIDENCE_HASH_DOMAIN =
        "ALNEMEX_INACTIVITY_RECOVERY_CHAIN_BINDING_EVIDENCE_V1\n"

    /**
     * Exact top-level key set: a response with any key missing or any extra key fails in
     * decodeFields, and the canonical writer emits these same keys in this alphabetical order.
     */
    private val EVIDENCE_KEYS = setOf(
        "chainBindingEvidenceSha256",
        "chainBindingRequestSha256",
        "chainBindingVerified",
        "contractAddress",
        "contractCovenantId",
        "contractOutpoint",
        "contractScriptPublicKeyHex",
        "contractScriptPublicKeyVersion",
        "contractValueSompi",
        "cursorBlockHash",
        "deadlineReached",
        "evidenceComplete",
        "exactOutpointPresent",
        "kind",
        "mainnetAllowed",
        "network",
        "networkId",
        "observedAtMillis",
        "observerEvidenceSha256",
        "pruningPointHash",
        "readyDaaScore",
        "readyReceiptId",
        "revisionSha256",
        "schemaVersion",
        "sinkHash",
        "submissionReady",
        "type",
        "virtualDaaScore",
    )
    private val OUTPOINT_KEYS = setOf("index", "transactionId")

    /**
     * Every require here and in the helpers raises IllegalArgumentException; the fields are
     * returned only when every check passes.
     */
    fun decodeFields(
        response: String,
        request: InactivityRecoveryChainBindingRequestV1,
    ): InactivityRecoveryChainBindingEvidenceFieldsV1 {
        // Measured in UTF-8 bytes, not characters, so 2048 characters that include multibyte ones
        // are rejected; empty input also fails here.
        require(response.toByteArray(Charsets.UTF_8).size in 1..MAXIMUM_EVIDENCE_BYTES)
        val root = parseObject(response)
        // Comparing sets rejects both missing and extra keys in one step.
        require(root.keys().asSequence().toSet() == EVIDENCE_KEYS)
        // org.json may give 1 as an Int; requireInteger widens it to Long so this comparison
        // holds.
        require(root.requireInteger("schemaVersion") == 1L)
        require(root.requireString("type") ==
            "alnemex_inactivity_recovery_chain_binding_evidence_v1")
        val network = InactivityRecoveryChainBindingNetworkV1.parse(root.requireString("network"))
        require(network == request.network)
        // networkId must be the fixed string for the parsed network, for example testnet-10 for
        // Testnet.
        require(root.requireString("networkId") == exactNetworkId(network))
        require(root.requireLowerHex("chainBindingRequestSha256", 32) ==
            request.chainBindingRequestSha256)
        require(root.requireString("contractAddress") == request.contractAddress)

        val outpointJson = root.requireObject("contractOutpoint")
        // Applies the same exact-key rule to the nested outpoint.
        require(outpointJson.keys().asSequence().toSet() == OUTPOINT_KEYS)
        val outpoint = InactivityRecoveryChainBindingOutpointV1(
            transactionId = outpointJson.requireLowerHex("transactionId", 32),
            index = outpointJson.requireInteger("index"),
        )
        require(outpoint.transactionId == request.contractOutpoint.transactionId)
        require(outpoint.index == request.contractOutpoint.index)
        require(root.requireInteger("contractValueSompi") == request.contractValueSompi)
        // The request holds the script version as a non-Long integer, so it is widened to compare
        // with the parsed Long.
        require(root.requireInteger("contractScriptPublicKeyVersion") ==
            request.contractScriptPublicKeyVersion.toLong())
        require(root.requireString("contractScriptPublicKeyHex") ==
            request.contractScriptPublicKeyHex)
        require(root.requireLowerHex("contractCovenantId", 32) ==
            request.contractCovenantId)
        require(root.requireInteger("readyDaaScore") == request.readyDaaScore)

        // From here on, values are observations taken from the response rather than echoes of the
        // request.
        val kind = InactivityRecoveryChainBindingEvidenceKindV1.parse(root.requireString("kind"))
        val cursorBlockHash = root.requireLowerHex("cursorBlockHash", 32)
        val sinkHash = root.requireLowerHex("sinkHash", 32)
        val pruningPointHash = root.requireLowerHex("pruningPointHash", 32)
        val virtualDaaScore = root.requireInteger("virtualDaaScore")
        val revisionSha256 = root.requireLowerHex("revisionSha256", 32)
        val observedAtMillis = root.requireInteger("observedAtMillis")
        // A zero timestamp is rejected; requireInteger has already ruled out negatives.
        require(observedAtMillis > 0L)
        val observerEvidenceSha256 = root.requireLowerHex("observerEvidenceSha256", 32)
        val evidenceComplete = root.requireBoolean("evidenceComplete")
        val exactOutpointPresent = root.requireBoolean("exactOutpointPresent")
        // isNull is true for an absent key or JSON null; the key-set check proved the key is
        // present, so this branch means an explicit null.
        val readyReceiptId = if (root.isNull("readyReceiptId")) {
            null
        } else {
            root.requireLowerHex("readyReceiptId", 32)
        }
        val deadlineReached = root.requireBoolean("deadlineReached")
        // The canonical writer also fixes these three flags at false, so a response claiming true
        // for any of them is rejected.
        require(!root.requireBoolean("chainBindingVerified"))
        require(!root.requireBoolean("submissionReady"))
        require(!root.requireBoolean("mainnetAllowed"))
        // Taken from the response and checked later against the digest recomputed from the other
        // fields.
        val chainBindingEvidenceSha256 = root.requireLowerHex("chainBindingEvidenceSha256", 32)

        require(validShape(
            kind,
            evidenceComplete,
            exactOutpointPresent,
            readyReceiptId,
            deadlineReached,
            virtualDaaScore,
            request.readyDaaScore,
        ))
        // Echoed fields come from the request, which the checks above proved equal to the response
        // values.
        val fields = InactivityRecoveryChainBindingEvidenceFieldsV1(
            chainBindingRequestSha256 = request.chainBindingRequestSha256,
            network = network,
            networkId = exactNetworkId(network),
            contractAddress = request.contractAddress,
            contractOutpoint = outpoint,
            contractValueSompi = request.contractValueSompi,
            contractScriptPublicKeyVersion = request.contractScriptPublicKeyVersion,
            contractScriptPublicKeyHex = request.contractScriptPublicKeyHex,
            contractCovenantId = request.contractCovenantId,
            readyDaaScore = request.readyDaaScore,
            kind = kind,
            cursorBlockHash = cursorBlockHash,
            sinkHash = sinkHash,
            pruningPointHash = pruningPointHash,
            virtualDaaScore = virtualDaaScore,
            revisionSha256 = revisionSha256,
            observedAtMillis = observedAtMillis,
            observerEvidenceSha256 = observerEvidenceSha256,
            evidenceComplete = evidenceComplete,
            exactOutpointPresent = exactOutpointPresent,
            readyReceiptId = readyReceiptId,
            deadlineReached = deadlineReached,
            chainBindingEvidenceSha256 = chainBindingEvidenceSha256,
        )
        // Recomputes the digest over the canonical text without the digest key and compares it
        // with the claimed value.
        require(fields.evidenceDigest() == fields.chainBindingEvidenceSha256)
        // Re-serializing and comparing the whole string rejects whitespace, other key orders,
        // alternative string escapes and repeated keys, even when org.json parsed them to the same
        // values.
        require(response == fields.canonicalEvidence(includeDigest = true))
        return fields
    }

    /**
     * With readyDaaScore 1000, virtualDaaScore 999 needs deadlineReached false and allows Unspent
     * or Unknown, while virtualDaaScore 1000 needs deadlineReached true and allows Ready or
     * Unknown. Unspent and Ready both need complete evidence with the exact outpoint present, and
     * only Ready carries a receipt id.
     */
    private fun validShape(
        kind: InactivityRecoveryChainBindingEvidenceKindV1,
        evidenceComplete: Boolean,
        exactOutpointPresent: Boolean,
        readyReceiptId: String?,
        deadlineReached: Boolean,
        virtualDaaScore: Long,
        readyDaaScore: Long,
    ): Boolean {
        // deadlineReached must equal whether the virtual score has reached the ready score; the
        // score checks inside the Unspent and Ready branches then follow from the flag.
        if (deadlineReached != (virtualDaaScore >= readyDaaScore)) return false
        return when (kind) {
            // Unknown demands every evidence flag false and no receipt, whatever the deadline.
            InactivityRecoveryChainBindingEvidenceKindV1.Unknown ->
                !evidenceComplete && !exactOutpointPresent && readyReceiptId == null
            InactivityRecoveryChainBindingEvidenceKindV1.Unspent ->
                evidenceComplete && exactOutpointPresent && readyReceiptId == null &&
                    !deadlineReached && virtualDaaScore < readyDaaScore
            InactivityRecoveryChainBindingEvidenceKindV1.Ready ->
                evidenceComplete && exactOutpointPresent && readyReceiptId != null &&
                    deadlineReached && virtualDaaScore >= readyDaaScore
        }
    }

    /**
     * The when has no else branch, so it covers every network value, each mapped to one fixed id.
     */
    private fun exactNetworkId(network: InactivityRecoveryChainBindingNetworkV1): String =
        when (network) {
            InactivityRecoveryChainBindingNetworkV1.Devnet -> "devnet"
            InactivityRecoveryChainBindingNetworkV1.Testnet -> "testnet-10"
        }

    private fun InactivityRecoveryChainBindingEvidenceFieldsV1.evidenceDigest(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(EVIDENCE_HASH_DOMAIN.toByteArray(Charsets.US_ASCII))
        digest.update(canonicalEvidence(includeDigest = false).toByteArray(Charsets.UTF_8))
        // and(255) turns a signed byte such as -1 into 255 before hex formatting, and padStart
        // keeps small values at two characters. This gives 64 lowercase characters, the same form
        // requireLowerHex accepts.
        return digest.digest().joinToString("") { byte ->
            byte.toInt().and(255).toString(16).padStart(2, '0')
        }
    }

    /**
     * Values are appended as they are, without JSON escaping, and strings are quoted; an incoming
     * response matches only when it was written in exactly this compact form.
     */
    private fun InactivityRecoveryChainBindingEvidenceFieldsV1.canonicalEvidence(
        includeDigest: Boolean,
    ): String {
        val body = buildString {
            append('{')
            // With includeDigest false the object opens directly with chainBindingRequestSha256,
            // and that variant is the hash input.
            if (includeDigest) {
                append("\"chainBindingEvidenceSha256\":\"")
                    .append(chainBindingEvidenceSha256)
                    .append("\",")
            }
            append("\"chainBindingRequestSha256\":\"")
                .append(chainBindingRequestSha256)
                .append("\",")
            append("\"chainBindingVerified\":false,")
            append("\"contractAddress\":\"").append(contractAddress).append("\",")
            append("\"contractCovenantId\":\"").append(contractCovenantId).append("\",")
            append("\"contractOutpoint\":{")
            // Outpoint keys are also emitted alphabetically, index before transactionId.
            append("\"index\":").append(contractOutpoint.index).append(',')
            append("\"transactionId\":\"").append(contractOutpoint.transactionId).append("\"")
            append("},")
            append("\"contractScriptPublicKeyHex\":\"").append(contractScriptPublicKeyHex).append("\",")
            append("\"contractScriptPublicKeyVersion\":")
                .append(contractScriptPublicKeyVersion)
                .append(',')
            append("\"contractValueSompi\":").append(contractValueSompi).append(',')
            append("\"cursorBlockHash\":\"").append(cursorBlockHash).append("\",")
            append("\"deadlineReached\":").append(deadlineReached).append(',')
            append("\"evidenceComplete\":").append(evidenceComplete).append(',')
            append("\"exactOutpointPresent\":").append(exactOutpointPresent).append(',')
            append("\"kind\":\"").append(kind.wireValue).append("\",")
            append("\"mainnetAllowed\":false,")
            append("\"network\":\"").append(network.wireValue).append("\",")
            append("\"networkId\":\"").append(networkId).append("\",")
            append("\"observedAtMillis\":").append(observedAtMillis).append(',')
            append("\"observerEvidenceSha256\":\"").append(observerEvidenceSha256).append("\",")
            append("\"pruningPointHash\":\"").append(pruningPointHash).append("\",")
            append("\"readyDaaScore\":").append(readyDaaScore).append(',')
            append("\"readyReceiptId\":")
            // A missing receipt is written as JSON null, matching the explicit null that
            // decodeFields accepts.
            if (readyReceiptId == null) {
                append("null")
            } else {
                append('"').append(readyReceiptId).append('"')
            }
            append(',')
            append("\"revisionSha256\":\"").append(revisionSha256).append("\",")
            append("\"schemaVersion\":1,")
            append("\"sinkHash\":\"").append(sinkHash).append("\",")
            append("\"submissionReady\":false,")
            append("\"type\":\"alnemex_inactivity_recovery_chain_binding_evidence_v1\",")
            // This is the last key, so no trailing comma follows.
            append("\"virtualDaaScore\":").append(virtualDaaScore)
            append('}')
        }
        return body
    }

    /**
     * Runs the nesting scan before the parser and turns JSONException into
     * IllegalArgumentException, so bad syntax fails like any other check.
     */
    private fun parseObject(value: String): JSONObject {
        require(hasBoundedJsonNesting(value))
        return try {
            JSONObject(value)
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid chain binding evidence")
        }
    }

    private fun JSONObject.requireObject(field: String): JSONObject {
        require(has(field))
        val value = get(field)
        require(value is JSONObject)
        return value
    }

    private fun JSONObject.requireInteger(field: String): Long {
        require(has(field))
        // Only Int and Long pass; any other parsed type, such as a Double for 1.5 or a quoted
        // number, is rejected, and negatives fail the require.
        return when (val value = get(field)) {
            is Int -> value.toLong().also { require(it >= 0L) }
            is Long -> value.also { require(it >= 0L) }
            else -> throw IllegalArgumentException("$field must be an unsigned integer")
        }
    }

    private fun JSONObject.requireBoolean(field: String): Boolean {
        require(has(field))
        val value = get(field)
        require(value is Boolean)
        return value
    }

    private fun JSONObject.requireString(field: String): String {
        require(has(field))
        val value = get(field)
        // Rejects non-strings, including JSON null, as well as empty strings.
        require(value is String && value.isNotEmpty())
        return value
    }

    /**
     * bytes is the decoded length, so 32 means exactly 64 characters of 0-9a-f; uppercase fails.
     */
    private fun JSONObject.requireLowerHex(field: String, bytes: Int): String =
        requireString(field).also { require(it.isLowerHex(bytes)) }

    // Rejects unbalanced brackets and nesting deeper than MAXIMUM_JSON_DEPTH,
    // ignoring brackets that appear inside string literals.
    private fun hasBoundedJsonNesting(value: String): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        for (character in value) {
            if (inString) {
                // The character after a backslash is skipped, so an escaped quote does not end the
                // string.
                if (escaped) {
                    escaped = false
                } else if (character == '\\') {
                    escaped = true
                } else if (character == '"') {
                    inString = false
                }
            } else if (character == '"') {
                inString = true
            } else if (character == '{' || character == '[') {
                depth += 1
                // For example, 33 opening braces in a row fail at the 33rd.
                if (depth > MAXIMUM_JSON_DEPTH) return false
            } else if (character == '}' || character == ']') {
                depth -= 1
                // A closer with no opener before it, as in }{, fails at once.
                if (depth < 0) return false
            }
        }
        // Input that ends inside a string or with an unclosed bracket is rejected; whether bracket
        // kinds pair up is left to the parser.
        return depth == 0 && !inString && !escaped
    }
}
