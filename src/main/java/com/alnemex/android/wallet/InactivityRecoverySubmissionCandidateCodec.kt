/*
 * Accepts a JSON text response as an InactivityRecoverySubmissionCandidateV1 only if the text is
 * already in one exact canonical form, and throws IllegalArgumentException otherwise. decode caps
 * the size and bracket depth, parses with org.json, and demands the exact key set at every object
 * level. It then checks each field's type, range and cross-field rule, descending through
 * decodeTransaction, decodeInput and decodeOutput. Finally it rebuilds the text with the canonical
 * writers, hashes that text without the candidateSha256 entry to check the embedded digest, and
 * requires the rebuilt text with the digest to match the input character for character.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only constants and immutable key sets, and each digest call creates its own MessageDigest,
 * so no state is shared between decode calls.
 */
internal object InactivityRecoverySubmissionCandidateCodec {
    private const val CANDIDATE_TYPE = "alnemex_inactivity_recovery_submission_candidate_v1"
    /**
     * Counted in UTF-8 bytes, not chars: 16 * 1024 = 16384 bytes. The check runs before any
     * parsing.
     */
    private const val MAXIMUM_CANDIDATE_BYTES = 16 * 1024
    /**
     * Checked by hasBoundedJsonNesting before org.json sees the text. A well-formed candidate
     * nests at most five levels (root, transaction, inputs array, input, previousOutpoint), so
     * this limit only rejects text that cannot be a candidate anyway.
     */
    private const val MAXIMUM_JSON_DEPTH = 32
    /**
     * Largest unsigned 32-bit value, the cap for previous-outpoint indexes. The U16 and U8 caps
     * below bound version, computeBudget, authorizingInput and sigOpCount, so the later toInt
     * conversions cannot overflow.
     */
    private const val MAXIMUM_OUTPOINT_INDEX = 0xFFFF_FFFFL
    private const val MAXIMUM_U16 = 0xFFFFL
    private const val MAXIMUM_U8 = 0xFFL

    /**
     * Exact top-level key set: decode fails if the root has any key missing or extra.
     * canonicalCandidate writes these keys in this same sorted order, which the final text
     * comparison depends on.
     */
    private val candidateKeys =
        setOf(
            "allowOrphan",
            "attestorKeyId",
            "audience",
            "candidateSha256",
            "chainBindingEvidenceSha256",
            "chainBindingRequestSha256",
            "chainBindingVerified",
            "challengeIssuedAtMillis",
            "challengeNonce",
            "computeMass",
            "cursorBlockHash",
            "evidenceExpiresAtMillis",
            "evidenceIssuedAtMillis",
            "evidenceObservedAtMillis",
            "keyless",
            "mainnetAllowed",
            "maximumSubmitAttempts",
            "nativePackageAttested",
            "network",
            "networkId",
            "packageSha256",
            "planId",
            "pruningPointHash",
            "readyDaaScore",
            "readyReceiptId",
            "readyRevisionSha256",
            "requiresFreshEvidenceRecheck",
            "schemaVersion",
            "sequence",
            "sinkHash",
            "storageMass",
            "submissionReady",
            "transaction",
            "transactionHash",
            "transactionId",
            "transientMass",
            "type",
            "virtualDaaScore",
            "watchtowerId",
        )
    /**
     * Nested key sets, compared the same way. canonicalTransaction, canonicalInput and
     * canonicalOutput emit their keys in the sorted order listed here.
     */
    private val transactionKeys =
        setOf("gas", "inputs", "lockTime", "outputs", "payloadHex", "storageMass", "subnetworkId", "version")
    private val inputKeys = setOf("computeBudget", "previousOutpoint", "sequence", "sigOpCount", "signatureScriptHex")
    private val outpointKeys = setOf("index", "transactionId")
    private val outputKeys = setOf("covenant", "scriptPublicKeyHex", "scriptPublicKeyVersion", "valueSompi")
    private val covenantKeys = setOf("authorizingInput", "covenantId")

