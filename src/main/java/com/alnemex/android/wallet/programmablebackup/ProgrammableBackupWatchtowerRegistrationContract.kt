/*
 * Validates and builds the wallet's messages for registering an inactivity plan with a watchtower.
 * It decodes and checks a seed, turns a challenge into a domain-tagged text to sign, assembles the
 * signed registration request, checks such a request again, and checks the watchtower's
 * acknowledgement against the seed. Every plan passes through validatePlan, which checks each
 * field and renders the fields as fixed-order key=value lines. The SHA-256 of those lines is the
 * plan hash that ties together the seed, the proof and the acknowledgement. JSON is read strictly:
 * key sets must match exactly, text must be valid UTF-8, and seeds and requests must equal their
 * sorted, whitespace-free re-serialization. The object holds no mutable state, and every rejection
 * is thrown as ProgrammableBackupWatchtowerRegistrationException carrying a failure kind.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless wallet-side validator for the inactivity watchtower registration contract.
 */
internal object ProgrammableBackupWatchtowerRegistrationContract {
    /**
     * Domain tag on the first line of the signed authentication text; because it differs from
     * AcknowledgementDomain, an authentication text and an acknowledgement text can never be
     * byte-identical.
     */
    const val AuthenticationDomain = "ALNEMEX_INACTIVITY_WATCH_AUTH_V1"
    const val AcknowledgementDomain = "ALNEMEX_INACTIVITY_WATCH_ACK_V1"
    /**
     * Written into the proof's algorithm field, and validatedRegistrationRequestBinding requires
     * this exact string.
     */
    const val AuthenticationAlgorithm = "schnorr-secp256k1-raw-v1"
    /**
     * Size limits: seeds and requests are checked before parsing, and the canonical plan line form
     * is checked after rendering.
     */
    const val MaximumSeedBytes = 32768
    const val MaximumCanonicalPlanBytes = 16384
    const val MaximumRegistrationRequestBytes = 65536
    /**
     * A challenge may live at most 120_000 ms from issue to expiry, and its issue time may be
     * ahead of the wallet clock by at most 30_000 ms.
     */
    const val MaximumChallengeTtlMillis = 120_000L
    const val MaximumChallengeClockSkewMillis = 30_000L

    /**
     * Both fixed_fee_sompi and recovery_network_fee_sompi must equal this exactly, and it is added
     * to each bounty when checking that the contract value covers the payout.
     */
    private const val FixedNetworkFeeSompi = 700_000L

    /**
     * Accepts only digits and a-f, so uppercase hex is rejected; callers check the length
     * separately.
     */
    private val LowercaseHex = Regex("[0-9a-f]+")
    /**
     * Exact top-level key set for a plan, compared with set equality, so a missing key or an extra
     * key fails while key order has no effect.
     */
    private val PlanKeys = setOf(
        "type", "protocol_version", "plan_id", "sequence", "network", "template_version",
        "contract_outpoint", "contract_address", "contract_script_public_key_version",
        "contract_script_public_key_hex", "covenant_id", "state_hash",
        "artifact_manifest_sha256", "template_hash", "script_hash", "beneficiary_commitment",
        "contract_value_sompi", "ready_daa_score", "fixed_fee_sompi",
        "maximum_executor_bounty_sompi", "recovery_package_sha256",
        "recovery_transaction_id", "recovery_executor_bounty_sompi",
        "recovery_network_fee_sompi", "warning_route_sha256",
        "warning_recipient_key_id", "warning_recipient_public_key_hex",
        "status_capability_sha256", "created_at_millis",
    )

