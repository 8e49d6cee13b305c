/*
 * Client-side helpers for the image provider check that a prepared upload or a journal record
 * agrees with its descriptor and authorization, build the HTTPS endpoint URL and the multipart
 * upload body, read provider JSON strictly, and escape strings for JSON. Request-side checks throw
 * client exceptions through clientFail, while the journal check throws a provider exception with
 * JournalMismatch. The functions share no state, and each one either returns a value or throws.
 */
@file:JvmName("WalletKnsImageProviderClientKt")

package com.alnemex.android.wallet.kns

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

private const val JsonContentType = "application/json"
private const val MultipartBoundaryPrefix = "alnemex-kns-v2-"
private const val UserAgent = "AlneMex-Android-KNS-Image-Provider-V2"

/**
 * Checks validity and freshness first, turning any WalletKnsMediaException into an InvalidRequest
 * client failure. It then requires that the signing result was made over this exact descriptor,
 * with the same descriptor hash, route, identity sequence and signing message. The signature must
 * also pass isLowerMediaHex(128), and the idempotency id must be a canonical lowercase UUID.
 */
internal fun validatePreparedPayload(
    payload: WalletKnsMediaPayload,
    authorization: WalletKnsMediaAuthorization,
    mediaSignature: WalletKnsMediaSigningResult,
    providerIdempotencyId: String,
    observedAtMillis: Long
) {
    try {
        payload.validate(observedAtMillis)
        authorization.validateFreshness(payload.descriptor, observedAtMillis)
    } catch (e: WalletKnsMediaException) {
        clientFail(WalletKnsImageProviderClientFailure.InvalidRequest)
    }
    val descriptor = payload.descriptor
    if (!isCanonicalClientUuid(providerIdempotencyId) ||
        mediaSignature.descriptorSha256 != descriptor.descriptorSha256() ||
        mediaSignature.route != descriptor.ownerRoute ||
        mediaSignature.identitySequence != descriptor.identitySequence ||
        mediaSignature.signingMessage != descriptor.signingMessage() ||
        !mediaSignature.signatureHex.isLowerMediaHex(128)
    ) clientFail(WalletKnsImageProviderClientFailure.InvalidRequest)
}

/**
 * Accepts a journal record only while its state is UnknownOutcome and every copied field matches
 * the descriptor, the authorization and the provider origin. A statically invalid descriptor or
 * authorization fails as JournalMismatch, just like a field mismatch, and so does an observed time
 * earlier than the last status update.
 */
internal fun validateStatusBindings(
    authorization: WalletKnsMediaAuthorization,
    journalRecord: WalletKnsMediaUploadJournalRecord,
    observedAtMillis: Long,
    providerOrigin: String
) {
    val expected = journalRecord.descriptor
    try {
        expected.validateStatic()
        authorization.validateStatic(expected)
    } catch (e: WalletKnsMediaException) {
        throw WalletKnsImageProviderException(WalletKnsImageProviderFailureCode.JournalMismatch)
    }
    if (journalRecord.status.state != WalletKnsMediaUploadJournalState.UnknownOutcome ||
        journalRecord.descriptorSha256 != expected.descriptorSha256() ||
        journalRecord.descriptorCreatedAtMillis != expected.createdAtMillis ||
        journalRecord.descriptorExpiresAtMillis != expected.expiresAtMillis ||
        journalRecord.requestId != expected.requestId || journalRecord.mediaSha256 != expected.mediaSha256 ||
        journalRecord.width != expected.width || journalRecord.height != expected.height ||
        journalRecord.byteCount != expected.byteCount || journalRecord.ownerRoute != expected.ownerRoute ||
        journalRecord.identitySequence != expected.identitySequence ||
        journalRecord.authorizationId != authorization.authorizationId ||
        journalRecord.authorizedAtMillis != authorization.authorizedAtMillis ||
        journalRecord.authorizationExpiresAtMillis != authorization.expiresAtMillis ||
        !isCanonicalClientUuid(journalRecord.providerIdempotencyId) ||
        journalRecord.providerOrigin != providerOrigin ||
        observedAtMillis < journalRecord.status.updatedAtMillis
      ) throw WalletKnsImageProviderException(WalletKnsImageProviderFailureCode.JournalMismatch)
}

internal fun endpointUrl(endpoint: WalletKnsImageProviderEndpoint, path: String): URL {
    val url = try {
        URL("${endpoint.origin}$path")
    } catch (e: Exception) {
        clientFail(WalletKnsImageProviderClientFailure.InvalidEndpoint)
    }
    if (url.protocol != "https" || url.path != path || url.userInfo != null || url.query != null ||
        url.ref != null
    ) clientFail(WalletKnsImageProviderClientFailure.InvalidEndpoint)
    return url
}