    /**
     * Runs checks in this order: size, parse, key set, then per-field rules. It builds the
     * candidate from the validated values, then verifies the embedded digest and the byte-exact
     * canonical form. The first failed check throws, and nothing is returned partially.
     */
    fun decode(response: String): InactivityRecoverySubmissionCandidateV1 {
        // Rejects empty input and anything over 16384 bytes. A character that encodes to several
        // UTF-8 bytes counts several times toward the cap.
        require(response.toByteArray(Charsets.UTF_8).size in 1..MAXIMUM_CANDIDATE_BYTES)
        val root = parseObject(response)
        // Set equality rejects both unknown keys and absent ones. Every later requireX call can
        // therefore assume its field exists.
        require(root.keys().asSequence().toSet() == candidateKeys)
        require(root.requireInteger("schemaVersion") == 1L)
        require(root.requireString("type") == CANDIDATE_TYPE)
        val network = InactivityRecoveryChainBindingNetworkV1.parse(root.requireString("network"))
        // The parsed network alone decides the only valid networkId. For example, Testnet requires
        // exactly "testnet-10", and Devnet requires "devnet".
        require(root.requireString("networkId") == network.exactNetworkId())
        // Each 32-byte hex field must be exactly 64 characters of 0-9 and a-f.
        val planId = root.requireLowerHex("planId", 32)
        val sequence = root.requireInteger("sequence")
        val packageSha256 = root.requireLowerHex("packageSha256", 32)
        val transactionId = root.requireLowerHex("transactionId", 32)
        val transactionHash = root.requireLowerHex("transactionHash", 32)
        val computeMass = root.requireInteger("computeMass")
        val transientMass = root.requireInteger("transientMass")
        val storageMass = root.requireInteger("storageMass")
        // requireInteger already rejects negatives, so this check only rules out zero masses.
        require(computeMass > 0L && transientMass > 0L && storageMass > 0L)
        val transaction = decodeTransaction(root.requireObject("transaction"))
        // The nested transaction repeats storageMass, and the two copies must agree. For example,
        // 1200 and 1200 passes, while 1200 and 1199 fails.
        require(transaction.storageMass == storageMass)
        val chainBindingRequestSha256 = root.requireLowerHex("chainBindingRequestSha256", 32)
        val readyRevisionSha256 = root.requireLowerHex("readyRevisionSha256", 32)
        val readyReceiptId = root.requireLowerHex("readyReceiptId", 32)
        val chainBindingEvidenceSha256 = root.requireLowerHex("chainBindingEvidenceSha256", 32)
        val cursorBlockHash = root.requireLowerHex("cursorBlockHash", 32)
        val sinkHash = root.requireLowerHex("sinkHash", 32)
        val pruningPointHash = root.requireLowerHex("pruningPointHash", 32)
        val readyDaaScore = root.requireInteger("readyDaaScore")
        val virtualDaaScore = root.requireInteger("virtualDaaScore")
        // Equal scores pass. A ready score of 500 with a virtual score of 499 is rejected.
        require(virtualDaaScore >= readyDaaScore)
        val observedAt = root.requireInteger("evidenceObservedAtMillis")
        val evidenceIssuedAt = root.requireInteger("evidenceIssuedAtMillis")
        val evidenceExpiresAt = root.requireInteger("evidenceExpiresAtMillis")
        val challengeIssuedAt = root.requireInteger("challengeIssuedAtMillis")
        // All three timestamps must be positive. The expiry is checked only against issuance, and
        // it may be zero only if issuance is also zero, which this line already excludes.
        require(observedAt > 0L && challengeIssuedAt > 0L && evidenceIssuedAt > 0L)
        // Observation and challenge must not come after issuance, and expiry must not come before
        // it. For example, observed 1000, challenge 1200, issued 1500 and expires 1800 passes,
        // while challenge 1600 fails.
        require(evidenceExpiresAt >= evidenceIssuedAt && observedAt <= evidenceIssuedAt && challengeIssuedAt <= evidenceIssuedAt)
        val watchtowerId = root.requireString("watchtowerId")
        // Limited to lowercase letters, digits and hyphens, 1 to 64 chars. None of these needs
        // JSON escaping, so canonicalCandidate can append the value raw and still reproduce the
        // input.
        require(watchtowerId.length in 1..64 && watchtowerId.all { it in 'a'..'z' || it in '0'..'9' || it == '-' })
        val attestorKeyId = root.requireLowerHex("attestorKeyId", 32)
        val audience = root.requireString("audience")
        // Same reasoning as watchtowerId, with '.', ':' and '_' also allowed and a 96-char cap.
        require(audience.length in 1..96 && audience.all { it in 'a'..'z' || it in '0'..'9' || it in "-.:_" })
        // A 16-byte value, so exactly 32 hex characters.
        val challengeNonce = root.requireLowerHex("challengeNonce", 16)
        // Each flag must hold one fixed value. canonicalCandidate writes these as literals, and
        // the constructor call below passes literals rather than the parsed values.
        require(!root.requireBoolean("allowOrphan"))
        require(root.requireInteger("maximumSubmitAttempts") == 1L)
        require(root.requireBoolean("requiresFreshEvidenceRecheck"))
        require(root.requireBoolean("nativePackageAttested"))
        require(root.requireBoolean("chainBindingVerified"))
        require(root.requireBoolean("submissionReady"))
        require(root.requireBoolean("keyless"))
        require(!root.requireBoolean("mainnetAllowed"))
        // Read here but compared only after the candidate is built, because the digest covers the
        // canonical form of every other field.
        val candidateSha256 = root.requireLowerHex("candidateSha256", 32)
        // Sets networkId from the parsed network rather than the raw string; the two were already
        // shown equal above.
        val candidate =
            InactivityRecoverySubmissionCandidateV1(
                schemaVersion = 1,
                type = CANDIDATE_TYPE,
                network = network,
                networkId = network.exactNetworkId(),
                planId = planId,
                sequence = sequence,
                packageSha256 = packageSha256,
                transactionId = transactionId,
                transactionHash = transactionHash,
                computeMass = computeMass,
                transientMass = transientMass,
                storageMass = storageMass,
                transaction = transaction,
                chainBindingRequestSha256 = chainBindingRequestSha256,
                readyRevisionSha256 = readyRevisionSha256,
                readyReceiptId = readyReceiptId,
                chainBindingEvidenceSha256 = chainBindingEvidenceSha256,
                cursorBlockHash = cursorBlockHash,
                sinkHash = sinkHash,
                pruningPointHash = pruningPointHash,
                readyDaaScore = readyDaaScore,
                virtualDaaScore = virtualDaaScore,
                evidenceObservedAtMillis = observedAt,
                evidenceIssuedAtMillis = evidenceIssuedAt,
                evidenceExpiresAtMillis = evidenceExpiresAt,
                watchtowerId = watchtowerId,
                attestorKeyId = attestorKeyId,
                audience = audience,
                challengeNonce = challengeNonce,
                challengeIssuedAtMillis = challengeIssuedAt,
                allowOrphan = false,
                maximumSubmitAttempts = 1,
                requiresFreshEvidenceRecheck = true,
                nativePackageAttested = true,
                chainBindingVerified = true,
                submissionReady = true,
                keyless = true,
                mainnetAllowed = false,
                candidateSha256 = candidateSha256,
            )
        // Recomputes the SHA-256 over the canonical text without the candidateSha256 entry. A
        // mismatch means some field differs from what the digest was made over.
        require(candidateDigest(candidate) == candidateSha256)
        require(response == canonicalCandidate(candidate, includeCandidateDigest = true))
        return candidate
    }

