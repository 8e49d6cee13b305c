/*
 * Top-level helpers: the set of resumable preview phases, a versioned JSON wrapper around handoff
 * payloads, and random opaque identifiers.
 */
package com.alnemex.android.growth

import java.security.SecureRandom
import java.util.Base64

internal val VERIFIED_PREVIEW_PROVENANCE: Any = VerifiedPreviewProvenance

internal val resumablePreviewPhases =
    setOf(
        DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview,
        DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt
    )

/**
 * Any exception from encoding or validation is caught, and the result is null.
 */
internal fun encodePlaintextWrapper(payload: ByteArray): ByteArray? = runCatching {
    val bytes =
        DirectInviteRecoveryV3CanonicalJson.encode(
            DirectInviteRecoveryV3CanonicalJson.objectValue(
                "content_type" to
                    DirectInviteRecoveryV3JsonString(
                        "kasia/direct-invite-handoff-v1"
                    ),
                "payload_b64url" to
                    DirectInviteRecoveryV3JsonString(DirectInviteRecoveryV3Base64Url.encode(payload)),
                "protocol_version" to DirectInviteRecoveryV3JsonLong(1L)
            )
        )
    // The bytes are kept only if they are at most 43,781 long and the exact-wire validator, given
    // the same payload, reports Verified.
    bytes.takeIf {
        it.size <= 43_781 &&
            DirectInviteRecoveryV3PlaintextWrapperValidator.validateExact(
                it,
                DirectInviteRecoveryV3ExactWire(payload)
            ) is DirectInviteRecoveryV3WrapperValidationResult.Verified
    }
}.getOrNull()

/**
 * 32 random bytes encode to a 43-character unpadded base64url string.
 */
internal fun newOpaqueId(): String {
    val bytes = ByteArray(32)

    SecureRandom().nextBytes(bytes)

    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