    /**
     * Accepts only a canonical seed: its bytes must equal their own re-serialization, and the plan
     * must carry exactly PlanKeys. planSha256 must match the SHA-256 of the plan's line form, not
     * of its JSON. The preimages may be null, but when present they must hash to the plan's
     * warning-route and status-capability hashes.
     */
    fun decodeSeed(canonicalSeedJson: ByteArray): ProgrammableBackupWatchtowerRegistrationSeed {
        // Empty input and input over MaximumSeedBytes fail before any decoding.
        if (canonicalSeedJson.isEmpty() || canonicalSeedJson.size > MaximumSeedBytes) failure()
        val seed = strictObject(
            canonicalSeedJson,
            setOf(
                "plan", "planSha256", "ownerPublicKeyHex",
                "warningRoutePreimageBase64Url", "statusCapabilityPreimageBase64Url",
            ),
            ProgrammableBackupWatchtowerRegistrationFailure.INVALID_SEED,
            requireCanonicalBytes = true,
        )
        // A plan that is a string, array or null gives null here and fails as INVALID_SEED.
        val planValue = seed.optJSONObject("plan") ?: failure()
        if (planValue.keysAsSet() != PlanKeys) failure()
        // Both values must be 32 bytes written as 64 lowercase hex characters.
        val planSha256 = seed.lowerHex("planSha256", 32) ?: failure()
        val ownerPublicKeyHex = seed.lowerHex("ownerPublicKeyHex", 32) ?: failure()
        // strictObject requires these keys to be present, so an absent preimage can only be
        // written as JSON null.
        val warningPreimage = seed.optionalPreimage("warningRoutePreimageBase64Url")
        val statusPreimage = seed.optionalPreimage("statusCapabilityPreimageBase64Url")
        val validatedPlan = validatePlan(planValue)
        val canonicalPlanText = validatedPlan.canonical
        val canonicalPlanBytes = canonicalPlanText.toByteArray(Charsets.UTF_8)
        // The hash is taken over the newline-joined text from validatePlan, so it depends on the
        // field values and not on JSON spacing or key order.
        if (!constantTimeEqual(planSha256, sha256Hex(canonicalPlanBytes))) failure()
        // Runs after validatePlan because the expected hashes come from the validated plan.
        validatePreimage(warningPreimage, validatedPlan.warningRouteSha256)
        validatePreimage(statusPreimage, validatedPlan.statusCapabilitySha256)

        // Keeps the sorted plan JSON, which registrationRequestJson reuses as the request's plan
        // object, together with the line form that planSha256 covers.
        return ProgrammableBackupWatchtowerRegistrationSeed(
            canonicalPlanJson = canonicalJson(planValue).toByteArray(Charsets.UTF_8),
            canonicalPlanUtf8 = canonicalPlanText,
            planSha256 = planSha256,
            ownerPublicKeyHex = ownerPublicKeyHex,
            warningRoutePreimageBase64Url = warningPreimage,
            statusCapabilityPreimageBase64Url = statusPreimage,
            binding = validatedPlan.binding,
        )
    }

    /**
     * Service ids must be 1 to 64 characters from a-z, 0-9 and '-'. A non-ASCII character encodes
     * to more bytes in UTF-8 than in US-ASCII, so the length comparison catches it. For example
     * "wt-1" passes, while "WT-1" and "wt_1" fail.
     */
    fun validateServiceId(serviceId: String) {
        val bytes = serviceId.toByteArray(Charsets.US_ASCII)
        if (bytes.size !in 1..64 || bytes.size != serviceId.toByteArray(Charsets.UTF_8).size ||
            bytes.any { it.toInt() and 0xff !in 'a'.code..'z'.code && it.toInt() and 0xff !in '0'.code..'9'.code && it.toInt() and 0xff != '-'.code }
        ) throw ProgrammableBackupWatchtowerRegistrationException(
            ProgrammableBackupWatchtowerRegistrationFailure.INVALID_SERVICE,
        )
    }

    /**
     * Returns the text the owner key signs, after checking the challenge against the expected
     * service and the caller's clock. Example: a challenge issued at 1_000 and expiring at 121_000
     * passes at now 5_000. An expiry of 121_001 fails the TTL check, and now 121_001 fails as
     * expired. Issue times up to now plus 30_000 are accepted to allow for clock skew.
     */
    fun authenticationMessage(
        challenge: ProgrammableBackupWatchtowerChallenge,
        expectedServiceId: String,
        planSha256: String,
        nowMillis: Long,
    ): String {
        validateServiceId(expectedServiceId)
        val ttlMillis = challenge.challengeExpiresAtMillis - challenge.issuedAtMillis
        // nowMillis is already non-negative, so this sum is negative only if the addition
        // overflowed; the condition below rejects that case.
        val maximumIssuedAtMillis = nowMillis + MaximumChallengeClockSkewMillis
        // The nonce must be 16 bytes (32 hex characters) and the plan hash 32 bytes; an expiry
        // equal to the issue time is invalid.
        if (challenge.watchtowerId != expectedServiceId ||
            !challenge.challengeNonce.isLowercaseHex(16) ||
            !planSha256.isLowercaseHex(32) ||
            challenge.issuedAtMillis <= 0L || challenge.challengeExpiresAtMillis <= challenge.issuedAtMillis ||
            nowMillis < 0L ||
            ttlMillis > MaximumChallengeTtlMillis ||
            maximumIssuedAtMillis < 0L || challenge.issuedAtMillis > maximumIssuedAtMillis ||
            nowMillis > challenge.challengeExpiresAtMillis
        ) {
            throw ProgrammableBackupWatchtowerRegistrationException(
                ProgrammableBackupWatchtowerRegistrationFailure.INVALID_CHALLENGE,
            )
        }
        // The order and spelling of these lines are part of what is signed, so any change here
        // changes every signature, and anyone rebuilding the text must produce identical bytes.
        return buildString {
            append(AuthenticationDomain)
            append("\nwatchtower_id=").append(expectedServiceId)
            append("\nplan_sha256=").append(planSha256)
            append("\nchallenge_nonce=").append(challenge.challengeNonce)
            append("\nissued_at_millis=").append(challenge.issuedAtMillis)
            append("\nchallenge_expires_at_millis=").append(challenge.challengeExpiresAtMillis)
        }
    }