    /**
     * Builds the transaction after exact key and range checks. It decodes inputs first, because
     * output covenants are validated against the input count.
     */
    private fun decodeTransaction(value: JSONObject): InactivityRecoverySubmissionTransactionV1 {
        require(value.keys().asSequence().toSet() == transactionKeys)
        val version = value.requireInteger("version")
        require(version <= MAXIMUM_U16)
        val inputsArray = value.requireArray("inputs")
        // Exactly one input, so decodeOutput always receives an inputCount of 1.
        require(inputsArray.length() == 1)
        val inputs = List(inputsArray.length()) { index -> decodeInput(inputsArray.requireObjectAt(index)) }
        val outputsArray = value.requireArray("outputs")
        val outputCount = outputsArray.length()
        // Only four or five outputs are accepted.
        require(outputCount in 4..5)
        val outputs = List(outputCount) { index -> decodeOutput(outputsArray.requireObjectAt(index), inputs.size) }
        val lockTime = value.requireInteger("lockTime")
        // A 20-byte value, so exactly 40 hex characters.
        val subnetworkId = value.requireLowerHex("subnetworkId", 20)
        val gas = value.requireInteger("gas")
        // The payload may be the empty string, but any content must be even-length lowercase hex.
        val payloadHex = value.requireEvenLowerHex("payloadHex", allowEmpty = true)
        val storageMass = value.requireInteger("storageMass")
        require(storageMass > 0L)
        // Copies the lists and wraps them as unmodifiable, so the returned transaction cannot be
        // changed through its inputs or outputs.
        return InactivityRecoverySubmissionTransactionV1(
            version = version.toInt(),
            inputs = Collections.unmodifiableList(inputs.toList()),
            outputs = Collections.unmodifiableList(outputs.toList()),
            lockTime = lockTime,
            subnetworkId = subnetworkId,
            gas = gas,
            payloadHex = payloadHex,
            storageMass = storageMass,
        )
    }

