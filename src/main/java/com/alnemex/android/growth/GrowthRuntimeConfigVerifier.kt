/*
 * Checks a signed growth runtime config envelope and, if it passes, returns the parsed payload as
 * an Accepted result; every failure becomes a Rejected result with a reason. verify first checks
 * the context, size and JSON shape of the envelope, decodes the payload and signature, looks up
 * the public key in the trust store, and checks the Ed25519 signature. Only after that does
 * parseVerifiedPayload read the payload: schema, revision, audience, environment, time window,
 * targets, gates, rollout and policy. The parse helpers return null on any bad field, and the
 * caller turns that null into a rejection. Only a target miss passes the authenticated revision
 * back in the rejection.
 */
package com.alnemex.android.growth

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both collaborators can be injected and default to the production trust store and a default
 * verifier; the class keeps no other state between calls.
 */
class GrowthRuntimeConfigVerifier(
    private val trustStore: GrowthRuntimeConfigTrustStore =
        ProductionGrowthRuntimeConfigTrustStore,
    private val ed25519Verifier: GrowthRuntimeEd25519Verifier =
        GrowthRuntimeEd25519Verifier(),
) {
    /**
     * The checks run in order from cheapest to costliest, and the payload is never parsed before
     * its signature verifies.
     */
    internal fun verify(
        envelopeBytes: ByteArray,
        context: GrowthRuntimeEvaluationContext,
        nowMillis: Long,
    ): GrowthRuntimeConfigVerificationResult {
        // A zero or negative clock is refused before any parsing, because every later time check
        // compares against nowMillis.
        if (!context.isSane || nowMillis <= 0L) {
            return rejected(GrowthRuntimeConfigRejection.InvalidContext)
        }
        // The envelope must be 1 to 65,536 bytes long; an empty array is malformed rather than an
        // unsupported schema.
        if (envelopeBytes.isEmpty() || envelopeBytes.size > maximumEnvelopeBytes) {
            return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        }
        val envelope = StrictGrowthJson.objectFromUtf8(envelopeBytes)
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        // The envelope is checked against the five names in envelopeFields before any single field
        // is read.
        if (!envelope.hasExactly(envelopeFields)) {
            return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        }
        val schemaVersion = envelope.strictLong("schema_version")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        // A well-formed but different schema number gets its own reason, apart from
        // MalformedEnvelope.
        if (schemaVersion != envelopeSchemaVersion.toLong()) {
            return rejected(GrowthRuntimeConfigRejection.UnsupportedEnvelopeSchema)
        }
        val algorithm = envelope.strictString("algorithm")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        if (algorithm != ed25519Algorithm) {
            return rejected(GrowthRuntimeConfigRejection.UnsupportedAlgorithm)
        }
        // The key id must be 1 to 96 characters, start with a lowercase letter or digit, and
        // continue with those or '.', '_' or '-'; for example "prod-2" passes and "Prod" fails.
        val keyId = envelope.strictString("key_id")
            ?.takeIf { it.length in 1..96 && keyIdPattern.matches(it) }
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        val payloadEncoded = envelope.strictString("payload_base64url")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        val signatureEncoded = envelope.strictString("signature_base64url")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedEnvelope)
        // The payload may decode to at most 32,768 bytes, while the signature must decode to
        // exactly 64 bytes.
        val payloadBytes = GrowthRuntimeBase64Url.decode(payloadEncoded, maximumPayloadBytes)
            ?: return rejected(GrowthRuntimeConfigRejection.InvalidBase64Url)
        val signatureBytes = GrowthRuntimeBase64Url.decode(
            signatureEncoded,
            expectedSize = ed25519SignatureBytes,
        ) ?: return rejected(GrowthRuntimeConfigRejection.InvalidBase64Url)
        // The lookup also receives the context, so the same key id can resolve differently per
        // context; null or a key that is not 32 bytes gives UnknownKey.
        val publicKey = trustStore.rawEd25519PublicKey(keyId, context)
        if (publicKey == null || publicKey.size != ed25519PublicKeyBytes) {
            return rejected(GrowthRuntimeConfigRejection.UnknownKey)
        }
        // The signature covers the decoded payload bytes, not the envelope JSON, so the envelope
        // fields themselves are not signed.
        if (!ed25519Verifier.verify(publicKey, payloadBytes, signatureBytes)) {
            return rejected(GrowthRuntimeConfigRejection.InvalidSignature)
        }
        // Payload rejections from here on describe content that was signed by a known key.
        return parseVerifiedPayload(
            envelopeBytes = envelopeBytes,
            payloadBytes = payloadBytes,
            keyId = keyId,
            context = context,
            nowMillis = nowMillis,
        )
    }

    /**
     * The payload gets the same exact-field and strict-type treatment as the envelope, followed by
     * checks against the caller's context and clock.
     */
    private fun parseVerifiedPayload(
        envelopeBytes: ByteArray,
        payloadBytes: ByteArray,
        keyId: String,
        context: GrowthRuntimeEvaluationContext,
        nowMillis: Long,
    ): GrowthRuntimeConfigVerificationResult {
        val json = StrictGrowthJson.objectFromUtf8(payloadBytes)
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        if (!json.hasExactly(payloadFields)) {
            return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        }
        val schemaVersion = json.strictLong("schema_version")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        if (schemaVersion != payloadSchemaVersion.toLong()) {
            return rejected(GrowthRuntimeConfigRejection.UnsupportedPayloadSchema)
        }
        val revision = json.strictLong("revision")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        if (revision <= 0L) {
            return rejected(GrowthRuntimeConfigRejection.InvalidRevision)
        }
        val audience = json.strictString("audience")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        // An audience outside the known set counts as malformed; a known audience that differs
        // from the context's audience gives WrongAudience instead.
        if (audience !in allowedAudiences) {
            return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        }
        if (audience != context.audience) {
            return rejected(GrowthRuntimeConfigRejection.WrongAudience)
        }
        val environment = json.strictString("environment")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        // Environment follows the same two-step rule as audience.
        if (environment !in allowedEnvironments) {
            return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        }
        if (environment != context.environment) {
            return rejected(GrowthRuntimeConfigRejection.WrongEnvironment)
        }
        val issuedAt = json.strictLong("issued_at_millis")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        val expiresAt = json.strictLong("expires_at_millis")
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        // The signed lifetime must be positive and no longer than 604,800,000 ms; for example,
        // issued at 1,000 and expiring at 604,801,001 is one millisecond too long.
        if (issuedAt < 1L || expiresAt <= issuedAt || expiresAt - issuedAt > maximumSignedLifetimeMillis) {
            return rejected(GrowthRuntimeConfigRejection.InvalidTimeWindow)
        }
        // Up to 300,000 ms of future issue time is tolerated; issuedAt = now + 300,000 passes and
        // now + 300,001 is rejected.
        if (issuedAt > nowMillis && issuedAt - nowMillis > maximumFutureIssuedSkewMillis) {
            return rejected(GrowthRuntimeConfigRejection.FutureIssued)
        }
        // Expiry is exclusive, so nowMillis equal to expiresAt is already expired.
        if (nowMillis >= expiresAt) {
            return rejected(GrowthRuntimeConfigRejection.Expired)
        }
        val targets = parseTargets(json.strictArray("targets"))
            ?: return rejected(GrowthRuntimeConfigRejection.InvalidTargets)
        // A matching target is platform, channel, and build range together.
        // The platform/channel-only match just decides whether a miss is BuildBelowMinimum.
        val matchingTarget = targets.singleOrNull { it.matches(context) }
        // parseTargets makes platform/channel pairs unique, so this finds at most one target.
        val platformChannelTarget = targets.singleOrNull {
            it.platform == context.platform && it.channel == context.channel
        }
        // Gates, rollout and policy are validated before the target decision, so even a target
        // miss needs a fully valid payload.
        val gates = parseGates(json.strictObject("gates"))
            ?: return rejected(GrowthRuntimeConfigRejection.MalformedPayload)
        // Rollout is in basis points, 0 to 10,000, where 10,000 means every bucket below 10,000.
        val rollout = json.strictLong("rollout_basis_points")
            ?.takeIf { it in 0L..10_000L }
            ?.toInt()
            ?: return rejected(GrowthRuntimeConfigRejection.InvalidRollout)
        val policy = parsePolicy(json.strictObject("policy"))
            ?: return rejected(GrowthRuntimeConfigRejection.InvalidPolicy)
        // Turning on direct invite creation with a zero active-invite cap or a zero hourly create
        // limit is a contradiction and is rejected.
        if (gates.growthDirectInviteCreate &&
            (
                policy.maxActiveDirectInvitesPerOwner == 0L ||
                    policy.createRequestsPerHour == 0L
                )
        ) {
            return rejected(GrowthRuntimeConfigRejection.InvalidPolicy)
        }
        // Likewise, the claim gate needs a nonzero hourly claim limit.
        if (gates.growthDirectInviteClaim && policy.claimAttemptsPerHour == 0L) {
            return rejected(GrowthRuntimeConfigRejection.InvalidPolicy)
        }
        // On a miss, BuildBelowMinimum is chosen only when the platform/channel target exists and
        // the build is under its min_build; a build above max_build stays NoMatchingTarget.
        if (matchingTarget == null) {
            val minimumBuildMismatch = platformChannelTarget?.let {
                context.buildNumber < it.minBuild
            } ?: false
            val rejection = if (minimumBuildMismatch) {
                GrowthRuntimeConfigRejection.BuildBelowMinimum
            } else {
                GrowthRuntimeConfigRejection.NoMatchingTarget
            }
            // Inclusion is strict: with rollout 2,500, bucket 2,499 is included and 2,500 is not,
            // and rollout 0 includes no bucket.
            val includesLocalRollout = context.localRolloutBucketBasisPoints < rollout
            // Only BuildBelowMinimum carries a state, with the signed gates when locally rolled
            // out and all gates off otherwise; NoMatchingTarget gets the revision with a null
            // state.
            val states = if (
                rejection == GrowthRuntimeConfigRejection.BuildBelowMinimum
            ) {
                GrowthRuntimeConfigVerificationResult.AuthenticatedRejectionState(
                    effectiveSnapshot = if (includesLocalRollout) gates else GrowthGateSnapshot.allOff,
                    rolloutIncluded = includesLocalRollout,
                )
            } else {
                null
            }
            return rejected(rejection, revision, states)
        }
        // The byte arrays are copied, so later changes to the caller's buffers cannot alter the
        // accepted config.
        return GrowthRuntimeConfigVerificationResult.Accepted(
            VerifiedGrowthRuntimeConfig(
                envelopeBytes = envelopeBytes.copyOf(),
                payloadBytes = payloadBytes.copyOf(),
                keyId = keyId,
                payload = GrowthRuntimePayload(
                    schemaVersion = schemaVersion.toInt(),
                    revision = revision,
                    audience = audience,
                    environment = environment,
                    issuedAtMillis = issuedAt,
                    expiresAtMillis = expiresAt,
                    targets = targets,
                    gates = gates,
                    rolloutBasisPoints = rollout,
                    policy = policy,
                ),
                matchedTarget = matchingTarget,
            ),
        )
    }

    /**
     * A target list needs 2 to 12 entries, exact fields, an allowed platform, a channel allowed
     * for that platform, and 1 <= min_build <= max_build.
     */
    private fun parseTargets(
        rawTargets: JSONArray?,
    ): List<GrowthRuntimeTarget>? {
        rawTargets ?: return null
        if (rawTargets.length() !in 2..maximumTargets) {
            return null
        }
        val targets = buildList {
            // Each return null inside these inline lambdas leaves parseTargets itself, so one bad
            // entry discards the whole list.
            repeat(rawTargets.length()) { index ->
                val target = rawTargets.optJSONObject(index) ?: return null
                if (!target.hasExactly(targetFields)) {
                    return null
                }
                val platform = target.strictString("platform") ?: return null
                if (platform !in GrowthRuntimeEvaluationContext.allowedPlatforms) {
                    return null
                }
                val channel = target.strictString("channel") ?: return null
                if (channel !in GrowthRuntimeEvaluationContext.allowedChannelsByPlatform.getValue(platform)) {
                    return null
                }
                val minimum = target.strictLong("min_build") ?: return null
                if (minimum < 1L) return null
                val maximum = target.strictLong("max_build") ?: return null
                if (maximum < minimum) return null
                add(GrowthRuntimeTarget(platform, channel, minimum, maximum))
            }
        }
        // Set equality requires every allowed platform to appear at least once.
        val platforms = targets.map(GrowthRuntimeTarget::platform).toSet()
        if (platforms != GrowthRuntimeEvaluationContext.allowedPlatforms) {
            return null
        }
        // A repeated platform/channel pair would make the target lookup ambiguous, so it is
        // refused.
        if (targets.distinctBy { it.platform to it.channel }.size != targets.size) {
            return null
        }
        return targets
    }

    /**
     * The gate object must have exactly the contract's wire names, and each value must be a strict
     * boolean.
     */
    private fun parseGates(json: JSONObject?): GrowthGateSnapshot? {
        json ?: return null
        if (!json.hasExactly(ContactGrowthContract.gateWireNames.toSet())) {
            return null
        }
        // A missing or non-boolean value leaves parseGates with null through a non-local return.
        val values = ContactGrowthGate.entries.associateWith { gate ->
            json.strictBoolean(gate.wireName) ?: return null
        }
        return GrowthGateSnapshot(
            contactGrowthInvites = values.getValue(ContactGrowthGate.ContactGrowthInvites),
            growthFirstRun = values.getValue(ContactGrowthGate.GrowthFirstRun),
            growthEmptyState = values.getValue(ContactGrowthGate.GrowthEmptyState),
            growthGeneralInviteShare =
                values.getValue(ContactGrowthGate.GrowthGeneralInviteShare),
            growthDirectInviteCreate =
                values.getValue(ContactGrowthGate.GrowthDirectInviteCreate),
            growthDirectInviteClaim =
                values.getValue(ContactGrowthGate.GrowthDirectInviteClaim),
        )
    }

    /**
     * The TTL must be 1 to 604,800 seconds; the other limits may be zero, and verify cross-checks
     * those zeros against the gates.
     */
    private fun parsePolicy(
        json: JSONObject?,
    ): GrowthRuntimeDirectInvitePolicy? {
        json ?: return null
        if (!json.hasExactly(policyFields)) {
            return null
        }
        val ttl = json.strictLong("direct_invite_ttl_seconds")
            ?.takeIf { it in 1L..maximumDirectInviteTtlSeconds }
            ?: return null
        val maximumActive = json.strictLong("max_active_direct_invites_per_owner")
            ?.takeIf { it in 0L..maximumActiveDirectInvites }
            ?: return null
        val createRequests = json.strictLong("create_requests_per_hour")
            ?.takeIf { it in 0L..maximumHourlyRequests }
            ?: return null
        val claimRequests = json.strictLong("claim_attempts_per_hour")
            ?.takeIf { it in 0L..maximumHourlyRequests }
            ?: return null
        return GrowthRuntimeDirectInvitePolicy(
            directInviteTtlSeconds = ttl,
            maxActiveDirectInvitesPerOwner = maximumActive,
            createRequestsPerHour = createRequests,
            claimAttemptsPerHour = claimRequests,
        )
    }

    /**
     * Revision and state default to null, so most rejections carry only a reason.
     */
    private fun rejected(
        reason: GrowthRuntimeConfigRejection,
        authenticatedRevision: Long? = null,
        authenticatedState: GrowthRuntimeConfigVerificationResult.AuthenticatedRejectionState? = null,
    ): GrowthRuntimeConfigVerificationResult.Rejected =
        GrowthRuntimeConfigVerificationResult.Rejected(
            reason = reason,
            authenticatedRevision = authenticatedRevision,
            authenticatedState = authenticatedState,
        )

    companion object {
        const val envelopeSchemaVersion = 1
        const val payloadSchemaVersion = 1
        const val ed25519Algorithm = "ed25519"
        // 5 minutes, that is 300,000 ms.
        const val maximumFutureIssuedSkewMillis = 5L * 60L * 1_000L
        // 7 days, that is 604,800,000 ms.
        const val maximumSignedLifetimeMillis = 7L * 24L * 60L * 60L * 1_000L
        // 7 days, that is 604,800 seconds.
        const val maximumDirectInviteTtlSeconds = 7L * 24L * 60L * 60L

        private const val ed25519PublicKeyBytes = 32
        private const val ed25519SignatureBytes = 64
        private const val maximumEnvelopeBytes = 65_536
        private const val maximumPayloadBytes = 32_768
        private const val maximumTargets = 12
        private const val maximumHourlyRequests = 10_000L
        private const val maximumActiveDirectInvites = 1_000L
        private val allowedAudiences = setOf(
            "alnemex-contact-growth-production",
            "alnemex-contact-growth-test",
            "alnemex-wallet-v2-development",
        )
        // Each of these environments pairs with one entry in allowedAudiences, but the code checks
        // the two fields separately.
        private val allowedEnvironments = setOf("production", "growth-test", "wallet-v2-development")
        private val keyIdPattern = Regex("^[a-z0-9][a-z0-9._-]*$")

        private val envelopeFields = setOf(
            "schema_version",
            "algorithm",
            "key_id",
            "payload_base64url",
            "signature_base64url",
        )
        private val payloadFields = setOf(
            "schema_version",
            "revision",
            "audience",
            "environment",
            "issued_at_millis",
            "expires_at_millis",
            "targets",
            "gates",
            "rollout_basis_points",
            "policy",
        )
        private val targetFields = setOf("platform", "channel", "min_build", "max_build")
        private val policyFields = setOf(
            "direct_invite_ttl_seconds",
            "max_active_direct_invites_per_owner",
            "create_requests_per_hour",
            "claim_attempts_per_hour",
        )
    }
}