    /**
     * Hashes the 64-character hex text as UTF-8 rather than the decoded key bytes. It keeps the
     * first 16 hex characters, which is 8 bytes, the length validatedRegistrationRequestBinding
     * expects for owner_key_id.
     */
    fun ownerKeyId(ownerPublicKeyHex: String): String {
        if (!ownerPublicKeyHex.isLowercaseHex(32)) failure()
        return sha256Hex(ownerPublicKeyHex.toByteArray(Charsets.UTF_8)).take(16)
    }

    fun registrationRequestJson(
        seed: ProgrammableBackupWatchtowerRegistrationSeed,
        challenge: ProgrammableBackupWatchtowerChallenge,
        signatureHex: String,
        nowMillis: Long,
    ): ByteArray {
        // Called only for its checks and its returned text is discarded. Because the challenge's
        // own watchtowerId is passed as the expected id, only that id's format is enforced here.
        authenticationMessage(challenge, challenge.watchtowerId, seed.planSha256, nowMillis)
        // The signature must be 64 bytes as 128 lowercase hex characters; otherwise
        // INVALID_SIGNATURE is thrown before the plan is parsed.
        if (!signatureHex.isLowercaseHex(64)) {
            throw ProgrammableBackupWatchtowerRegistrationException(
                ProgrammableBackupWatchtowerRegistrationFailure.INVALID_SIGNATURE,
            )
        }
        // If the stored plan JSON fails to parse, the error is reported as INVALID_SEED with the
        // cause attached.
        val planValue = try {
            JSONObject(String(seed.canonicalPlanJson(), Charsets.UTF_8))
        } catch (error: Exception) {
            throw ProgrammableBackupWatchtowerRegistrationException(
                ProgrammableBackupWatchtowerRegistrationFailure.INVALID_SEED,
                error,
            )
        }
        // Rendered through canonicalJson, so the output is already in the sorted, whitespace-free
        // form that validatedRegistrationRequestBinding requires. The proof echoes the challenge
        // fields, and owner_key_id is derived here from the seed's public key.
        return canonicalJson(
            JSONObject()
                .put("plan", planValue)
                .put(
                    "proof",
                    JSONObject()
                        .put("algorithm", AuthenticationAlgorithm)
                        .put("watchtower_id", challenge.watchtowerId)
                        .put("plan_sha256", seed.planSha256)
                        .put("challenge_nonce", challenge.challengeNonce)
                        .put("issued_at_millis", challenge.issuedAtMillis)
                        .put("challenge_expires_at_millis", challenge.challengeExpiresAtMillis)
                        .put("owner_public_key_hex", seed.ownerPublicKeyHex)
                        .put("owner_key_id", ownerKeyId(seed.ownerPublicKeyHex))
                        .put("signature_hex", signatureHex)
                )
        ).toByteArray(Charsets.UTF_8)
    }

