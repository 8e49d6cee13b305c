/*
 * Sends direct-invite inspect, create, create replay, revoke, claim and receipt-verify calls to
 * one origin and turns each response into a DirectInviteClientResult. Most calls first re-parse
 * and verify their exact body, then check the authorization snapshot at the current clock time.
 * Next, execute applies the request policy and strict response checks, and decodeSuccess runs a
 * call-specific parser that requires the response to echo what was sent. The gate is read again
 * after the network call. For reads a closed gate becomes GateOff, and for mutations it only
 * changes the success disposition. The exact variants keep the raw response bytes and a provenance
 * marker, and the public variants unwrap them.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteVerifiedPolicySeam
import com.alnemex.android.protocol.PreparedDirectInviteCreateRequest
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.text.Regex
import kotlin.text.RegexOption
import com.alnemex.android.protocol.DirectInviteCapabilityV1
import com.alnemex.android.protocol.DirectInviteClaimResponseV1
import com.alnemex.android.protocol.DirectInviteCreateResponseV1
import com.alnemex.android.protocol.DirectInviteInspectResponseV1
import com.alnemex.android.protocol.DirectInviteRawUtf8Signer
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier
import com.alnemex.android.protocol.DirectInviteReceiptVerifyResponseV1
import com.alnemex.android.protocol.DirectInviteRevokeResponseV1
import com.alnemex.android.protocol.NativeDirectInviteRawUtf8Verifier
import com.alnemex.android.protocol.PreparedDirectInviteClaimRequest
import com.alnemex.android.protocol.PreparedDirectInviteReceiptVerifyRequest
import com.alnemex.android.protocol.PreparedDirectInviteRevokeRequest
import java.nio.charset.StandardCharsets

/**
 * Stored as the provenance of every DirectInviteExactReceiptVerification this client builds.
 */
internal val DIRECT_INVITE_EXACT_RECEIPT_CLIENT_PROVENANCE: Any = DirectInviteExactReceiptClientProvenance
/**
 * Stored as the provenance of every DirectInviteExactAuthenticatedResponse built by
 * exactAuthenticatedResponse.
 */
internal val DIRECT_INVITE_EXACT_AUTHENTICATED_RESPONSE_PROVENANCE: Any = DirectInviteExactAuthenticatedResponseProvenance

/**
 * Builds the seam that prepareCreate stamps on requests and that allows later compares by
 * equality. It returns null if the TTL overflows in milliseconds, if the create gate is off at
 * nowMillis, or if hashing or construction throws. The digest covers the exact payload bytes, so
 * any byte change in the config yields a different seam.
 */
internal fun verifiedPolicySeamFromConfig(
    config: VerifiedGrowthRuntimeConfig,
    context: GrowthRuntimeEvaluationContext,
    nowMillis: Long
): DirectInviteVerifiedPolicySeam? {
    // Seconds to milliseconds with overflow detection, e.g. 86400 s becomes 86,400,000 ms; an
    // overflow throws and becomes null.
    val ttl = runCatching {
        Math.multiplyExact(config.payload.policy.directInviteTtlSeconds, 1000L)
    }.getOrNull() ?: return null
    if (!config.effectiveSnapshot(context, nowMillis).isEnabled(ContactGrowthGate.GrowthDirectInviteCreate)) {
        return null
    }
    return runCatching {
        DirectInviteVerifiedPolicySeam(
            revision = config.payload.revision,
            configDigestSha256 = DirectInviteCodec.sha256Hex(config.payloadBytes),
            configExpiresAtMillis = config.payload.expiresAtMillis,
            directInviteTtlMillis = ttl
        )
    }.getOrNull()
}

/**
 * The request must carry exactly this seam, the config must not have expired, and the request's
 * lifetime must equal the TTL. For example, with a TTL of 60,000 ms, createdAt 1,000 requires
 * expiresAt 61,000. If the subtraction overflows, the request is refused.
 */
internal fun DirectInviteVerifiedPolicySeam.allows(
    request: PreparedDirectInviteCreateRequest,
    nowMillis: Long
): Boolean {
    val requiredTtl = runCatching {
        Math.subtractExact(request.request.expiresAtMillis, request.request.createdAtMillis)
    }.getOrNull() ?: return false
    return this == request.policySeam &&
        nowMillis < configExpiresAtMillis &&
        requiredTtl == directInviteTtlMillis
}

