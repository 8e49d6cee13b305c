package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteVerifiedPolicySeam
import com.alnemex.android.protocol.PreparedDirectInviteCreateRequest
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.text.Regex
import kotlin.text.RegexOption

private val DIRECT_INVITE_EXACT_RECEIPT_CLIENT_PROVENANCE: Any = DirectInviteExactReceiptClientProvenance
private val DIRECT_INVITE_EXACT_AUTHENTICATED_RESPONSE_PROVENANCE: Any = DirectInviteExactAuthenticatedResponseProvenance

internal fun verifiedPolicySeamFromConfig(
    config: VerifiedGrowthRuntimeConfig,
    context: GrowthRuntimeEvaluationContext,
    nowMillis: Long
): DirectInviteVerifiedPolicySeam? {
    // Converts seconds to milliseconds; overflow gives no seam instead of a wrapped TTL. Example:
    // 600 s becomes 600000 ms.
    val ttl = runCatching {
        Math.multiplyExact(config.payload.policy.directInviteTtlSeconds, 1000L)
    }.getOrNull() ?: return null
    // A seam exists only while the create gate is on at nowMillis.
    if (!config.effectiveSnapshot(context, nowMillis).isEnabled(ContactGrowthGate.GrowthDirectInviteCreate)) {
        return null
    }
    // Any exception while building the seam yields null rather than propagating.
    return runCatching {
        DirectInviteVerifiedPolicySeam(
            policyRevision = config.payload.revision,
            verifiedPayloadSha256Hex = DirectInviteCodec.sha256Hex(config.payloadBytes),
            configExpiresAtMillis = config.payload.expiresAtMillis,
            directInviteTtlMillis = ttl
        )
    }.getOrNull()
}

internal fun DirectInviteVerifiedPolicySeam.allows(
    request: PreparedDirectInviteCreateRequest,
    nowMillis: Long
): Boolean {
    // The request must span exactly the policy TTL. Example: created 1000, expires 601000 gives
    // 600000, matching a 600 s policy. Overflow denies.
    val requiredTtl = runCatching {
        Math.subtractExact(request.request.expiresAtMillis, request.request.createdAtMillis)
    }.getOrNull() ?: return false
    // The request must carry a seam equal to this one.
    return this == request.policySeam &&
        nowMillis < configExpiresAtMillis &&
        requiredTtl == directInviteTtlMillis
}

/**
 * A parser exception or null result becomes a client failure. For a mutation the request was
 * already sent, so it is ambiguous rather than a protocol violation.
 */
internal fun <T> HttpOutcome.decodeSuccess(
    mutation: Boolean = false,
    parser: (ByteArray) -> T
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

internal fun <T> DecodedHttpOutcome<out T>.asReadResult(): DirectInviteClientResult<T> = when (this) {
    is DecodedHttpOutcome.Success ->
        DirectInviteClientResult.ReadSuccess(value)
    is DecodedHttpOutcome.ServiceFailure -> DirectInviteClientResult.ServiceFailure(error)
    is DecodedHttpOutcome.ClientFailure -> DirectInviteClientResult.ClientFailure(reason)
}

/**
 * A success after the gate turned off still returns the value but requires recovery.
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

internal fun authorizedDirectInviteOrigin(candidate: String): String {
    // The exact literal origin is accepted only if it also passes validOrigin. Anything else is
    // delegated.
    if (candidate == "https://invites.example" &&
        DirectInviteHttpPolicy.validOrigin(candidate)
    ) return "https://invites.example"
    return GrowthAndroidDeviceLabRuntime.validatedDirectInviteOrigin(candidate)
}

/**
 * Header names match case-insensitively. Repeated headers are joined with commas, and null means
 * absent.
 */
private fun DirectInviteHttpResponse.header(name: String): String? =
    headers.entries
        .filter { (key, _) -> key.equals(name, ignoreCase = true) }
        .map { (_, values) -> values }
        .ifEmpty { return null }
        .joinToString(",")

/**
 * Only application/json, optionally with a utf-8 charset (quoted or not). Any other parameter
 * fails.
 */
internal fun DirectInviteHttpResponse.isJson(): Boolean =
    header("Content-Type")?.trim()?.matches(
        Regex(
            """^application/json(?:\s*;\s*charset\s*=\s*(?:utf-8|\"utf-8\"))?$""",
            RegexOption.IGNORE_CASE
        )
    ) == true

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

/**
 * Returns at most maximumBytes, fewer at end of stream. Zero gives an empty array; a negative
 * value throws in the ByteArrayOutputStream constructor.
 */
internal fun InputStream.readAtMost(maximumBytes: Int): ByteArray {
    val output = ByteArrayOutputStream(minOf(maximumBytes, 8_192))
    val buffer = ByteArray(8_192)
    while (output.size() < maximumBytes) {
        // Each read is capped to the remaining budget, so output never exceeds maximumBytes.
        val read = read(buffer, 0, minOf(buffer.size, maximumBytes - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