    /**
     * Validates the input keys and the nested outpoint keys separately, then range-checks the
     * numeric fields before narrowing them to Int.
     */
    private fun decodeInput(value: JSONObject): InactivityRecoverySubmissionInputV1 {
        require(value.keys().asSequence().toSet() == inputKeys)
        val outpoint = value.requireObject("previousOutpoint")
        require(outpoint.keys().asSequence().toSet() == outpointKeys)
        val index = outpoint.requireInteger("index")
        // Indexes from 0 to 4294967295 pass; 4294967296 fails.
        require(index <= MAXIMUM_OUTPOINT_INDEX)
        val sequence = value.requireInteger("sequence")
        val sigOps = value.requireInteger("sigOpCount")
        // Caps sigOpCount at 255 and computeBudget (below) at 65535 before the toInt calls.
        require(sigOps <= MAXIMUM_U8)
        val computeBudget = value.requireInteger("computeBudget")
        require(computeBudget <= MAXIMUM_U16)
        return InactivityRecoverySubmissionInputV1(
            previousOutpoint =
                InactivityRecoverySubmissionOutpointV1(
                    transactionId = outpoint.requireLowerHex("transactionId", 32),
                    index = index,
                ),
            signatureScriptHex = value.requireEvenLowerHex("signatureScriptHex", allowEmpty = false),
            sequence = sequence,
            sigOpCount = sigOps.toInt(),
            computeBudget = computeBudget.toInt(),
        )
    }

    /**
     * Takes inputCount so a covenant can only name an input that exists in the same transaction.
     */
    private fun decodeOutput(value: JSONObject, inputCount: Int): InactivityRecoverySubmissionOutputV1 {
        require(value.keys().asSequence().toSet() == outputKeys)
        val valueSompi = value.requireInteger("valueSompi")
        require(valueSompi > 0L)
        val version = value.requireInteger("scriptPublicKeyVersion")
        require(version <= MAXIMUM_U16)
        // The key-set check already guarantees "covenant" is present, so only an explicit JSON
        // null takes this branch. Any other non-object value fails inside requireObject.
        val covenant =
            if (value.isNull("covenant")) {
                null
            } else {
                val covenant = value.requireObject("covenant")
                require(covenant.keys().asSequence().toSet() == covenantKeys)
                val authorizingInput = covenant.requireInteger("authorizingInput")
                // With the single input decodeTransaction allows, only authorizingInput 0 passes;
                // 1 fails because 1 < 1 is false.
                require(authorizingInput <= MAXIMUM_U16 && authorizingInput < inputCount.toLong())
                InactivityRecoverySubmissionCovenantV1(
                    authorizingInput = authorizingInput.toInt(),
                    covenantId = covenant.requireLowerHex("covenantId", 32),
                )
            }
        return InactivityRecoverySubmissionOutputV1(
            valueSompi = valueSompi,
            scriptPublicKeyVersion = version.toInt(),
            scriptPublicKeyHex = value.requireEvenLowerHex("scriptPublicKeyHex", allowEmpty = false),
            covenant = covenant,
        )
    }

