/*
 * Fetches one transaction record over HTTP and turns it into a Verified, Retryable or
 * SecurityTerminal result. fetch checks the requested id, builds a fixed GET request and runs it
 * through the injected transport. It then hands the response to parseResponse, which checks
 * status, final URL, headers and a size cap. parseBody then decodes strict UTF-8 and walks the
 * parsed projection field by field. Network and response-shape problems map to retryable reasons,
 * while bad JSON, duplicate keys, id mismatches and bad payload hex map to security reasons.
 */
package com.alnemex.android.growth

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Holds no state besides the transport, so repeated fetch calls share nothing but that object.
 */
internal class DirectInviteRecoveryV3RawTransactionClient(
    private val transport: DirectInviteRecoveryV3RawHttpTransport =
        OkHttpDirectInviteRecoveryV3RawTransactionTransport(),
) {

    fun fetch(transactionId: String): DirectInviteRecoveryV3RawTransactionResult {
        // The id is checked against the 64-lowercase-hex pattern before any network work, so an
        // uppercase or short id returns InvalidRequestedTransactionId without touching the
        // transport.
        if (!DirectInviteRecoveryV3RawTransactionContract.transactionId.matches(transactionId)) {
            return security(
                DirectInviteRecoveryV3RawTransactionResult.SecurityReason.InvalidRequestedTransactionId,
            )
        }
        val request = request(transactionId)
        // Any exception thrown by execute, not only IOException, is turned into null and reported
        // as a Transport retryable.
        val response = runCatching { transport.execute(request) }.getOrNull()
            ?: return retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.Transport)
        return try {
            // use closes the response on every path; an IOException while reading the body becomes
            // a Transport retryable instead of escaping fetch.
            response.use { parseResponse(request, transactionId, it) }
        } catch (e: IOException) {
            retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.Transport)
        }
    }

    private fun parseResponse(
        request: DirectInviteRecoveryV3RawHttpRequest,
        requestedTransactionId: String,
        response: DirectInviteRecoveryV3RawHttpResponse,
    ): DirectInviteRecoveryV3RawTransactionResult {
        // Redirects are checked before the generic non-200 case so that a 3xx reports Redirect
        // rather than HttpStatus.
        if (response.statusCode in 300..399) {
            return retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.Redirect)
        }
        if (response.statusCode != 200) {
            return retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.HttpStatus)
        }
        // A 200 whose finalUrl is not exactly the requested URL string is still refused.
        if (response.finalUrl != request.url) {
            return retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.FinalUrlMismatch)
        }
        // Only type and subtype are compared, so "application/json; charset=utf-8" passes, but two
        // Content-Type headers fail even if both are JSON.
        if (!response.headerValues("Content-Type").hasSingleJsonContentType()) {
            return retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.ContentType)
        }
        // The body is read as raw bytes, so any encoding other than none or identity is rejected.
        if (!response.headerValues("Content-Encoding").hasIdentityContentEncoding()) {
            return retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.ContentEncoding)
        }
        // A body even one byte longer than maximumResponseBytes yields null and ResponseTooLarge.
        val body = response.body.readWithHardLimit(
            DirectInviteRecoveryV3RawTransactionContract.maximumResponseBytes,
        ) ?: return retryable(
            DirectInviteRecoveryV3RawTransactionResult.RetryableReason.ResponseTooLarge,
        )
        return parseBody(requestedTransactionId, body)
    }

    private fun parseBody(
        requestedTransactionId: String,
        bytes: ByteArray,
    ): DirectInviteRecoveryV3RawTransactionResult {
        // Byte sequences that are not valid UTF-8 count as invalid JSON rather than being
        // replaced.
        val text = bytes.strictUtf8() ?: return security(
            DirectInviteRecoveryV3RawTransactionResult.SecurityReason.InvalidJson,
        )
        // The parser reports duplicate keys apart from other invalid input, so they get their own
        // security reason.
        return when (val result = DirectInviteRecoveryV3RawProjectionParser.parse(text)) {
            DirectInviteRecoveryV3RawProjectionParser.Result.DuplicateKey ->
                security(DirectInviteRecoveryV3RawTransactionResult.SecurityReason.DuplicateJsonKey)
            DirectInviteRecoveryV3RawProjectionParser.Result.Invalid ->
                security(DirectInviteRecoveryV3RawTransactionResult.SecurityReason.InvalidJson)
            is DirectInviteRecoveryV3RawProjectionParser.Result.Parsed -> {
                val projection = result.projection
                // Any field that is not a Value counts as missing and becomes the retryable
                // RequiredFieldUnavailable; fields are checked in the order id, accepted flag,
                // payload, inputs, and the first failure decides the result.
                val transactionId =
                    (projection.transactionId as? DirectInviteRecoveryV3ProjectedField.Value<String>)?.value
                if (transactionId == null) {
                    requiredFieldUnavailable()
                } else if (!DirectInviteRecoveryV3RawTransactionContract.transactionId.matches(transactionId)) {
                    security(
                        DirectInviteRecoveryV3RawTransactionResult.SecurityReason.TransactionIdMismatch,
                    )
                } else if (transactionId != requestedTransactionId) {
                    security(
                        DirectInviteRecoveryV3RawTransactionResult.SecurityReason.TransactionIdMismatch,
                    )
                } else {
                    val accepted =
                        (projection.isAccepted as? DirectInviteRecoveryV3ProjectedField.Value<Boolean>)?.value
                    if (accepted == null) {
                        requiredFieldUnavailable()
                    } else if (!accepted) {
                        retryable(DirectInviteRecoveryV3RawTransactionResult.RetryableReason.NotAccepted)
                    } else {
                        val payloadHex =
                            (projection.payload as? DirectInviteRecoveryV3ProjectedField.Value<String>)?.value
                        if (payloadHex == null) {
                            requiredFieldUnavailable()
                        } else {
                            // A null from decode means the hex was rejected, which is a security
                            // failure rather than a retry.
                            val wire = DirectInviteRecoveryV3RawPayloadHex.decode(payloadHex)
                            if (wire == null) {
                                security(
                                    DirectInviteRecoveryV3RawTransactionResult.SecurityReason.InvalidPayloadHex,
                                )
                            } else {
                                val inputs = (
                                    projection.inputs as?
                                        DirectInviteRecoveryV3ProjectedField.Value<List<DirectInviteRecoveryV3ProjectedInput>>
                                    )?.value
                                // An empty input list counts as missing, so a Verified transaction
                                // always carries at least one resolved input address.
                                if (inputs == null || inputs.isEmpty()) {
                                    requiredFieldUnavailable()
                                } else {
                                    // The non-local return leaves parseBody on the first input
                                    // whose previous outpoint address is absent or empty, dropping
                                    // the partial list.
                                    val outpoints = inputs.map {
                                        (it.previousOutpointAddress as? DirectInviteRecoveryV3ProjectedField.Value<String>)
                                            ?.value
                                            ?.takeIf(String::isNotEmpty)
                                            ?: return requiredFieldUnavailable()
                                    }
                                    // resolvedInputAddresses keeps the order of the inputs list.
                                    DirectInviteRecoveryV3RawTransactionResult.Verified(
                                        DirectInviteRecoveryV3RawTransaction(
                                            transactionId = transactionId,
                                            payload = wire,
                                            resolvedInputAddresses = outpoints,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These headers must match DirectInviteRecoveryV3RawTransactionHttpPolicy.headers pair for
     * pair and in the same order, or the policy's valid check fails for this request.
     */
    private fun request(transactionId: String): DirectInviteRecoveryV3RawHttpRequest =
        DirectInviteRecoveryV3RawHttpRequest(
            url = DirectInviteRecoveryV3RawTransactionContract.url(transactionId),
            method = "GET",
            headers = listOf(
                "Accept" to "application/json",
                "Accept-Encoding" to "identity",
                "Cache-Control" to "no-store",
            ),
        )

    private fun requiredFieldUnavailable() = retryable(
        DirectInviteRecoveryV3RawTransactionResult.RetryableReason.RequiredFieldUnavailable,
    )

    private fun retryable(reason: DirectInviteRecoveryV3RawTransactionResult.RetryableReason) =
        DirectInviteRecoveryV3RawTransactionResult.Retryable(reason)

    private fun security(reason: DirectInviteRecoveryV3RawTransactionResult.SecurityReason) =
        DirectInviteRecoveryV3RawTransactionResult.SecurityTerminal(reason)

    private fun List<String>.hasSingleJsonContentType(): Boolean {
        if (size != 1) {
            return false
        }
        // A value OkHttp cannot parse as a media type is rejected.
        val mediaType = single().toMediaTypeOrNull() ?: return false
        return mediaType.type.equals("application", ignoreCase = true) &&
            mediaType.subtype.equals("json", ignoreCase = true)
    }

    /**
     * An absent header counts as identity; one value is trimmed and compared without case, so "
     * Identity " passes.
     */
    private fun List<String>.hasIdentityContentEncoding(): Boolean =
        isEmpty() || (size == 1 && single().trim().equals("identity", ignoreCase = true))

    private fun ByteArray.strictUtf8(): String? = runCatching {
        // REPORT makes the decoder throw on bad bytes instead of substituting replacement
        // characters, and runCatching turns that into null.
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    }.getOrNull()

}
