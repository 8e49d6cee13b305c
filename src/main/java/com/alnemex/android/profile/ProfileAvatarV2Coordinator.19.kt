package com.alnemex.android.profile

import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException

private const val avatarMediaReferenceClockSkewMillis = 10L * 60L * 1_000L

private const val minimumAvatarMediaLeaseRemainingMillis = 24L * 60L * 60L * 1_000L

/**
 * Cancellation is rethrown so coroutine cancellation still propagates; every other failure,
 * including Errors, becomes null.
 */
suspend fun <T> profileAvatarIoOrNull(block: suspend () -> T): T? =
    try {
        block()
    } catch (cause: CancellationException) {
        throw cause
    } catch (ignored: Throwable) {
        null
    }

fun canReleaseOwnerAvatarResponseSemanticClaim(
    boundary: OwnerAvatarResponseSemanticClaimBoundary,
): Boolean = boundary == OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo

fun isProfileAvatarV2OwnerRequestAdmissionValid(
    admission: ProfileAvatarV2OwnerRequestAdmission,
): Boolean {
    // Addresses are compared only after trimming and lowercasing, and none of the expected ones
    // may be blank.
    val scope = normalizedAddress(admission.expectedWalletScope)
    val owner = normalizedAddress(admission.expectedOwnerAddress)
    val peer = normalizedAddress(admission.stablePeerAddress)
    if (
        scope.isEmpty() ||
        owner.isEmpty() ||
        peer.isEmpty() ||
        normalizedAddress(admission.currentWalletScope.orEmpty()) != scope ||
        normalizedAddress(admission.currentOwnerAddress.orEmpty()) != owner ||
        normalizedAddress(admission.conversationPeerAddress) != peer ||
        !admission.currentConversationMatches ||
        normalizedAddress(admission.requestOwnerAddress) != owner ||
        normalizedAddress(admission.requestRequesterAddress) != peer ||
        admission.nowMillis <= 0L ||
        admission.requestExpiresAtMillis <= admission.nowMillis ||
        !admission.activeContact ||
        !admission.featureCanAnswer ||
        !isProfileAvatarV2InboundControlEligible(admission.capability)
    ) return false
    return true
}

fun isProfileAvatarV2RequesterResponseAdmissionValid(
    admission: ProfileAvatarV2RequesterResponseAdmission,
): Boolean {
    val scope = normalizedAddress(admission.expectedWalletScope)
    val requester = normalizedAddress(admission.expectedRequesterAddress)
    val peer = normalizedAddress(admission.stablePeerAddress)
    val pending = admission.expectedPendingRequest
    if (
        scope.isEmpty() ||
        requester.isEmpty() ||
        peer.isEmpty() ||
        normalizedAddress(admission.currentWalletScope.orEmpty()) != scope ||
        normalizedAddress(admission.currentRequesterAddress.orEmpty()) != requester ||
        admission.currentPendingRequest != pending ||
        pending.requestId != admission.responseRequestId ||
        normalizedAddress(pending.stablePeerAddress) != peer ||
        normalizedAddress(pending.ownerAddress) != peer ||
        normalizedAddress(pending.requesterAddress) != requester ||
        normalizedAddress(admission.responseOwnerAddress) != peer ||
        normalizedAddress(admission.responseRecipientAddress) != requester ||
        admission.nowMillis <= 0L ||
        pending.expiresAtMillis <= admission.nowMillis ||
        admission.responseExpiresAtMillis <= admission.nowMillis ||
        !admission.activeContact ||
        !admission.featureCanRequest ||
        !isProfileAvatarV2InboundControlEligible(admission.capability)
    ) return false
    return true
}