    /**
     * Hashes a fixed ASCII prefix line followed by the UTF-8 canonical text, which omits the
     * candidateSha256 entry, so the digest never covers itself.
     */
    private fun candidateDigest(candidate: InactivityRecoverySubmissionCandidateV1): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("ALNEMEX_INACTIVITY_RECOVERY_SUBMISSION_CANDIDATE_V1\n".toByteArray(Charsets.US_ASCII))
        digest.update(canonicalCandidate(candidate, includeCandidateDigest = false).toByteArray(Charsets.UTF_8))
        // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff". The result is 64
        // lowercase hex chars, the same form requireLowerHex accepts.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }

    /**
     * Writes the candidate as compact JSON with sorted keys and no escaping. With
     * includeCandidateDigest false it produces the digest input, and with true it produces the
     * text decode compares against.
     */
    private fun canonicalCandidate(
        candidate: InactivityRecoverySubmissionCandidateV1,
        includeCandidateDigest: Boolean,
    ): String = buildString {
        append('{')
        append("\"allowOrphan\":false,")
        append("\"attestorKeyId\":\"").append(candidate.attestorKeyId).append("\",")
        append("\"audience\":\"").append(candidate.audience).append("\",")
        // Drops the whole entry, including its trailing comma, so the remaining text stays valid
        // JSON.
        if (includeCandidateDigest) {
            append("\"candidateSha256\":\"").append(candidate.candidateSha256).append("\",")
        }
        append("\"chainBindingEvidenceSha256\":\"").append(candidate.chainBindingEvidenceSha256).append("\",")
        append("\"chainBindingRequestSha256\":\"").append(candidate.chainBindingRequestSha256).append("\",")
        append("\"chainBindingVerified\":true,")
        append("\"challengeIssuedAtMillis\":").append(candidate.challengeIssuedAtMillis).append(',')
        append("\"challengeNonce\":\"").append(candidate.challengeNonce).append("\",")
        append("\"computeMass\":").append(candidate.computeMass).append(',')
        append("\"cursorBlockHash\":\"").append(candidate.cursorBlockHash).append("\",")
        append("\"evidenceExpiresAtMillis\":").append(candidate.evidenceExpiresAtMillis).append(',')
        append("\"evidenceIssuedAtMillis\":").append(candidate.evidenceIssuedAtMillis).append(',')
        append("\"evidenceObservedAtMillis\":").append(candidate.evidenceObservedAtMillis).append(',')
        append("\"keyless\":true,")
        append("\"mainnetAllowed\":false,")
        append("\"maximumSubmitAttempts\":1,")
        append("\"nativePackageAttested\":true,")
        // Uses the network's wireValue, so the final comparison in decode passes only if wireValue
        // spells the network exactly as the input's "network" string did.
        append("\"network\":\"").append(candidate.network.wireValue).append("\",")
        append("\"networkId\":\"").append(candidate.networkId).append("\",")
        append("\"packageSha256\":\"").append(candidate.packageSha256).append("\",")
        append("\"planId\":\"").append(candidate.planId).append("\",")
        append("\"pruningPointHash\":\"").append(candidate.pruningPointHash).append("\",")
        append("\"readyDaaScore\":").append(candidate.readyDaaScore).append(',')
        append("\"readyReceiptId\":\"").append(candidate.readyReceiptId).append("\",")
        append("\"readyRevisionSha256\":\"").append(candidate.readyRevisionSha256).append("\",")
        append("\"requiresFreshEvidenceRecheck\":true,")
        append("\"schemaVersion\":1,")
        append("\"sequence\":").append(candidate.sequence).append(',')
        append("\"sinkHash\":\"").append(candidate.sinkHash).append("\",")
        append("\"storageMass\":").append(candidate.storageMass).append(',')
        append("\"submissionReady\":true,")
        // Embeds the nested transaction text directly, with no spaces.
        append("\"transaction\":").append(canonicalTransaction(candidate.transaction)).append(',')
        append("\"transactionHash\":\"").append(candidate.transactionHash).append("\",")
        append("\"transactionId\":\"").append(candidate.transactionId).append("\",")
        append("\"transientMass\":").append(candidate.transientMass).append(',')
        append("\"type\":\"").append(CANDIDATE_TYPE).append("\",")
        append("\"virtualDaaScore\":").append(candidate.virtualDaaScore).append(',')
        append("\"watchtowerId\":\"").append(candidate.watchtowerId).append("\"")
        append('}')
    }