    /**
     * Checks the request bytes built by registrationRequestJson and returns the plan's binding.
     * With no clock input, it checks the challenge times only for order and TTL, and the signature
     * only for length and hex form. Every failure, whatever its original kind, leaves as
     * INVALID_REGISTRATION_REQUEST.
     */
    fun validatedRegistrationRequestBinding(
        data: ByteArray,
        expectedServiceId: String,
    ): ProgrammableBackupWatchtowerPlanBinding {
        try {
            // Empty input and input over MaximumRegistrationRequestBytes fail before the service
            // id is checked or anything is parsed.
            if (data.isEmpty() || data.size > MaximumRegistrationRequestBytes) {
                failure(ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST)
            }
            validateServiceId(expectedServiceId)
            val request = strictObject(
                data,
                setOf("plan", "proof"),
                ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST,
                requireCanonicalBytes = true,
            )
            val planValue = request.optJSONObject("plan")
                ?: failure(ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST)
            val proof = request.optJSONObject("proof")
                ?: failure(ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST)
            // Both nested key sets must match exactly, so an extra or missing proof field fails.
            if (planValue.keysAsSet() != PlanKeys ||
                proof.keysAsSet() != setOf(
                    "algorithm", "watchtower_id", "plan_sha256", "challenge_nonce",
                    "issued_at_millis", "challenge_expires_at_millis",
                    "owner_public_key_hex", "owner_key_id", "signature_hex",
                )
            ) failure(ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST)
            val plan = validatePlan(planValue)
            val canonicalPlanBytes = plan.canonical.toByteArray(Charsets.UTF_8)
            // These values may be null; the single condition below rejects every null.
            val declaredSha256 = proof.lowerHex("plan_sha256", 32)
            val issuedAtMillis = proof.persistedLong("issued_at_millis")
            val expiresAtMillis = proof.persistedLong("challenge_expires_at_millis")
            // Computed only when both times parsed. Example: issued 1_000 and expiring 121_000
            // gives 120_000, the largest TTL accepted.
            val ttlMillis = if (issuedAtMillis != null && expiresAtMillis != null) expiresAtMillis - issuedAtMillis else null
            val ownerPublicKeyHex = proof.lowerHex("owner_public_key_hex", 32)
            val declaredOwnerKeyId = proof.lowerHex("owner_key_id", 8)
            // The plan hash is recomputed from the received plan, and the key id from the received
            // public key, so a proof naming a different plan or a mismatched key id fails. A
            // non-string watchtower_id never equals the expected id.
            if (proof.opt("algorithm") != AuthenticationAlgorithm ||
                proof.opt("watchtower_id") != expectedServiceId ||
                declaredSha256 == null || !constantTimeEqual(declaredSha256, sha256Hex(canonicalPlanBytes)) ||
                proof.lowerHex("challenge_nonce", 16) == null ||
                issuedAtMillis == null || issuedAtMillis <= 0L ||
                expiresAtMillis == null || expiresAtMillis <= issuedAtMillis ||
                ttlMillis == null || ttlMillis > MaximumChallengeTtlMillis ||
                ownerPublicKeyHex == null || declaredOwnerKeyId == null ||
                !constantTimeEqual(declaredOwnerKeyId, ownerKeyId(ownerPublicKeyHex)) ||
                proof.lowerHex("signature_hex", 64) == null
            ) failure(ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST)
            return plan.binding
        } catch (error: ProgrammableBackupWatchtowerRegistrationException) {
            // Already the right kind, so it is rethrown unchanged instead of being wrapped a
            // second time.
            if (error.failure == ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST) throw error
            // Other kinds, such as INVALID_SEED from validatePlan or INVALID_SERVICE, are
            // rewrapped with the original exception kept as the cause.
            throw ProgrammableBackupWatchtowerRegistrationException(
                ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST,
                error,
            )
        } catch (error: Exception) {
            // Any other exception raised while reading the JSON is also reported as
            // INVALID_REGISTRATION_REQUEST.
            throw ProgrammableBackupWatchtowerRegistrationException(
                ProgrammableBackupWatchtowerRegistrationFailure.INVALID_REGISTRATION_REQUEST,
                error,
            )
        }
    }