/**
 * A parser that throws or returns null gives a ClientFailure. Mutations report
 * MutationTransportAmbiguous and reads report ProtocolViolation. Service and client failures from
 * execute pass through unchanged.
 */
internal fun <T> HttpOutcome.decodeSuccess(
    mutation: Boolean = false,
    parser: (ByteArray) -> T?
): DecodedHttpOutcome<T> = when (this) {
    is HttpOutcome.Success -> runCatching { parser(body) }.getOrNull()
        ?.let { DecodedHttpOutcome.Success(it) }
        ?: DecodedHttpOutcome.ClientFailure(
            if (mutation) {
                DirectInviteClientResult.Reason.MutationTransportAmbiguous
            } else {
                DirectInviteClientResult.Reason.ProtocolViolation
            }
        )
    is HttpOutcome.ServiceFailure -> DecodedHttpOutcome.ServiceFailure(error)
    is HttpOutcome.ClientFailure -> DecodedHttpOutcome.ClientFailure(reason)
}

/**
 * Does no gate check of its own; callers re-check the gate before or around this call.
 */
internal fun <T> DecodedHttpOutcome<out T>.asReadResult(): DirectInviteClientResult<T> = when (this) {
    is DecodedHttpOutcome.Success ->
        DirectInviteClientResult.ReadSuccess(value)
    is DecodedHttpOutcome.ServiceFailure -> DirectInviteClientResult.ServiceFailure(error)
    is DecodedHttpOutcome.ClientFailure -> DirectInviteClientResult.ClientFailure(reason)
}

/**
 * stillEnabled affects only the success disposition: a success seen after the gate closed becomes
 * RecoveryRequired, and failures pass through unchanged.
 */
internal fun <T> DecodedHttpOutcome<out T>.asMutationResult(
    stillEnabled: Boolean
): DirectInviteClientResult<T> = when (this) {
    is DecodedHttpOutcome.Success -> DirectInviteClientResult.MutationSuccess(
        value,
        if (stillEnabled) {
            DirectInviteClientResult.MutationSuccess.Disposition.Continue
        } else {
            DirectInviteClientResult.MutationSuccess.Disposition.RecoveryRequired
        }
    )
    is DecodedHttpOutcome.ServiceFailure -> DirectInviteClientResult.ServiceFailure(error)
    is DecodedHttpOutcome.ClientFailure -> DirectInviteClientResult.ClientFailure(reason)
}

/**
 * Transforms only success values and keeps the mutation disposition; failures and GateOff are
 * returned as they are.
 */
private fun <T, R> DirectInviteClientResult<out T>.mapValue(
    transform: (T) -> R
): DirectInviteClientResult<R> = when (this) {
    is DirectInviteClientResult.ReadSuccess ->
        DirectInviteClientResult.ReadSuccess(transform(value))
    is DirectInviteClientResult.MutationSuccess ->
        DirectInviteClientResult.MutationSuccess(transform(value), disposition)
    is DirectInviteClientResult.ServiceFailure -> this
    is DirectInviteClientResult.ClientFailure -> this
    DirectInviteClientResult.GateOff -> DirectInviteClientResult.GateOff
}

/**
 * The built-in default origin is returned only if DirectInviteHttpPolicy.validOrigin also accepts
 * it. Any other candidate is decided by GrowthAndroidDeviceLabRuntime, and a null result means no
 * authorized origin.
 */
internal fun authorizedDirectInviteOrigin(candidate: String): String? {
    if (candidate == "https://invites.example" &&
        DirectInviteHttpPolicy.validOrigin(candidate)
    ) return "https://invites.example"
    return GrowthAndroidDeviceLabRuntime.validatedDirectInviteOrigin(candidate)
}

/**
 * Matches the header name ignoring case and joins the values of all matching keys with commas. The
 * ifEmpty block returns null from header itself when no key matches.
 */
private fun DirectInviteHttpResponse.header(name: String): String? =
    headers.entries
        .filter { (key, _) -> key.equals(name, ignoreCase = true) }
        .map { (_, values) -> values }
        .ifEmpty { return null }
        .joinToString(",")