fun walletKnsImageProviderMultipartBody(
    boundary: String,
    metadata: ByteArray,
    image: ByteArray
): ByteArray {
    val marker = boundary.toByteArray(Charsets.US_ASCII)
    // If the boundary appeared inside either part, the receiver would end that part early, so any
    // occurrence is refused rather than escaped.
    if (image.containsBytes(marker) || metadata.containsBytes(marker))
        clientFail(WalletKnsImageProviderClientFailure.BoundaryCollision)
    // The buffer is sized for both parts plus 512 bytes for the boundary lines and part headers.
    val out = ByteArrayOutputStream(metadata.size + image.size + 512)
    out.write("--$boundary\r\n".toByteArray(Charsets.US_ASCII))
    out.write("Content-Disposition: form-data; name=\"metadata\"\r\n".toByteArray(Charsets.US_ASCII))
    out.write("Content-Type: $JsonContentType\r\n\r\n".toByteArray(Charsets.US_ASCII))
    out.write(metadata)
    out.write("\r\n--$boundary\r\n".toByteArray(Charsets.US_ASCII))
    out.write("Content-Disposition: form-data; name=\"image\"\r\n".toByteArray(Charsets.US_ASCII))
    out.write("Content-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.US_ASCII))
    out.write(image)
    out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.US_ASCII))
    val body = out.toByteArray()
    // Upper bound for the whole multipart body.
    if (body.size > 2162688)
        clientFail(WalletKnsImageProviderClientFailure.InvalidRequest)
    return body
}

/**
 * Tries every start offset in turn; an empty needle, or one longer than the array, never matches.
 * With 5 bytes and a 2-byte needle, starts 0 to 3 are tried.
 */
private fun ByteArray.containsBytes(needle: ByteArray): Boolean {
    if (needle.isEmpty() || needle.size > size) return false
    for (start in 0..size - needle.size) {
        var match = true
        for (offset in needle.indices) {
            if (this[start + offset] != needle[offset]) {
                match = false
                break
            }
        }
        if (match) return true
    }
    return false
}

internal fun JSONObject.strictString(name: String): String =
    opt(name) as? String ?: clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)

/**
 * Accepts only Int or Long values and widens an Int. A missing field, or any other type such as
 * the string "1", fails as InvalidResponse.
 */
internal fun JSONObject.strictProviderLong(name: String): Long =
    when (val value = opt(name)) {
        is Long -> value
        is Int -> value.toLong()
        else -> clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
    }

internal fun JSONObject.strictVersion(): Int =
    strictProviderLong("version").takeIf { it == 1L }?.toInt()
        ?: clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)

internal fun JSONObject.strictObject(name: String): JSONObject =
    opt(name) as? JSONObject ?: clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)

internal fun jsonString(value: String): String = buildString {
    append('"')
    var index = 0
    while (index < value.length) {
        val codePoint = value.codePointAt(index)
        when (codePoint) {
            0x22 -> append("\\\"")
            0x5C -> append("\\\\")
            0x08 -> append("\\b")
            0x0C -> append("\\f")
            0x0A -> append("\\n")
            0x0D -> append("\\r")
            0x09 -> append("\\t")
            in 0..0x1F -> append("\\u").append(codePoint.toString(16).padStart(4, '0'))
            else -> appendCodePoint(codePoint)
        }
        index += Character.charCount(codePoint)
    }
    append('"')
}

/**
 * UUID.fromString also accepts non-canonical text, such as uppercase or shortened groups.
 * Comparing its lowercase toString with the input keeps only the lowercase 36-character form.
 */
internal fun isCanonicalClientUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString().lowercase(Locale.US) == value }.getOrDefault(false)

internal fun isMultipartContentType(value: String): Boolean {
    // removePrefix returns the input unchanged when the prefix is absent, so startsWith is still
    // checked. The remainder must be 32 characters that pass isLowerMediaHex(32).
    val suffix = value.removePrefix("multipart/form-data; boundary=$MultipartBoundaryPrefix")
    return value.startsWith("multipart/form-data; boundary=$MultipartBoundaryPrefix") &&
        suffix.length == 32 && suffix.isLowerMediaHex(32)
}

internal fun clientFail(failure: WalletKnsImageProviderClientFailure): Nothing =
    throw WalletKnsImageProviderClientException(failure)