    /**
     * Accepts the response in any key order and spacing, but only with exactly these five keys. It
     * must confirm the seed's own sequence and plan hash. Its ack_sha256 must equal the SHA-256 of
     * acknowledgementCanonicalUtf8 for those values.
     */
    fun validateAcknowledgement(
        data: ByteArray,
        seed: ProgrammableBackupWatchtowerRegistrationSeed,
    ): ProgrammableBackupWatchtowerAcknowledgement {
        val response = strictObject(
            data,
            setOf("ok", "accepted_sequence", "plan_sha256", "ack_sha256", "accepted_at_millis"),
            ProgrammableBackupWatchtowerRegistrationFailure.INVALID_ACKNOWLEDGEMENT,
            requireCanonicalBytes = false,
        )
        // Negative, non-integer or missing numbers give null and are rejected below.
        val acceptedSequence = response.persistedLong("accepted_sequence")
        val planSha256 = response.lowerHex("plan_sha256", 32)
        val ackSha256 = response.lowerHex("ack_sha256", 32)
        val acceptedAtMillis = response.persistedLong("accepted_at_millis")
        // ok must be the boolean true; a string "true" or the number 1 fails.
        if (response.opt("ok") != true ||
            acceptedSequence == null || acceptedSequence <= 0L ||
            planSha256 == null || ackSha256 == null ||
            acceptedAtMillis == null || acceptedAtMillis <= 0L ||
            acceptedSequence != seed.binding.sequence ||
            !constantTimeEqual(planSha256, seed.planSha256) ||
            !constantTimeEqual(
                ackSha256,
                sha256Hex(acknowledgementCanonicalUtf8(acceptedSequence, planSha256).toByteArray(Charsets.UTF_8)),
            )
        ) failure(ProgrammableBackupWatchtowerRegistrationFailure.INVALID_ACKNOWLEDGEMENT)
        return ProgrammableBackupWatchtowerAcknowledgement(
            acceptedSequence, planSha256, ackSha256, acceptedAtMillis,
        )
    }

    /**
     * Example: sequence 3 gives three lines: the domain tag, then "accepted_sequence=3", then
     * "plan_sha256=" followed by the 64 hex characters.
     */
    fun acknowledgementCanonicalUtf8(acceptedSequence: Long, planSha256: String): String {
        // Also guards direct callers: a non-positive sequence or malformed hash fails as
        // INVALID_ACKNOWLEDGEMENT.
        if (acceptedSequence <= 0L || !planSha256.isLowercaseHex(32)) {
            failure(ProgrammableBackupWatchtowerRegistrationFailure.INVALID_ACKNOWLEDGEMENT)
        }
        return buildString {
            append(AcknowledgementDomain)
            append("\naccepted_sequence=").append(acceptedSequence)
            append("\nplan_sha256=").append(planSha256)
        }
    }

    /**
     * Result of validatePlan; decodeSeed uses the two hashes to check the optional preimages.
     */
    private data class ValidatedPlan(
        val canonical: String,
        val binding: ProgrammableBackupWatchtowerPlanBinding,
        val warningRouteSha256: String,
        val statusCapabilitySha256: String,
    )