    /**
     * Emits transaction keys in sorted order, putting commas only between array elements so the
     * arrays match the compact input form.
     */
    private fun canonicalTransaction(transaction: InactivityRecoverySubmissionTransactionV1): String = buildString {
        append('{')
        append("\"gas\":").append(transaction.gas).append(',')
        append("\"inputs\":[")
        // A comma goes before every element except the first. An empty list would yield "[]",
        // although decodeTransaction never produces one.
        transaction.inputs.forEachIndexed { index, input ->
            if (index > 0) append(',')
            append(canonicalInput(input))
        }
        append("],\"lockTime\":").append(transaction.lockTime).append(',')
        append("\"outputs\":[")
        transaction.outputs.forEachIndexed { index, output ->
            if (index > 0) append(',')
            append(canonicalOutput(output))
        }
        append("],\"payloadHex\":\"").append(transaction.payloadHex).append("\",")
        append("\"storageMass\":").append(transaction.storageMass).append(',')
        append("\"subnetworkId\":\"").append(transaction.subnetworkId).append("\",")
        append("\"version\":").append(transaction.version)
        append('}')
    }

    /**
     * Writes the outpoint inline, with index before transactionId to keep its keys sorted.
     */
    private fun canonicalInput(input: InactivityRecoverySubmissionInputV1): String = buildString {
        append('{')
        append("\"computeBudget\":").append(input.computeBudget).append(',')
        append("\"previousOutpoint\":{")
        append("\"index\":").append(input.previousOutpoint.index).append(',')
        append("\"transactionId\":\"").append(input.previousOutpoint.transactionId).append("\"},")
        append("\"sequence\":").append(input.sequence).append(',')
        append("\"sigOpCount\":").append(input.sigOpCount).append(',')
        append("\"signatureScriptHex\":\"").append(input.signatureScriptHex).append("\"")
        append('}')
    }

    /**
     * Writes "covenant" first because it sorts before the other output keys.
     */
    private fun canonicalOutput(output: InactivityRecoverySubmissionOutputV1): String = buildString {
        append('{')
        append("\"covenant\":")
        val covenant = output.covenant
        // Emits a literal null for a missing covenant, matching the explicit null that
        // decodeOutput accepted.
        if (covenant == null) {
            append("null")
        } else {
            append("{\"authorizingInput\":").append(covenant.authorizingInput)
            append(",\"covenantId\":\"").append(covenant.covenantId).append("\"}")
        }
        append(',')
        append("\"scriptPublicKeyHex\":\"").append(output.scriptPublicKeyHex).append("\",")
        append("\"scriptPublicKeyVersion\":").append(output.scriptPublicKeyVersion).append(',')
        append("\"valueSompi\":").append(output.valueSompi)
        append('}')
    }

    /**
     * Maps each network to the only networkId string decode accepts for it.
     */
    private fun InactivityRecoveryChainBindingNetworkV1.exactNetworkId(): String =
        when (this) {
            InactivityRecoveryChainBindingNetworkV1.Devnet -> "devnet"
            InactivityRecoveryChainBindingNetworkV1.Testnet -> "testnet-10"
        }