fun isProfileAvatarV2OwnerResponseAdmissionValid(
    admission: ProfileAvatarV2OwnerResponseAdmission,
): Boolean {
    val scope = normalizedAddress(admission.expectedWalletScope)
    val owner = normalizedAddress(admission.expectedOwnerAddress)
    val peer = normalizedAddress(admission.stablePeerAddress)
    if (
        scope.isEmpty() ||
        owner.isEmpty() ||
        peer.isEmpty() ||
        normalizedAddress(admission.currentWalletScope.orEmpty()) != scope ||
        normalizedAddress(admission.currentOwnerAddress.orEmpty()) != owner ||
        normalizedAddress(admission.conversationPeerAddress) != peer ||
        !admission.currentConversationMatches ||
        normalizedAddress(admission.requestOwnerAddress) != owner ||
        normalizedAddress(admission.requestRequesterAddress) != peer ||
        normalizedAddress(admission.responseOwnerAddress) != owner ||
        normalizedAddress(admission.responseRecipientAddress) != peer ||
        admission.nowMillis <= 0L ||
        admission.requestExpiresAtMillis <= admission.nowMillis ||
        !admission.activeContact ||
        !admission.featureCanAnswer ||
        !sha256HexPattern.matches(admission.expectedOwnerMaterialFingerprint) ||
        admission.currentOwnerMaterialFingerprint != admission.expectedOwnerMaterialFingerprint ||
        !admission.responseRepresentsCurrentOwnerMaterial ||
        !isProfileAvatarV2InboundControlEligible(admission.capability)
    ) return false
    return true
}

fun isProfileAvatarV2OwnerResponseBoundToMaterial(
    response: ProfileAvatarResponseV2,
    material: ProfileAvatarV2OwnerMaterialSnapshot,
    nowMillis: Long,
): Boolean {
    val state = material.state
    val imageBinding = material.imageBinding
    return when (response.status) {
        // NotModified carries only the revision, which must match the current state. An image
        // state still needs a pinned binding.
        ProfileAvatarResponseStatusV2.NotModified ->
            state != null &&
                response.state == null &&
                response.mediaReferenceJson == null &&
                response.retryAfterMillis == null &&
                response.revisionCounter == state.revisionCounter &&
                response.revisionId == state.revisionId &&
                (state.kind != ProfileAvatarKindV2.Image || imageBinding != null)
        ProfileAvatarResponseStatusV2.State ->
            state != null &&
                response.state == state &&
                response.revisionCounter == null &&
                response.revisionId == null &&
                response.retryAfterMillis == null &&
                if (state.kind == ProfileAvatarKindV2.Image) {
                    imageBinding != null &&
                        validateProfileAvatarV2MediaReference(
                            payload = response.mediaReferenceJson ?: return false,
                            expected = imageBinding,
                            nowMillis = nowMillis,
                        ) != null
                } else {
                    // Non-image states must carry neither a binding nor a media reference.
                    imageBinding == null && response.mediaReferenceJson == null
                }
        ProfileAvatarResponseStatusV2.TemporarilyUnavailable ->
            response.state == null &&
                response.mediaReferenceJson == null &&
                response.revisionCounter == null &&
                response.revisionId == null &&
                response.retryAfterMillis != null
    }
}

fun retimeProfileAvatarV2Response(
    response: ProfileAvatarResponseV2,
    nowMillis: Long,
    requestExpiresAtMillis: Long,
): ProfileAvatarResponseV2? {
    if (
        nowMillis <= 0L ||
        requestExpiresAtMillis <= nowMillis
    ) return null
    // Response lifetime is capped at 7 days. With a request expiring in 10 days, the response
    // expires at now plus 7 days.
    val responseExpiresAtMillis = minOf(
        requestExpiresAtMillis,
        safeAddMillis(nowMillis, 7L * 24L * 60L * 60L * 1_000L),
    )
    if (responseExpiresAtMillis <= nowMillis) return null
    // retryAfter is clamped into [now, response expiry], so it never points past the response's
    // own lifetime.
    return response.copy(
        retryAfterMillis = response.retryAfterMillis?.coerceIn(
            nowMillis,
            responseExpiresAtMillis,
        ),
        receivedAtMillis = nowMillis,
        expiresAtMillis = responseExpiresAtMillis,
    )
}

