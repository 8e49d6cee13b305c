/*
 * Fixed names, plus size and time limits, for version 1 of the direct-invite bootstrap.
 */
package com.alnemex.android.protocol

object DirectInviteBootstrapV1 {
    const val protocolVersion = 1
    const val ownerHandoffContentType = "kasia/direct-invite-handoff-v1"
    const val ownerHandoffType = "direct_invite_owner_handoff_v1"
    const val contactBootstrapType = "direct_invite_contact_bootstrap_v1"
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    const val maximumHandoffRetryMillis = 7L * 24 * 60 * 60 * 1000
    /**
     * For 8,192 bytes the base64url limit below is (32,768 + 2) / 3 = 10,923 characters.
     */
    const val maximumBootstrapCiphertextBytes = 8_192

    // Unpadded base64url length of the maximum ciphertext.
    const val maximumBootstrapCiphertextBase64UrlCharacters =
        (maximumBootstrapCiphertextBytes * 4 + 2) / 3
    const val maximumBootstrapPlaintextBytes = 8_192
    const val maximumOwnerHandoffEnvelopeBytes = 32 * 1024
    const val maximumClaimantDisplayNameUtf8Bytes = 96
}