    /**
     * Runs the depth check before constructing the JSONObject. Malformed text then surfaces as an
     * IllegalArgumentException, the same type the require checks throw.
     */
    private fun parseObject(value: String): JSONObject {
        require(hasBoundedJsonNesting(value))
        return try {
            JSONObject(value)
        } catch (_: JSONException) {
            throw IllegalArgumentException("Invalid inactivity recovery submission candidate")
        }
    }

    /**
     * JSON null is not a JSONObject, so an explicit null fails here just like a string or a
     * number.
     */
    private fun JSONObject.requireObject(field: String): JSONObject {
        require(has(field))
        return get(field) as? JSONObject ?: throw IllegalArgumentException("Failed requirement.")
    }

    private fun JSONObject.requireArray(field: String): JSONArray {
        require(has(field))
        return get(field) as? JSONArray ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Callers only pass indexes from 0 up to length() - 1.
     */
    private fun JSONArray.requireObjectAt(index: Int): JSONObject =
        get(index) as? JSONObject ?: throw IllegalArgumentException("Failed requirement.")

    /**
     * Accepts only values org.json returns as Int or Long, widened to Long. Zero passes and
     * negatives fail. Strings, booleans, null and non-integral numbers throw.
     */
    private fun JSONObject.requireInteger(field: String): Long {
        require(has(field))
        return when (val value = get(field)) {
            is Int -> value.toLong().also { require(it >= 0L) }
            is Long -> value.also { require(it >= 0L) }
            else -> throw IllegalArgumentException("$field must be an unsigned integer")
        }
    }

    private fun JSONObject.requireBoolean(field: String): Boolean {
        require(has(field))
        return get(field) as? Boolean ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Rejects non-strings, JSON null and the empty string.
     */
    private fun JSONObject.requireString(field: String): String {
        require(has(field))
        return (get(field) as? String)?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * byteCount is doubled to get the character count. For example, 20 requires 40 chars, and
     * uppercase "AB" fails even at the right length.
     */
    private fun JSONObject.requireLowerHex(field: String, byteCount: Int): String {
        val value = requireString(field)
        require(value.length == byteCount.times(2))
        require(value.all { it in '0'..'9' || it in 'a'..'f' })
        return value
    }

    /**
     * Has no fixed length: "abc" fails for odd length, and "" passes only when allowEmpty is true.
     */
    private fun JSONObject.requireEvenLowerHex(field: String, allowEmpty: Boolean): String {
        require(has(field))
        val value = get(field) as? String ?: throw IllegalArgumentException("Failed requirement.")
        require(allowEmpty || value.isNotEmpty())
        require(value.length % 2 == 0)
        require(value.all { it in '0'..'9' || it in 'a'..'f' })
        return value
    }

    // Rejects unbalanced brackets or nesting deeper than MAXIMUM_JSON_DEPTH, ignoring brackets inside strings.
    private fun hasBoundedJsonNesting(value: String): Boolean {
        // Tracks bracket depth outside strings, whether the scan is inside a string literal, and
        // whether the previous in-string char was a backslash.
        var depth = 0
        var inString = false
        var escaped = false
        value.forEach { character ->
            if (inString) {
                when {
                    // A backslash consumes the next character, so \" inside a string does not end
                    // it.
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
            } else when (character) {
                '"' -> inString = true
                '{', '[' -> {
                    // Fails as soon as depth reaches 33, without scanning the rest.
                    depth += 1
                    if (depth > MAXIMUM_JSON_DEPTH) return false
                }

                '}', ']' -> {
                    // A closing bracket with no matching opener drives depth below zero and fails
                    // at once.
                    depth -= 1
                    if (depth < 0) return false
                }
            }
        }
        // Also requires every string to be closed. Whether each bracket matches its own kind is
        // left to the JSON parser.
        return depth == 0 && !inString && !escaped
    }
}
