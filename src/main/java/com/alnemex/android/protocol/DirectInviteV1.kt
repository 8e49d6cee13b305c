/*
 * Holds the fixed values of version 1 of the direct invite protocol: signing domain strings, size
 * limits in bytes and time bounds in milliseconds. The revoke request puts revokeDomain in front
 * of its signing preimage.
 */
package com.alnemex.android.protocol

object DirectInviteV1 {
    const val protocolVersion = 1
    const val origin = "https://app.example"
    const val purpose = "direct_invite_v1"
    const val createDomain = "ALNEMEX_CONTACT_GROWTH_DIRECT_CREATE_V1"
    const val claimDomain = "ALNEMEX_CONTACT_GROWTH_DIRECT_CLAIM_V1"
    const val revokeDomain = "ALNEMEX_CONTACT_GROWTH_DIRECT_REVOKE_V1"
    const val receiptAlgorithm = "alnemex-receipt-hmac-sha256-v1"
    const val maximumRequestBytes = 16_384
    const val maximumResponseBytes = 32_768
    const val maximumCapabilityBytes = 8_192
    const val minimumTtlMillis = 60_000L
    /**
     * This is seven days, and the minimum above is one minute.
     */
    const val maximumTtlMillis = 604_800_000L
    const val maximumClockSkewMillis = 300_000L
    const val consent = "mutual_contact_after_claim_receipt"
}