    /**
     * Reads every field as a nullable value and rejects the plan in one combined condition. It
     * then renders the fixed-order line form and the binding. Numbers must be non-negative
     * integers, and hashes must be lowercase hex of fixed length. Each bounty plus
     * FixedNetworkFeeSompi must stay below the contract value.
     */
    private fun validatePlan(plan: JSONObject): ValidatedPlan {
        val type = plan.opt("type") as? String
        val protocolVersion = plan.persistedLong("protocol_version")
        val planId = plan.lowerHex("plan_id", 32)
        val sequence = plan.persistedLong("sequence")
        val network = plan.opt("network") as? String
        val templateVersion = plan.opt("template_version") as? String
        val outpoint = plan.optJSONObject("contract_outpoint")
        /**
         * Null-safe access means a missing or non-object outpoint yields nulls, which the
         * condition below rejects.
         */
        val outpointTransactionId = outpoint?.lowerHex("transaction_id", 32)
        val outpointIndex = outpoint?.persistedLong("index")
        val contractAddress = plan.canonicalLowercaseText("contract_address")
        val scriptVersion = plan.persistedLong("contract_script_public_key_version")
        /**
         * Script hex must be 1 to 512 bytes, written with an even number of lowercase hex
         * characters.
         */
        val scriptHex = plan.variableLowerHex("contract_script_public_key_hex", 1, 512)
        val covenantId = plan.lowerHex("covenant_id", 32)
        val stateHash = plan.lowerHex("state_hash", 32)
        val manifestHash = plan.lowerHex("artifact_manifest_sha256", 32)
        val templateHash = plan.lowerHex("template_hash", 32)
        val scriptHash = plan.lowerHex("script_hash", 32)
        val beneficiaryCommitment = plan.lowerHex("beneficiary_commitment", 32)
        val contractValue = plan.persistedLong("contract_value_sompi")
        val readyDaaScore = plan.persistedLong("ready_daa_score")
        val fixedFeeSompi = plan.persistedLong("fixed_fee_sompi")
        val maximumBountySompi = plan.persistedLong("maximum_executor_bounty_sompi")
        val recoveryPackageSha256 = plan.lowerHex("recovery_package_sha256", 32)
        val recoveryTransactionId = plan.lowerHex("recovery_transaction_id", 32)
        val recoveryBountySompi = plan.persistedLong("recovery_executor_bounty_sompi")
        val recoveryNetworkFeeSompi = plan.persistedLong("recovery_network_fee_sompi")
        val warningRouteSha256 = plan.lowerHex("warning_route_sha256", 32)
        val warningRecipientKeyId = plan.lowerHex("warning_recipient_key_id", 8)
        val warningRecipientPublicKeyHex = plan.lowerHex("warning_recipient_public_key_hex", 32)
        val statusCapabilitySha256 = plan.lowerHex("status_capability_sha256", 32)
        val createdAtMillis = plan.persistedLong("created_at_millis")
        /**
         * addU64 returns null on overflow, which the condition treats as failure. Example: a
         * bounty of 50_000 gives 750_000, so a contract value of 750_000 fails and 750_001 passes.
         */
        val recoveryDue = recoveryBountySompi?.let { addU64(FixedNetworkFeeSompi, it) }
        val maximumSponsorDue = maximumBountySompi?.let { addU64(FixedNetworkFeeSompi, it) }
        /**
         * Also enforced here: the exact type and template strings, network limited to devnet or
         * testnet, the outpoint holding only transaction_id and index, the index within the
         * unsigned 32-bit range, the script version within the unsigned 16-bit range, positive
         * sequence and timestamps, and a recovery bounty no larger than the maximum bounty.
         */
        if (type != "alnemex_inactivity_watch_plan_v1" ||
            protocolVersion != 1L ||
            planId == null ||
            sequence == null || sequence <= 0L ||
            (network != "devnet" && network != "testnet") ||
            templateVersion != "inactivity_vault_v1" ||
            outpoint == null || outpoint.keysAsSet() != setOf("transaction_id", "index") ||
            outpointTransactionId == null || outpointIndex == null || outpointIndex !in 0L..UInt.MAX_VALUE.toLong() ||
            contractAddress == null ||
            scriptVersion == null || scriptVersion !in 0L..UShort.MAX_VALUE.toLong() ||
            scriptHex == null || covenantId == null || stateHash == null ||
            manifestHash == null || templateHash == null || scriptHash == null ||
            beneficiaryCommitment == null || contractValue == null || contractValue <= 0L ||
            readyDaaScore == null || readyDaaScore <= 0L ||
            fixedFeeSompi != FixedNetworkFeeSompi ||
            maximumBountySompi == null ||
            recoveryPackageSha256 == null || recoveryTransactionId == null ||
            recoveryBountySompi == null ||
            recoveryNetworkFeeSompi != FixedNetworkFeeSompi ||
            warningRouteSha256 == null ||
            warningRecipientKeyId == null || warningRecipientPublicKeyHex == null ||
            statusCapabilitySha256 == null || createdAtMillis == null || createdAtMillis <= 0L ||
            recoveryBountySompi > maximumBountySompi ||
            recoveryDue == null || recoveryDue >= contractValue ||
            maximumSponsorDue == null || maximumSponsorDue >= contractValue
        ) failure()
        /**
         * The warning key id must be the first 16 hex characters of the SHA-256 of the public
         * key's hex text, the same derivation that ownerKeyId uses.
         */
        if (warningRecipientKeyId != sha256Hex(warningRecipientPublicKeyHex.toByteArray(Charsets.UTF_8)).take(16)) failure()
        if (network == null) failure()

        /**
         * The line order is fixed and independent of JSON key order. The outpoint is flattened
         * into two dotted keys, and type and protocol_version are written literally because their
         * values were checked above.
         */
        val fields = listOf(
            "type=alnemex_inactivity_watch_plan_v1",
            "protocol_version=1",
            "plan_id=$planId",
            "sequence=$sequence",
            "network=$network",
            "template_version=$templateVersion",
            "contract_outpoint.transaction_id=$outpointTransactionId",
            "contract_outpoint.index=$outpointIndex",
            "contract_address=$contractAddress",
            "contract_script_public_key_version=$scriptVersion",
            "contract_script_public_key_hex=$scriptHex",
            "covenant_id=$covenantId",
            "state_hash=$stateHash",
            "artifact_manifest_sha256=$manifestHash",
            "template_hash=$templateHash",
            "script_hash=$scriptHash",
            "beneficiary_commitment=$beneficiaryCommitment",
            "contract_value_sompi=$contractValue",
            "ready_daa_score=$readyDaaScore",
            "fixed_fee_sompi=$fixedFeeSompi",
            "maximum_executor_bounty_sompi=$maximumBountySompi",
            "recovery_package_sha256=$recoveryPackageSha256",
            "recovery_transaction_id=$recoveryTransactionId",
            "recovery_executor_bounty_sompi=$recoveryBountySompi",
            "recovery_network_fee_sompi=$recoveryNetworkFeeSompi",
            "warning_route_sha256=$warningRouteSha256",
            "warning_recipient_key_id=$warningRecipientKeyId",
            "warning_recipient_public_key_hex=$warningRecipientPublicKeyHex",
            "status_capability_sha256=$statusCapabilitySha256",
            "created_at_millis=$createdAtMillis",
        )
        /**
         * Lines are joined by newlines with no trailing newline; this exact text is what
         * planSha256 covers.
         */
        val canonical = fields.joinToString("\n")
        /**
         * The size limit applies to the rendered line form, not to the incoming JSON.
         */
        if (canonical.toByteArray(Charsets.UTF_8).size > MaximumCanonicalPlanBytes) failure()
        /**
         * scriptVersion.toInt() is exact because the version was limited to 0..65535 above.
         */
        return ValidatedPlan(
            canonical = canonical,
            binding = ProgrammableBackupWatchtowerPlanBinding(
                planId = planId,
                sequence = sequence,
                network = network,
                transactionId = outpointTransactionId,
                outputIndex = outpointIndex,
                contractAddress = contractAddress,
                contractValueSompi = contractValue,
                artifactManifestSha256 = manifestHash,
                templateHash = templateHash,
                contractScriptPublicKeyVersion = scriptVersion.toInt(),
                contractScriptPublicKeyHex = scriptHex,
            ),
            warningRouteSha256 = warningRouteSha256,
            statusCapabilitySha256 = statusCapabilitySha256,
        )
    }