/**
 * After trimming, accepts only application/json, optionally with a utf-8 charset (quoted or not),
 * ignoring case. For example "Application/JSON; charset=UTF-8" passes, while "text/json" or a
 * latin1 charset fails, and a missing header gives false.
 */
internal fun DirectInviteHttpResponse.isJson(): Boolean =
    header("Content-Type")?.trim()?.matches(
        Regex(
            """^application/json(?:\s*;\s*charset\s*=\s*(?:utf-8|\"utf-8\"))?$""",
            RegexOption.IGNORE_CASE
        )
    ) == true

/**
 * Requires the whole value to be no-store, so "no-store, private" or a repeated header joined with
 * a comma fails.
 */
internal fun DirectInviteHttpResponse.isNoStore(): Boolean =
    header("Cache-Control")?.trim()?.equals("no-store", ignoreCase = true) == true

internal fun DirectInviteHttpResponse.isNoSniff(): Boolean =
    header("X-Content-Type-Options")?.trim()?.equals("nosniff", ignoreCase = true) == true

/**
 * Presence alone counts, even with an empty value.
 */
internal fun DirectInviteHttpResponse.hasForbiddenSecurityHeaders(): Boolean =
    header("Set-Cookie") != null ||
        header("WWW-Authenticate") != null ||
        header("Proxy-Authenticate") != null