fun validateProfileAvatarV2MediaReference(
    payload: String,
    expected: ProfileAvatarV2MediaBinding,
    nowMillis: Long,
): ValidatedProfileAvatarV2MediaReference? {
    return runCatching {
        // The media lease must match the pinned binding and still have at least
        // minimumAvatarMediaLeaseRemainingMillis of lifetime left.
        require(nowMillis > 0L)
        // Payloads over 8192 UTF-8 bytes are rejected before any parsing.
        require(payload.toByteArray(Charsets.UTF_8).size <= 8192)
        val root = JSONObject(payload)
        require(root["type"] as? String == "file_ref_v1")
        require(root["mimeType"] as? String == expected.mimeType)
        require(root["ext"] as? String == expected.fileExtension)
        require(root["sha256"] as? String == expected.contentSha256Hex)
        val size = root["size"]
        // Only integral JSON numbers pass, so a size parsed as a Double such as 12.0 is rejected
        // even though it would equal 12 as a Long.
        require(size is Byte || size is Short || size is Int || size is Long)
        require((size as Number).toLong() == expected.sizeBytes)
        val avatarMediaLeaseTimestampFailure = IllegalArgumentException("Avatar media createdAt is invalid.")
        val createdAt = root["createdAt"] as? String ?: throw avatarMediaLeaseTimestampFailure
        val avatarMediaLeaseExpiryFailure = IllegalArgumentException("Avatar media expiresAt is invalid.")
        val expiresAt = root["expiresAt"] as? String ?: throw avatarMediaLeaseExpiryFailure
        // Timestamps must be non-empty with no surrounding whitespace. A malformed instant makes
        // Instant.parse throw, and runCatching turns that into null.
        require(createdAt.isNotEmpty() && createdAt == createdAt.trim())
        require(expiresAt.isNotEmpty() && expiresAt == expiresAt.trim())
        val createdAtMillis = Instant.parse(createdAt).toEpochMilli()
        val expiresAtMillis = Instant.parse(expiresAt).toEpochMilli()
        require(createdAtMillis > 0L && expiresAtMillis > createdAtMillis)
        // createdAt may be up to 10 minutes ahead of the local clock to allow for skew.
        require(createdAtMillis <= safeAddMillis(nowMillis, avatarMediaReferenceClockSkewMillis))
        // The lease must still have at least 24 hours left. For example, with now at 1_000,
        // expiresAt must be at least 86_401_000.
        require(
            expiresAtMillis >= safeAddMillis(
                nowMillis,
                minimumAvatarMediaLeaseRemainingMillis,
            ),
        )
        // The payload is parsed a second time by the chat parser, and both readings must agree
        // with the expected binding. A file id, download URL and key are required only here.
        val signed = AlneMexChatPayload.parse(payload)
        require(signed.type == "file_ref_v1" && signed.isMedia)
        require(signed.fileId?.isNotBlank() == true)
        require(signed.mimeType == expected.mimeType)
        require(signed.fileExtension == expected.fileExtension)
        require(signed.sha256Hex == expected.contentSha256Hex)
        require(signed.sizeBytes == expected.sizeBytes)
        require(signed.downloadUrl?.isNotBlank() == true)
        require(signed.keyBase64?.isNotBlank() == true)
        ValidatedProfileAvatarV2MediaReference(
            canonicalJson = AlneMexGroupsV2CanonicalJson.encode(root),
            expiresAtMillis = expiresAtMillis,
        )
    }.getOrNull()
}

/**
 * Locale.US keeps the lowercasing independent of the device locale.
 */
internal fun normalizedAddress(value: String): String =
    value.trim().lowercase(Locale.US)

/**
 * The tag keeps the first 32 hex characters, which is 128 bits of the digest.
 */
internal fun scopeTag(value: String): String =
    sha256(normalizedAddress(value)).take(32)

internal fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

fun isProfileAvatarV2RetryEligible(
    featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    activeContact: Boolean,
    capability: ProfileAvatarV2PeerCapability,
): Boolean = activeContact &&
    featureConfiguration.canRequestFrom(capability == ProfileAvatarV2PeerCapability.Confirmed)

/**
 * Only lowercase hex matches, so an uppercase fingerprint is rejected.
 */
internal val sha256HexPattern = Regex("^[0-9a-f]{64}$")

/**
 * Saturates at Long.MAX_VALUE instead of wrapping, so a deadline near the top of the range stays
 * in the future. Only valid for a non-negative delta; a negative delta makes the guard itself
 * overflow.
 */
internal fun safeAddMillis(value: Long, delta: Long): Long =
    if (value > Long.MAX_VALUE - delta) Long.MAX_VALUE else value + delta