    /** Parses strict UTF-8 JSON whose key set must match exactly, optionally in canonical form. */
    private fun strictObject(
        data: ByteArray,
        expectedKeys: Set<String>,
        failureKind: ProgrammableBackupWatchtowerRegistrationFailure,
        requireCanonicalBytes: Boolean,
    ): JSONObject {
        // A fresh CharsetDecoder reports malformed input by throwing instead of substituting
        // characters, so invalid UTF-8 fails with the given kind.
        val text = try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString()
        } catch (error: Exception) {
            failure(failureKind, error)
        }
        val value = try {
            JSONObject(text)
        } catch (error: Exception) {
            failure(failureKind, error)
        }
        // In canonical mode the text must equal its re-serialization with sorted keys and no
        // whitespace. Reordered keys, added spaces or a repeated key make the texts differ, so the
        // input fails.
        if (value.keysAsSet() != expectedKeys || (requireCanonicalBytes && canonicalJson(value) != text)) {
            failure(failureKind)
        }
        return value
    }

    /**
     * Returns null for JSON null. A non-string value, an empty string or more than 4096 UTF-8
     * bytes fails as INVALID_SEED.
     */
    private fun JSONObject.optionalPreimage(name: String): String? {
        val value = opt(name)
        if (value == null || value == JSONObject.NULL) return null
        val encoded = value as? String
        val byteCount = encoded?.toByteArray(Charsets.UTF_8)?.size
        if (encoded.isNullOrEmpty() || byteCount == null || byteCount > 4096) failure()
        return encoded
    }

    /**
     * When the preimage is null, the plan's expected hash must be exactly 64 '0' characters.
     * Otherwise the text is decoded as URL-safe Base64 and limited to 4096 bytes, and its SHA-256
     * must equal the expected hash.
     */
    private fun validatePreimage(value: String?, expectedSha256: String) {
        if (value == null) {
            if (expectedSha256 != "0".repeat(64)) failure()
            return
        }
        val bytes = try {
            Base64.getUrlDecoder().decode(value)
        } catch (error: Exception) {
            throw ProgrammableBackupWatchtowerRegistrationException(
                ProgrammableBackupWatchtowerRegistrationFailure.INVALID_SEED,
                error,
            )
        }
        if (bytes.size > 4096 || !constantTimeEqual(sha256Hex(bytes), expectedSha256)) failure()
    }

    /**
     * Accepts only values already held as Byte, Short, Int or Long. Strings, booleans,
     * floating-point values and negative numbers return null, which callers treat as invalid.
     */
    private fun JSONObject.persistedLong(name: String): Long? {
        val value = when (val value = opt(name)) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
        return value?.takeIf { it >= 0L }
    }

    /**
     * The expected length is in bytes, so 32 requires exactly 64 lowercase hex characters.
     */
    private fun JSONObject.lowerHex(name: String, expectedBytes: Int): String? =
        (opt(name) as? String)?.takeIf { it.length == expectedBytes * 2 && LowercaseHex.matches(it) }

    /**
     * With limits 1..512, "ab" passes as 1 byte, while an empty string or "abc" with odd length
     * fails.
     */
    private fun JSONObject.variableLowerHex(name: String, minimumBytes: Int, maximumBytes: Int): String? =
        (opt(name) as? String)?.takeIf {
            it.length % 2 == 0 && it.length / 2 in minimumBytes..maximumBytes && LowercaseHex.matches(it)
        }

    /**
     * The value must be 1 to 128 bytes long, and the lowercase comparison rejects any uppercase
     * letter.
     */
    private fun JSONObject.canonicalLowercaseText(name: String): String? {
        val value = opt(name) as? String ?: return null
        val bytes = value.toByteArray(Charsets.UTF_8)
        if (bytes.size !in 1..128 || value != value.lowercase()) return null
        // Only printable ASCII without spaces is accepted.
        if (bytes.any { (it.toInt() and 0xff) !in 33..126 }) return null
        return value
    }

    private fun String.isLowercaseHex(expectedBytes: Int): Boolean =
        length == expectedBytes * 2 && LowercaseHex.matches(this)

    /**
     * Uses Math.addExact on signed Longs; an overflow throws ArithmeticException, which is caught
     * here and returned as null.
     */
    private fun addU64(left: Long, right: Long): Long? =
        runCatching { java.lang.Math.addExact(left, right) }.getOrNull()

    /**
     * MessageDigest.isEqual compares every byte rather than stopping at the first difference, and
     * strings of different lengths return false.
     */
    private fun constantTimeEqual(first: String, second: String): Boolean =
        MessageDigest.isEqual(first.toByteArray(Charsets.UTF_8), second.toByteArray(Charsets.UTF_8))

    /**
     * Produces lowercase hex, 64 characters for a SHA-256 digest, matching the form that lowerHex
     * and isLowercaseHex accept.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Preserves iteration order, but callers either compare with set equality or sort the keys, so
     * order has no effect.
     */
    private fun JSONObject.keysAsSet(): Set<String> {
        val keys = linkedSetOf<String>()
        val iterator = keys()
        while (iterator.hasNext()) keys += iterator.next()
        return keys
    }

    /**
     * Writes sorted keys and no whitespace, quoting keys and strings with JSONObject.quote. Any
     * other value type, such as a floating-point number, throws INVALID_SEED;
     * validatedRegistrationRequestBinding remaps that to its own kind.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keysAsSet().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            "${JSONObject.quote(key)}:${canonicalJson(value.get(key))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(value.get(it)) }
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Byte, is Short, is Int, is Long -> value.toString()
        else -> throw ProgrammableBackupWatchtowerRegistrationException(
            ProgrammableBackupWatchtowerRegistrationFailure.INVALID_SEED,
        )
    }

    /**
     * Defaults to INVALID_SEED, so bare failure() calls in the seed and plan paths report that
     * kind; its Nothing return type lets it end elvis expressions.
     */
    private fun failure(
        failureKind: ProgrammableBackupWatchtowerRegistrationFailure =
            ProgrammableBackupWatchtowerRegistrationFailure.INVALID_SEED,
        cause: Throwable? = null,
    ): Nothing =
        throw ProgrammableBackupWatchtowerRegistrationException(failureKind, cause)
}