internal class DirectInviteClient(
    private val authorizationProvider: DirectInviteAuthorizationProvider,
    private val clock: GrowthRuntimeClock,
    private val verifier: DirectInviteRawUtf8Verifier,
    private val transport: DirectInviteHttpTransport,
    endpointOrigin: String,
) {
    /**
     * A rejected origin is kept as an empty string, which getRequest and postRequest prefix to
     * every path and which execute passes to DirectInviteHttpPolicy.validRequest.
     */
    private val endpointOrigin = authorizedDirectInviteOrigin(endpointOrigin).orEmpty()

    /**
     * Targets the built-in default origin, with the native verifier and OkHttp transport unless
     * others are given.
     */
    constructor(
        authorizationProvider: DirectInviteAuthorizationProvider,
        clock: GrowthRuntimeClock,
        verifier: DirectInviteRawUtf8Verifier = NativeDirectInviteRawUtf8Verifier,
        transport: DirectInviteHttpTransport = OkHttpDirectInviteHttpTransport(),
    ) : this(authorizationProvider, clock, verifier, transport, "https://invites.example")

    /**
     * The seam comes from the snapshot at the current clock, so this returns null once the create
     * gate is off, the snapshot has expired or the config has expired. The expiry is
     * createdAtMillis plus the seam TTL, e.g. 1,000,000 + 86,400,000 = 87,400,000. This is exactly
     * the lifetime that allows later demands, and an overflow returns null.
     */
    fun prepareCreate(
        ownerAddress: String,
        ownerDisplayName: String,
        ownerPublicKey: String,
        inviteId: String,
        createRequestId: String,
        createdAtMillis: Long,
        signer: DirectInviteRawUtf8Signer,
    ): PreparedDirectInviteCreateRequest? {
        val now = clock.nowMillis()
        val seam =
            authorizationProvider.current(now).createPolicyAt(now) ?: return null
        val expiresAtMillis = runCatching {
            Math.addExact(createdAtMillis, seam.directInviteTtlMillis)
        }.getOrNull() ?: return null
        val capability =
            DirectInviteCapabilityV1(
                createdAtMillis = createdAtMillis,
                expiresAtMillis = expiresAtMillis,
                inviteId = inviteId,
                ownerAddress = ownerAddress,
                ownerDisplayName = ownerDisplayName,
                ownerPublicKey = ownerPublicKey,
            )
        return DirectInviteCodec.prepareCreate(
            capability = capability,
            createRequestId = createRequestId,
            policySeam = seam,
            signer = signer,
        )
    }

    /**
     * Drops the exact wrapper but keeps the result kind and disposition.
     */
    fun inspect(slug: String): DirectInviteClientResult<DirectInviteInspectResponseV1> =
        when (val result = inspectExact(slug)) {
            is DirectInviteClientResult.ReadSuccess ->
                DirectInviteClientResult.ReadSuccess(result.value.value)
            is DirectInviteClientResult.MutationSuccess ->
                DirectInviteClientResult.MutationSuccess(
                    result.value.value,
                    result.disposition,
                )
            is DirectInviteClientResult.ServiceFailure -> result
            is DirectInviteClientResult.ClientFailure -> result
            DirectInviteClientResult.GateOff -> DirectInviteClientResult.GateOff
        }

    /**
     * The gate is checked before the GET and again after it, at checkedAt. A response counts only
     * if it names the same slug and its verified signed create yields a capability that the
     * inspect time policy accepts at checkedAt. Otherwise it becomes ProtocolViolation.
     */
    internal fun inspectExact(slug: String):
        DirectInviteClientResult<DirectInviteExactAuthenticatedResponse<DirectInviteInspectResponseV1>> {
        if (!DirectInviteCodec.isCanonicalSlug(slug)) return invalidInput()
        val now = clock.nowMillis()
        if (!authorizationProvider.current(now).claimEnabled(now)) {
            return DirectInviteClientResult.GateOff
        }

        val outcome = execute(getRequest("/v1/invite-links/$slug"), mutation = false)
        // The gate may have closed while the request was in flight.
        val checkedAt = clock.nowMillis()
        if (!authorizationProvider.current(checkedAt).claimEnabled(checkedAt)) {
            return DirectInviteClientResult.GateOff
        }
        return outcome
            .decodeSuccess { body ->
                val response = DirectInviteCodec.decodeInspectResponse(body, verifier)
                response
                    ?.takeIf { it.slug == slug }
                    ?.takeIf {
                        val capability =
                            DirectInviteCodec.capabilityFromVerifiedCreate(it.signedCreate)
                        capability != null &&
                            DirectInviteInspectTimePolicy.isAcceptable(capability, checkedAt)
                    }
                    ?.let { exactAuthenticatedResponse(body, it) }
            }
            .asReadResult()
    }

    /**
     * Drops the exact wrapper but keeps the result kind and disposition.
     */
    fun create(prepared: PreparedDirectInviteCreateRequest):
        DirectInviteClientResult<DirectInviteCreateResponseV1> =
        when (val result = createExact(prepared)) {
            is DirectInviteClientResult.ReadSuccess ->
                DirectInviteClientResult.ReadSuccess(result.value.value)
            is DirectInviteClientResult.MutationSuccess ->
                DirectInviteClientResult.MutationSuccess(
                    result.value.value,
                    result.disposition,
                )
            is DirectInviteClientResult.ServiceFailure -> result
            is DirectInviteClientResult.ClientFailure -> result
            DirectInviteClientResult.GateOff -> DirectInviteClientResult.GateOff
        }

    /**
     * The exact bytes are re-parsed and verified, and they must equal prepared.request, so the
     * body sent cannot differ from the object that was checked. The gate check uses
     * createEnabledFor, which also checks seam equality, TTL and config expiry.
     */
    internal fun createExact(prepared: PreparedDirectInviteCreateRequest):
        DirectInviteClientResult<DirectInviteExactAuthenticatedResponse<DirectInviteCreateResponseV1>> {
        val body = prepared.exactBodyBytes()
        if (DirectInviteCodec.parseAndVerifyCreateRequest(body, verifier) != prepared.request) {
            return invalidInput()
        }
        var now = clock.nowMillis()
        if (!authorizationProvider.current(now).createEnabledFor(prepared, now)) {
            return DirectInviteClientResult.GateOff
        }
        val success =
            execute(postRequest("/v1/invite-links/direct", body), mutation = true)
                .decodeSuccess(true) { responseBody ->
                DirectInviteCodec.decodeCreateResponse(responseBody, verifier)
                    ?.takeIf { it.signedCreate.canonicalJson() == prepared.request.canonicalJson() }
                    ?.let { exactAuthenticatedResponse(responseBody, it) }
            }
        // Checked after the POST has been sent, so a closed gate here turns success into
        // RecoveryRequired instead of discarding it.
        now = clock.nowMillis()
        return success.asMutationResult(authorizationProvider.current(now).createEnabledFor(prepared, now))
    }

    /**
     * Resends a stored create body. It is gated by createRecoveryEnabled, which does not need the
     * policy seam, and the source must be a coherent sender create-query recovery. The gate is
     * read three times: before checking the source, after parsing and just before sending, and
     * after the response. The verified response is returned without an exact wrapper.
     */
    internal fun replayDurableCreateExact(
        source: DirectInviteRecoveryV3EffectSource,
    ): DirectInviteClientResult<DirectInviteCreateResponseV1> {
        var now = clock.nowMillis()
        if (!authorizationProvider.current(now).createRecoveryEnabled(now)) {
            return DirectInviteClientResult.GateOff
        }
        val exactAuthority =
            source.isCoherentDurableCreateRecoverySource &&
                source.action == DirectInviteRecoveryV3PlanAction.CreateQueryByRequestID &&
                source.requiredGate == DirectInviteRecoveryV3EffectGate.Create &&
                source.role == DirectInviteRecoveryV3Role.Sender
        if (!exactAuthority) return invalidInput()
        val body = source.exactWire().exactBytes()
        // Bodies over 16384 bytes are refused before parsing.
        if (body.size > 16384) return invalidInput()
        val request =
            DirectInviteCodec.parseAndVerifyCreateRequest(body, verifier)
                ?: return invalidInput()
        // Re-read after parsing so the decision to send rests on a fresh check.
        now = clock.nowMillis()
        if (!authorizationProvider.current(now).createRecoveryEnabled(now)) {
            return DirectInviteClientResult.GateOff
        }
        val success =
            execute(postRequest("/v1/invite-links/direct", body), mutation = true)
                .decodeSuccess(true) { responseBody ->
                val response = DirectInviteCodec.decodeCreateResponse(responseBody, verifier)
                response?.takeIf { it.signedCreate.canonicalJson() == request.canonicalJson() }
            }
        now = clock.nowMillis()
        return success.asMutationResult(authorizationProvider.current(now).createRecoveryEnabled(now))
    }

    /**
     * Unlike the other calls, revoke reads no authorization snapshot, and a success always gets
     * the Continue disposition. The response is decoded without the verifier and only needs to
     * name the same slug.
     */
    fun revoke(prepared: PreparedDirectInviteRevokeRequest):
        DirectInviteClientResult<DirectInviteRevokeResponseV1> {
        val slug = prepared.request.slug
        val body = prepared.exactBodyBytes()
        if (
            !DirectInviteCodec.isCanonicalSlug(slug) ||
            DirectInviteCodec.parseAndVerifyRevokeRequest(body, verifier) != prepared.request
        ) {
            return invalidInput()
        }
        val success =
            execute(postRequest("/v1/invite-links/$slug/revoke", body), mutation = true)
                .decodeSuccess(true) { responseBody ->
                DirectInviteCodec.decodeRevokeResponse(responseBody)
                    ?.takeIf { it.slug == slug }
            }
        return success.asMutationResult(true)
    }

    /**
     * Drops the exact wrapper but keeps the result kind and disposition.
     */
    fun claim(prepared: PreparedDirectInviteClaimRequest):
        DirectInviteClientResult<DirectInviteClaimResponseV1> =
        when (val result = claimExact(prepared)) {
            is DirectInviteClientResult.ReadSuccess ->
                DirectInviteClientResult.ReadSuccess(result.value.value)
            is DirectInviteClientResult.MutationSuccess ->
                DirectInviteClientResult.MutationSuccess(
                    result.value.value,
                    result.disposition,
                )
            is DirectInviteClientResult.ServiceFailure -> result
            is DirectInviteClientResult.ClientFailure -> result
            DirectInviteClientResult.GateOff -> DirectInviteClientResult.GateOff
        }

    /**
     * Uses the claim gate before sending and again after decoding. That later check decides only
     * between Continue and RecoveryRequired.
     */
    internal fun claimExact(prepared: PreparedDirectInviteClaimRequest):
        DirectInviteClientResult<DirectInviteExactAuthenticatedResponse<DirectInviteClaimResponseV1>> {
        val slug = prepared.request.slug
        val body = prepared.exactBodyBytes()
        if (
            !DirectInviteCodec.isCanonicalSlug(slug) ||
            DirectInviteCodec.parseAndVerifyClaimRequest(body, verifier) != prepared.request
        ) {
            return invalidInput()
        }
        if (!claimEnabledNow()) {
            return DirectInviteClientResult.GateOff
        }
        val outcome = execute(postRequest("/v1/invite-links/$slug/claim", body), mutation = true)
        // SHA-256 hex of the exact request bytes sent, which the returned receipt must repeat as
        // its claimHash.
        val responseHash = DirectInviteCodec.sha256Hex(body)
        return outcome
            .decodeSuccess(true) { responseBody ->
                DirectInviteCodec.decodeClaimResponse(responseBody)
                    ?.takeIf { it.receipt.claimHash == responseHash }
                    ?.let { exactAuthenticatedResponse(responseBody, it) }
            }
            .asMutationResult(claimEnabledNow())
    }

    /**
     * Returns the response object itself instead of the exact verification. A MutationSuccess
     * cannot come from verifyReceiptExactWire, which only produces read results, and is mapped to
     * ProtocolViolation.
     */
    fun verifyReceipt(prepared: PreparedDirectInviteReceiptVerifyRequest):
        DirectInviteClientResult<DirectInviteReceiptVerifyResponseV1> =
        when (val result = verifyReceiptExact(prepared)) {
            is DirectInviteClientResult.ReadSuccess ->
                DirectInviteClientResult.ReadSuccess(DirectInviteReceiptVerifyResponseV1)
            is DirectInviteClientResult.ServiceFailure -> result
            is DirectInviteClientResult.ClientFailure -> result
            DirectInviteClientResult.GateOff -> DirectInviteClientResult.GateOff
            is DirectInviteClientResult.MutationSuccess ->
                DirectInviteClientResult.ClientFailure(DirectInviteClientResult.Reason.ProtocolViolation)
        }

    /**
     * The source counts as authenticated only when the exact body is byte-for-byte the UTF-8
     * canonical JSON of the request.
     */
    internal fun verifyReceiptExact(prepared: PreparedDirectInviteReceiptVerifyRequest):
        DirectInviteClientResult<DirectInviteExactReceiptVerification> =
        verifyReceiptExactWire(
            slug = prepared.request.slug,
            exactBody = prepared.exactBodyBytes(),
            sourceAuthenticated =
                prepared.exactBodyBytes().contentEquals(
                    prepared.request.canonicalJson().toByteArray(StandardCharsets.UTF_8),
                ),
        )

    /**
     * Needs a factory-produced projection, a positive attempt revision, and a wire hash equal to
     * the stored request hash.
     */
    internal fun verifyDurableReceiptExact(
        source: DirectInviteRecoveryV3ReceiptNetworkProjection,
    ): DirectInviteClientResult<DirectInviteExactReceiptVerification> {
        if (!source.isFactoryProduced()) return invalidInput()
        return verifyReceiptExactWire(
            slug = source.inviteSlug,
            exactBody = source.exactRequest().exactBytes(),
            sourceAuthenticated =
                source.verificationAttemptRevision > 0 &&
                    source.exactRequest().wireSha256 == source.exactRequestSha256,
        )
    }

    /**
     * Rejects unauthenticated sources, non-canonical slugs, and bodies that are empty or over
     * 16384 bytes. The claim gate is checked before sending, after the response arrives and after
     * decoding, and any closed check returns GateOff and drops the result. observedOnlineAtMillis
     * is the clock time at decoding.
     */
    private fun verifyReceiptExactWire(
        slug: String,
        exactBody: ByteArray,
        sourceAuthenticated: Boolean,
    ): DirectInviteClientResult<DirectInviteExactReceiptVerification> {
        if (
            !sourceAuthenticated ||
            !DirectInviteCodec.isCanonicalSlug(slug) ||
            exactBody.isEmpty() ||
            exactBody.size > 16384
        ) {
            return invalidInput()
        }
        if (!claimEnabledNow()) {
            return DirectInviteClientResult.GateOff
        }
        // Sent as a non-mutation even though it is a POST, so transport failures read as Transport
        // and bad bodies as ProtocolViolation.
        val outcome =
            execute(
                request = postRequest("/v1/invite-links/$slug/claim-receipt/verify", exactBody),
                mutation = false,
            )
        if (!claimEnabledNow()) {
            return DirectInviteClientResult.GateOff
        }
        val success =
            outcome.decodeSuccess { responseBody ->
                DirectInviteCodec.decodeReceiptVerifyResponse(responseBody)?.let {
                    DirectInviteExactReceiptVerification(
                        exactResponseBytes = responseBody,
                        observedOnlineAtMillis = clock.nowMillis(),
                        provenance = DIRECT_INVITE_EXACT_RECEIPT_CLIENT_PROVENANCE,
                    )
                }
            }
        return if (claimEnabledNow()) success.asReadResult() else DirectInviteClientResult.GateOff
    }

    /**
     * Reads a fresh clock and snapshot on each call, so repeated calls can disagree as time
     * passes.
     */
    private fun claimEnabledNow(): Boolean {
        val now = clock.nowMillis()
        return authorizationProvider.current(now).claimEnabled(now)
    }

    private fun <T> exactAuthenticatedResponse(
        exactResponseBytes: ByteArray,
        value: T,
    ): DirectInviteExactAuthenticatedResponse<T> =
        DirectInviteExactAuthenticatedResponse(
            exactResponseBytes = exactResponseBytes,
            value = value,
            provenance = DIRECT_INVITE_EXACT_AUTHENTICATED_RESPONSE_PROVENANCE,
        )

    /**
     * First checks the request against the policy and origin. A transport exception or null
     * becomes Transport for reads or MutationTransportAmbiguous for mutations. A response that
     * passes the checks and has status 200 is a success. Any other status is decoded as an API
     * error with its status code, and anything undecodable is treated like a failed check.
     */
    private fun execute(
        request: DirectInviteHttpRequest,
        mutation: Boolean,
    ): HttpOutcome {
        if (!DirectInviteHttpPolicy.validRequest(request, endpointOrigin)) {
            return HttpOutcome.ClientFailure(DirectInviteClientResult.Reason.InvalidInput)
        }
        val response =
            runCatching { transport.execute(request) }.getOrNull()
                ?: return HttpOutcome.ClientFailure(
                    if (mutation) {
                        DirectInviteClientResult.Reason.MutationTransportAmbiguous
                    } else {
                        DirectInviteClientResult.Reason.Transport
                    },
                )
        // Only an unredirected, bounded, non-sniffable, uncached JSON response is trusted.
        if (
            response.finalUrl != request.url ||
            response.body.isEmpty() ||
            response.body.size > 32768 ||
            !response.isJson() ||
            !response.isNoStore() ||
            !response.isNoSniff() ||
            response.hasForbiddenSecurityHeaders()
        ) {
            return HttpOutcome.ClientFailure(unauthenticResponseReason(mutation))
        }
        if (response.statusCode == 200) {
            // Copies the body so the outcome does not share the transport's array.
            return HttpOutcome.Success(response.body.copyOf())
        }
        // For example, a 404 whose JSON decodes as an API error becomes a ServiceFailure, and a
        // non-JSON error body becomes a ClientFailure.
        val error =
            runCatching {
                DirectInviteCodec.decodeApiError(response.body, response.statusCode)
            }.getOrNull()
        return if (error != null) {
            HttpOutcome.ServiceFailure(error)
        } else {
            HttpOutcome.ClientFailure(unauthenticResponseReason(mutation))
        }
    }

    /**
     * Mutations report ambiguity because the request may already have reached the server; reads
     * report a protocol violation.
     */
    private fun unauthenticResponseReason(mutation: Boolean): DirectInviteClientResult.Reason =
        if (mutation) {
            DirectInviteClientResult.Reason.MutationTransportAmbiguous
        } else {
            DirectInviteClientResult.Reason.ProtocolViolation
        }

    private fun getRequest(path: String): DirectInviteHttpRequest =
        DirectInviteHttpRequest(
            url = endpointOrigin + path,
            method = "GET",
            headers = linkedMapOf(
                "Accept" to "application/json",
                "Cache-Control" to "no-store",
            ),
            body = null,
        )

    /**
     * Copies the body so later changes to the caller's array cannot alter the bytes sent.
     */
    private fun postRequest(path: String, body: ByteArray): DirectInviteHttpRequest =
        DirectInviteHttpRequest(
            url = endpointOrigin + path,
            method = "POST",
            headers = linkedMapOf(
                "Accept" to "application/json",
                "Cache-Control" to "no-store",
                "Content-Type" to "application/json",
            ),
            body = body.copyOf(),
        )

    private fun <T> invalidInput(): DirectInviteClientResult<T> =
        DirectInviteClientResult.ClientFailure(DirectInviteClientResult.Reason.InvalidInput)
}
