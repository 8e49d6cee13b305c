/*
 * Checks a signed JSON configuration envelope and returns either an accepted, fully parsed
 * configuration or one rejection reason. verify runs its checks in a fixed order: context and size
 * limits, the exact envelope shape, key id format, trust-root lookup in the context, an Ed25519
 * signature over a domain-prefixed payload, and then payload parsing with audience, time-window
 * and target checks. parsePayload and parseTargets report failure as a Rejected value or null, and
 * each check returns at its first failure. The companion object holds the constants and exact
 * field sets that define the accepted format.
 */
package com.alnemex.android.wallet

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Ed25519 verifier is a constructor parameter with a default instance, so another
 * implementation can be passed in.
 */
class GuardedMainnetConfigVerifier(
    private val ed25519Verifier: GuardedMainnetEd25519Verifier = GuardedMainnetEd25519Verifier()
) {
    fun verify(
        envelopeBytes: ByteArray,
        context: GuardedMainnetConfigContext,
        nowMillis: Long
    ): GuardedMainnetConfigVerificationResult {
        // The context and clock are validated before the envelope is read, so a zero or negative
        // nowMillis is rejected even for a well-formed envelope.
        if (!context.isSane() || nowMillis <= 0L) {
            return rejected(GuardedMainnetConfigRejection.InvalidContext)
        }

        // Reject empty and oversized envelopes before any parsing takes place.
        if (envelopeBytes.isEmpty()) {
            return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        }
        if (envelopeBytes.size > maximumEnvelopeBytes) {
            return rejected(GuardedMainnetConfigRejection.EnvelopeTooLarge)
        }

        // A null parse result and any missing or extra top-level field both count as
        // MalformedEnvelope, because hasExactly demands the exact envelopeFields set.
        val envelope = GuardedMainnetStrictJson.objectFromUtf8(envelopeBytes)
            ?: return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        if (!envelope.hasExactly(envelopeFields)) {
            return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        }
        // An envelope value of the wrong type yields null and becomes MalformedEnvelope. A
        // well-typed but different version becomes UnsupportedEnvelopeSchema.
        val schemaVersion = envelope.strictLong("schema_version")
            ?: return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        if (schemaVersion != envelopeSchemaVersion.toLong()) {
            return rejected(GuardedMainnetConfigRejection.UnsupportedEnvelopeSchema)
        }
        val domain = envelope.strictString("domain")
            ?: return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        if (domain != configDomain) {
            return rejected(GuardedMainnetConfigRejection.WrongDomain)
        }
        val algorithm = envelope.strictString("algorithm")
            ?: return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        if (algorithm != Companion.algorithm) {
            return rejected(GuardedMainnetConfigRejection.UnsupportedAlgorithm)
        }
        val keyId = envelope.strictString("key_id")
            ?: return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        // The key id must start with a lowercase letter or digit and may then hold only lowercase
        // letters, digits, dots, underscores and hyphens, up to 96 characters. For example,
        // "prod-1.a" passes, while "Prod" or ".a" fails.
        if (!keyIdPattern.matches(keyId) || keyId.length > maximumKeyIdBytes) {
            // Validate the selector before it is used for the trust-root lookup.
            return rejected(GuardedMainnetConfigRejection.InvalidKeyId)
        }
        val payloadText = envelope.strictString("payload_base64url")
            ?: return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)
        val signatureText = envelope.strictString("signature_base64url")
            ?: return rejected(GuardedMainnetConfigRejection.MalformedEnvelope)

        // String length does not bound decoded length, so sizes are checked after decoding.
        val payloadBytes = GuardedMainnetBase64Url.decode(payloadText)
            ?: return rejected(GuardedMainnetConfigRejection.InvalidBase64Url)
        val signature = GuardedMainnetBase64Url.decode(signatureText)
            ?: return rejected(GuardedMainnetConfigRejection.InvalidBase64Url)
        // Both fields decode before either size is checked, so a bad signature encoding reports
        // InvalidBase64Url even when the payload is too large.
        if (payloadBytes.size > maximumPayloadBytes) {
            return rejected(GuardedMainnetConfigRejection.PayloadTooLarge)
        }
        // A signature of any length other than 64 bytes is rejected before the verifier is called.
        if (signature.size != ed25519SignatureBytes) {
            return rejected(GuardedMainnetConfigRejection.InvalidSignature)
        }

        // An unknown key id gives UntrustedKey. The trust root bytes are also hashed later for the
        // result.
        val trustRoot = context.trustRoots[keyId]
            ?: return rejected(GuardedMainnetConfigRejection.UntrustedKey)
        // The verifier receives the domain-prefixed message from signatureMessage, not the bare
        // payload bytes.
        when (ed25519Verifier.verify(trustRoot, signatureMessage(payloadBytes), signature)) {
            GuardedMainnetEd25519Result.Valid -> Unit
            GuardedMainnetEd25519Result.InvalidPublicKey -> {
                return rejected(GuardedMainnetConfigRejection.InvalidPublicKey)
            }
            GuardedMainnetEd25519Result.InvalidSignature -> {
                return rejected(GuardedMainnetConfigRejection.InvalidSignature)
            }
        }

        // The signature has now authenticated the payload. Binding and applicability checks
        // occur after verification because the payload contains them.
        val payload = when (val parsed = parsePayload(payloadBytes)) {
            is ParsedPayload.Accepted -> parsed.payload
            is ParsedPayload.Rejected -> return rejected(parsed.reason)
        }
        // Audience and environment must equal the context values exactly, with case kept as is.
        if (payload.audience != context.audience) {
            return rejected(GuardedMainnetConfigRejection.WrongAudience)
        }
        if (payload.environment != context.environment) {
            return rejected(GuardedMainnetConfigRejection.WrongEnvironment)
        }
        // The window needs issuedAt of at least 1, expiresAt strictly after issuedAt, and a
        // lifetime of at most 86400000 ms. For example, issued 1000 and expiring 86401000 gives
        // exactly 86400000 and passes, while one millisecond more fails.
        if (payload.issuedAtMillis < 1L ||
            payload.expiresAtMillis <= payload.issuedAtMillis ||
            payload.expiresAtMillis - payload.issuedAtMillis > maximumLifetimeMillis
        ) {
            return rejected(GuardedMainnetConfigRejection.InvalidTimeWindow)
        }
        // Up to 300000 ms of future issue time is tolerated. With now 1000000, an issuedAt of
        // 1300000 passes and 1300001 is FutureIssued.
        if (payload.issuedAtMillis > nowMillis &&
            payload.issuedAtMillis - nowMillis > maximumFutureSkewMillis
        ) {
            return rejected(GuardedMainnetConfigRejection.FutureIssued)
        }
        // The expiry is exclusive: when nowMillis equals expiresAtMillis, the config is already
        // Expired.
        if (nowMillis >= payload.expiresAtMillis) {
            return rejected(GuardedMainnetConfigRejection.Expired)
        }

        // Exactly one target must match the running app; zero or several matches are rejected.
        val matchingTargets = payload.targets.filter { it.matches(context) }
        // Zero matches and several matches both map to NoMatchingTarget, so single() below cannot
        // throw.
        if (matchingTargets.size != 1) {
            return rejected(GuardedMainnetConfigRejection.NoMatchingTarget)
        }

        // payloadBytes are the exact signed bytes. The signer public-key digest records which
        // key accepted them.
        val verified = VerifiedGuardedMainnetConfig(
            envelopeBytes = envelopeBytes,
            payloadBytes = payloadBytes,
            payloadDigest = MessageDigest.getInstance("SHA-256")
                .digest(payloadBytes),
            keyId = keyId,
            signerPublicKeyDigest = MessageDigest.getInstance("SHA-256").digest(trustRoot),
            payload = payload,
            matchedTarget = matchingTargets.single()
        )
        // The result records the raw envelope, the signed payload bytes, the SHA-256 digests of
        // the payload and the trust root, and the one matched target.
        return GuardedMainnetConfigVerificationResult.Accepted(verified)
    }

    /**
     * Shape and type failures give MalformedPayload, while targets and policy have their own
     * reasons. The payload's domain must match the same configDomain as the envelope's.
     */
    private fun parsePayload(payloadBytes: ByteArray): ParsedPayload {
        val payload = GuardedMainnetStrictJson.objectFromUtf8(payloadBytes)
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        if (!payload.hasExactly(payloadFields)) {
            return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        }
        val schemaVersion = payload.strictLong("schema_version")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        if (schemaVersion != payloadSchemaVersion.toLong()) {
            return ParsedPayload.Rejected(
                GuardedMainnetConfigRejection.UnsupportedPayloadSchema
            )
        }
        val domain = payload.strictString("domain")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        if (domain != configDomain) {
            return ParsedPayload.Rejected(GuardedMainnetConfigRejection.WrongDomain)
        }
        val revision = payload.strictLong("revision")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        if (revision < 1L) {
            return ParsedPayload.Rejected(GuardedMainnetConfigRejection.InvalidRevision)
        }
        // optJSONArray yields null when "targets" is absent or not an array, so that case ends as
        // InvalidTargets as well.
        val targets = parseTargets(payload.optJSONArray("targets"))
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.InvalidTargets)
        // A policy that is missing, not an object, or has fields other than exactly
        // new_funding_enabled gives InvalidPolicy.
        val policyObject = payload.optJSONObject("policy")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.InvalidPolicy)
        if (!policyObject.hasExactly(policyFields)) {
            return ParsedPayload.Rejected(GuardedMainnetConfigRejection.InvalidPolicy)
        }
        val newFundingEnabled = policyObject.strictBoolean("new_funding_enabled")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.InvalidPolicy)
        val audience = payload.strictString("audience")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        val environment = payload.strictString("environment")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        val issuedAtMillis = payload.strictLong("issued_at_millis")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)
        val expiresAtMillis = payload.strictLong("expires_at_millis")
            ?: return ParsedPayload.Rejected(GuardedMainnetConfigRejection.MalformedPayload)

        // schemaVersion is stored from the constant, which has already been shown equal to the
        // parsed value.
        return ParsedPayload.Accepted(
            GuardedMainnetConfigPayload(
                schemaVersion = payloadSchemaVersion,
                revision = revision,
                audience = audience,
                environment = environment,
                issuedAtMillis = issuedAtMillis,
                expiresAtMillis = expiresAtMillis,
                targets = targets,
                policy = GuardedMainnetRemotePolicy(newFundingEnabled)
            )
        )
    }

    /**
     * Any defect in any target returns null, which verify reports as InvalidTargets without saying
     * which entry failed.
     */
    private fun parseTargets(rawTargets: JSONArray?): List<GuardedMainnetConfigTarget>? {
        if (rawTargets == null) {
            return null
        }
        // The list must hold 2 to 12 entries inclusive. An empty list, one entry or 13 entries are
        // all rejected.
        if (rawTargets.length() !in minimumTargets..maximumTargets) {
            return null
        }
        // Each (platform, channel) pair may occur once. A second ("android", "play") entry is
        // rejected even if its build range differs.
        val tuples = LinkedHashSet<Pair<String, String>>()
        val targets = buildList {
            for (index in 0 until rawTargets.length()) {
                // Inside the inline buildList, return null exits parseTargets itself, not only the
                // builder.
                val target = rawTargets.optJSONObject(index) ?: return null
                if (!target.hasExactly(targetFields)) {
                    return null
                }
                val platform = target.strictString("platform") ?: return null
                val channel = target.strictString("channel") ?: return null
                val minimumBuild = target.strictLong("min_build") ?: return null
                if (minimumBuild < 1L) {
                    return null
                }
                val maximumBuild = target.strictLong("max_build") ?: return null
                // A target whose min_build equals its max_build is accepted and covers exactly one
                // build.
                if (maximumBuild < minimumBuild) {
                    return null
                }
                // The channel must belong to its own platform. For example, "play" with "ios"
                // fails, as does any platform other than ios or android.
                if (!validChannel(channel = channel, platform = platform)) {
                    return null
                }
                if (!tuples.add(platform to channel)) {
                    return null
                }
                add(
                    GuardedMainnetConfigTarget(
                        platform = platform,
                        channel = channel,
                        minBuild = minimumBuild,
                        maxBuild = maximumBuild
                    )
                )
            }
        }
        // Every allowed platform must appear. Two Android targets, "play" and "debug", pass every
        // per-entry check but fail here because ios is missing.
        if (targets.map { it.platform }.toSet() != allowedPlatforms) {
            return null
        }
        return targets
    }

    /**
     * The message is the UTF-8 signatureDomain, one zero byte, and then the payload. A signature
     * made over the payload alone therefore verifies against different bytes.
     */
    private fun signatureMessage(payloadBytes: ByteArray): ByteArray {
        return signatureDomain.toByteArray(StandardCharsets.UTF_8) +
            byteArrayOf(0) +
            payloadBytes
    }

    private fun rejected(reason: GuardedMainnetConfigRejection): GuardedMainnetConfigVerificationResult.Rejected {
        return GuardedMainnetConfigVerificationResult.Rejected(reason)
    }

    /**
     * Carries either the parsed payload or its rejection reason back to verify.
     */
    private sealed interface ParsedPayload {
        data class Accepted(val payload: GuardedMainnetConfigPayload) : ParsedPayload

        data class Rejected(val reason: GuardedMainnetConfigRejection) : ParsedPayload
    }

    companion object {
        private val allowedPlatforms = setOf("ios", "android")

        /**
         * Android and iOS have separate channel lists, and any other platform is invalid.
         */
        internal fun validChannel(channel: String, platform: String): Boolean = when (platform) {
            "ios" -> channel in setOf("development", "testflight", "app-store")
            "android" -> channel in setOf("debug", "device-lab", "play")
            else -> false
        }

        const val algorithm = "ed25519"
        const val configDomain = "alnemex-wallet-v2-guarded-mainnet-config-v1"
        const val signatureDomain = "alnemex-wallet-v2-guarded-mainnet-config-signature-v1"
        const val envelopeSchemaVersion = 1
        const val payloadSchemaVersion = 1
        const val maximumEnvelopeBytes = 65536
        const val maximumPayloadBytes = 32768
        const val maximumJsonNestingDepth = 32
        /**
         * 300000 ms is five minutes, and 86400000 ms is twenty-four hours.
         */
        const val maximumFutureSkewMillis = 300000L
        const val maximumLifetimeMillis = 86400000L
        private const val ed25519SignatureBytes = 64
        private const val minimumTargets = 2
        private const val maximumTargets = 12
        private const val maximumKeyIdBytes = 96
        private val keyIdPattern = Regex("^[a-z0-9][a-z0-9._-]*$")
        /**
         * These sets are matched exactly by hasExactly, so adding a field to the format requires
         * updating the matching set.
         */
        private val envelopeFields = setOf(
            "schema_version",
            "domain",
            "algorithm",
            "key_id",
            "payload_base64url",
            "signature_base64url"
        )
        private val payloadFields = setOf(
            "schema_version",
            "domain",
            "revision",
            "audience",
            "environment",
            "issued_at_millis",
            "expires_at_millis",
            "targets",
            "policy"
        )
        private val targetFields = setOf("platform", "channel", "min_build", "max_build")
        private val policyFields = setOf("new_funding_enabled")
    }
}
