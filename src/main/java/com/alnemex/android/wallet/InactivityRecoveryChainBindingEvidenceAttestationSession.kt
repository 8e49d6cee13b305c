/*
 * Issues single-use challenges that tie a chain-binding request and its evidence candidate to a
 * pinned attestor, and then authenticates an envelope against that challenge. issueChallenge
 * checks the inputs against the trust pin, draws a nonce, records wall-clock and monotonic times,
 * builds canonical context bytes and stores the challenge as the only outstanding one.
 * authenticate consumes that challenge under the lock, bounds its age with the monotonic clock and
 * hands the envelope and context bytes to the native authenticator. decodeResult then matches
 * every field of the returned JSON against the challenge and pin, requires a byte-exact canonical
 * form and decodes the embedded evidence. Each new issueChallenge call replaces the previous
 * challenge, so only the latest one can authenticate.
 */
package com.alnemex.android.wallet

import android.os.SystemClock
import com.alnemex.android.core.NativeAlneMexCore
import java.security.SecureRandom
import org.json.JSONException
import org.json.JSONObject

class InactivityRecoveryChainBindingEvidenceAttestationSession(
    private val trustPin: InactivityRecoveryChainBindingEvidenceTrustPinV1,
    private val nativeAuthenticator: (
        envelopeBytes: ByteArray, contextBytes: ByteArray, nowMillis: Long
    ) -> String = NativeAlneMexCore::authenticateInactivityRecoveryChainBindingEvidenceEnvelopeV1,
    private val nonceGenerator: () -> ByteArray = { ByteArray(16).also(SecureRandom()::nextBytes) },
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val monotonicClock: () -> Long = SystemClock::elapsedRealtime
) {
    // Guards outstandingChallenge, which holds at most one challenge; authenticate compares it by
    // reference, so an equal copy of a challenge is not accepted.
    private val lock = Any()
    private var outstandingChallenge: InactivityRecoveryChainBindingEvidenceChallengeV1? = null

    // Fails with IllegalStateException when the feature flags are off or the pin is not valid now,
    // and with IllegalArgumentException on any network, hash or flag mismatch. The evidence
    // candidate must still have all three readiness flags false.
    fun issueChallenge(
        request: InactivityRecoveryChainBindingRequestV1,
        evidence: InactivityRecoveryChainBindingEvidenceCandidateV1,
        configuration: WalletV2FeatureConfiguration
    ): InactivityRecoveryChainBindingEvidenceChallengeV1 {
        requireEnabled(configuration)
        require(request.network == trustPin.network)
        require(evidence.network == trustPin.network)
        require(evidence.networkId == trustPin.networkId)
        require(evidence.chainBindingRequestSha256 == request.chainBindingRequestSha256)
        require(!evidence.chainBindingVerified && !evidence.submissionReady && !evidence.mainnetAllowed)
        val issued = wallClock()
        check(trustPin.isValidAt(issued))
        val nonce = nonceGenerator(); val observed = monotonicClock()
        require(nonce.size == 16 && issued > 0L && observed >= 0L)
        // The 0xff mask keeps negative bytes from sign-extending, so byte -128 becomes "80" and
        // not "ffffff80"; 16 bytes always give 32 lowercase hex chars.
        val nonceHex = nonce.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Pin-derived fields come from trustPin while the nonce, time and hashes come from this
        // call, so the context bytes match the fields stored on the challenge.
        val context = canonicalContext(nonceHex, issued, request.chainBindingRequestSha256,
            evidence.chainBindingEvidenceSha256, evidence.revisionSha256)
        // The issued wall time goes into the signed context, and the monotonic time is kept only
        // locally for the age checks in authenticate.
        return InactivityRecoveryChainBindingEvidenceChallengeV1(1, CONTEXT_TYPE,
            trustPin.watchtowerId, trustPin.attestorPublicKeyHex, trustPin.audience, nonceHex,
            issued, request.chainBindingRequestSha256, evidence.chainBindingEvidenceSha256,
            trustPin.networkId, evidence.revisionSha256, context.toByteArray(Charsets.UTF_8),
            observed).also { synchronized(lock) { outstandingChallenge = it } }
    }

    // Clock values are sampled before the challenge is consumed. Once consumed, a later failure
    // still leaves no challenge outstanding, so the caller must issue a new one before retrying.
    fun authenticate(
        envelopeBytes: ByteArray,
        challenge: InactivityRecoveryChainBindingEvidenceChallengeV1,
        request: InactivityRecoveryChainBindingRequestV1,
        configuration: WalletV2FeatureConfiguration
    ): AuthenticatedInactivityRecoveryChainBindingEvidenceV1 {
        requireEnabled(configuration)
        val authenticationTime = wallClock(); val authenticationMonotonic = monotonicClock()
        check(trustPin.isValidAt(authenticationTime))
        // A challenge is single-use: it is consumed only if it is the one currently outstanding.
        val consumed = synchronized(lock) { (outstandingChallenge === challenge).also {
            if (it) outstandingChallenge = null } }
        require(consumed)
        // A challenge with issuedAtMonotonicMillis 10_000 passes at 70_000 (age 60_000) and fails
        // at 70_001.
        require(authenticationMonotonic >= challenge.issuedAtMonotonicMillis)
        require(authenticationMonotonic - challenge.issuedAtMonotonicMillis <= MAX_CHALLENGE_AGE_MILLIS)
        require(authenticationTime > 0L)
        val authenticated = decodeResult(nativeAuthenticator(envelopeBytes,
            challenge.contextBytes, authenticationTime), challenge, request, configuration)
        // The clocks are read again after the native call, because the pin window, the result's
        // expiry and the 60 s age limit must all still hold once the native work has finished.
        val afterTime = wallClock(); val afterMonotonic = monotonicClock()
        require(trustPin.isValidAt(afterTime) && afterTime <= authenticated.expiresAtMillis)
        require(afterMonotonic >= challenge.issuedAtMonotonicMillis)
        require(afterMonotonic - challenge.issuedAtMonotonicMillis <= MAX_CHALLENGE_AGE_MILLIS)
        return authenticated
    }

    // Any mismatch throws IllegalArgumentException; nothing partial is returned.
    private fun decodeResult(
        json: String,
        challenge: InactivityRecoveryChainBindingEvidenceChallengeV1,
        request: InactivityRecoveryChainBindingRequestV1,
        configuration: WalletV2FeatureConfiguration
    ): AuthenticatedInactivityRecoveryChainBindingEvidenceV1 {
        // The result must be between 1 and 4096 UTF-8 bytes, so an empty string or an oversized
        // one is rejected before parsing.
        val bytes = json.toByteArray(Charsets.UTF_8); require(bytes.size in 1..MAX_RESULT_BYTES)
        val root = try { JSONObject(json) } catch (e: JSONException) { throw IllegalArgumentException("Invalid authenticated evidence result") }
        // Exactly the 19 keys in RESULT_KEYS must be present, with none missing and none extra.
        require(root.keys().asSequence().toSet() == RESULT_KEYS)
        require(root.requireInteger("schemaVersion") == 1L && root.requireString("type") == RESULT_TYPE)
        require(root.requireString("watchtowerId") == challenge.watchtowerId)
        require(root.requireString("attestorPublicKeyHex") == challenge.attestorPublicKeyHex)
        // The key id is read through requireLowerHex with length 32 and must equal the pinned
        // attestorKeyId.
        val keyId = root.requireLowerHex("attestorKeyId", 32)
        require(keyId == trustPin.attestorKeyId)
        require(root.requireString("audience") == challenge.audience)
        require(root.requireString("challengeNonce") == challenge.challengeNonce)
        require(root.requireInteger("challengeIssuedAtMillis") == challenge.challengeIssuedAtMillis)
        require(root.requireString("chainBindingRequestSha256") == challenge.chainBindingRequestSha256)
        require(root.requireString("chainBindingEvidenceSha256") == challenge.chainBindingEvidenceSha256)
        require(root.requireString("networkId") == challenge.networkId)
        require(root.requireString("revisionSha256") == challenge.revisionSha256)
        val observed = root.requireInteger("observedAtMillis")
        val issued = root.requireInteger("issuedAtMillis")
        val expires = root.requireInteger("expiresAtMillis")
        // expiresAtMillis may equal issuedAtMillis, which gives a zero-length validity window.
        require(observed > 0L && issued > 0L && expires >= issued)
        require(!root.requireBoolean("chainBindingVerified"))
        require(!root.requireBoolean("submissionReady"))
        require(!root.requireBoolean("mainnetAllowed"))
        val canonicalEvidence = root.requireString("canonicalEvidenceJson")
        // Rebuilding the canonical string and comparing it to the raw input rejects any
        // reordering, whitespace or alternative escaping, even when the parsed values match.
        require(json == canonicalResult(root, canonicalEvidence, keyId, observed, issued, expires))
        // The embedded evidence is decoded against the caller's request and configuration, then
        // its hashes and observation time are cross-checked with the signed outer fields.
        val evidence = InactivityRecoveryChainBindingEvidenceAdapter
            .decodeV1(canonicalEvidence, request, configuration)
        require(evidence.chainBindingEvidenceSha256 == challenge.chainBindingEvidenceSha256)
        require(evidence.revisionSha256 == challenge.revisionSha256)
        require(evidence.observedAtMillis == observed)
        return AuthenticatedInactivityRecoveryChainBindingEvidenceV1(evidence, challenge.watchtowerId,
            challenge.attestorPublicKeyHex, keyId, challenge.audience, challenge.challengeNonce,
            challenge.challengeIssuedAtMillis, issued, expires)
    }

    // Keys are in alphabetical order with no whitespace, which forms the byte sequence passed to
    // the native authenticator as the context.
    private fun canonicalContext(
        nonce: String, issued: Long, request: String, evidence: String, revision: String
    ): String = "{\"attestorPublicKeyHex\":\"${trustPin.attestorPublicKeyHex}\",\"audience\":\"${trustPin.audience}\",\"chainBindingEvidenceSha256\":\"$evidence\",\"chainBindingRequestSha256\":\"$request\",\"challengeIssuedAtMillis\":$issued,\"challengeNonce\":\"$nonce\",\"networkId\":\"${trustPin.networkId}\",\"revisionSha256\":\"$revision\",\"schemaVersion\":1,\"type\":\"$CONTEXT_TYPE\",\"watchtowerId\":\"${trustPin.watchtowerId}\"}"

    // The flags are written as literal false and schemaVersion as 1, and the embedded evidence is
    // re-escaped with JSONObject.quote, so only one spelling of the result can match.
    private fun canonicalResult(
        root: JSONObject, evidence: String, keyId: String, observed: Long, issued: Long, expires: Long
    ): String = "{\"attestorKeyId\":\"$keyId\",\"attestorPublicKeyHex\":\"${root.requireString("attestorPublicKeyHex")}\",\"audience\":\"${root.requireString("audience")}\",\"canonicalEvidenceJson\":${JSONObject.quote(evidence)},\"chainBindingEvidenceSha256\":\"${root.requireString("chainBindingEvidenceSha256")}\",\"chainBindingRequestSha256\":\"${root.requireString("chainBindingRequestSha256")}\",\"chainBindingVerified\":false,\"challengeIssuedAtMillis\":${root.requireInteger("challengeIssuedAtMillis")},\"challengeNonce\":\"${root.requireString("challengeNonce")}\",\"expiresAtMillis\":$expires,\"issuedAtMillis\":$issued,\"mainnetAllowed\":false,\"networkId\":\"${root.requireString("networkId")}\",\"observedAtMillis\":$observed,\"revisionSha256\":\"${root.requireString("revisionSha256")}\",\"schemaVersion\":1,\"submissionReady\":false,\"type\":\"$RESULT_TYPE\",\"watchtowerId\":\"${root.requireString("watchtowerId")}\"}"

    // All three features must be on and mainnet transactions off; otherwise check throws
    // IllegalStateException.
    private fun requireEnabled(configuration: WalletV2FeatureConfiguration) {
        check(configuration.foundationEnabled && configuration.toccataContractExecutionEnabled &&
            configuration.inactivityVaultEnabled && !configuration.mainnetTransactionsEnabled)
    }

    private companion object {
        const val MAX_RESULT_BYTES = 4096
        /**
         * Bounds the monotonic time from issueChallenge to both the start and the end of
         * authenticate.
         */
        const val MAX_CHALLENGE_AGE_MILLIS = 60_000L
        const val CONTEXT_TYPE = "alnemex_inactivity_recovery_chain_binding_verifier_context_v1"
        const val RESULT_TYPE = "alnemex_inactivity_recovery_chain_binding_authenticated_result_v1"
        val RESULT_KEYS = setOf("attestorKeyId", "attestorPublicKeyHex", "audience", "canonicalEvidenceJson",
            "chainBindingEvidenceSha256", "chainBindingRequestSha256", "chainBindingVerified",
            "challengeIssuedAtMillis", "challengeNonce", "expiresAtMillis", "issuedAtMillis",
            "mainnetAllowed", "networkId", "observedAtMillis", "revisionSha256", "schemaVersion",
            "submissionReady", "type", "watchtowerId")
    }
}
