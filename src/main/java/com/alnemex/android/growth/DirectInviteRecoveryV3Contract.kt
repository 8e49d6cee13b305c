/*
 * Fixed format constants for the version 3 direct invite recovery vault: identifiers, envelope
 * version, algorithm label, and byte or character limits for records, vault, payloads and
 * envelopes.
 */
package com.alnemex.android.growth

object DirectInviteRecoveryV3Contract {
    const val formatId: String = "alnemex-contact-growth-direct-invite-recovery-v3"
    const val envelopeVersion: Long = 3L
    const val envelopeAlgorithm: String = "A256GCM"
    const val plaintextProtocolVersion: Long = 1L
    const val plaintextContentType: String = "kasia/direct-invite-handoff-v1"
    const val maximumRecordCount: Int = 64
    const val maximumVaultBytes: Int = 1024 * 1024
    const val maximumRecordBytes: Int = 128 * 1024
    const val maximumHandoffPayloadBytes: Int = 32 * 1024
    /**
     * Equals 32 * 1024 bytes in unpadded base64url, since 32768 * 4 / 3 rounds up to 43691.
     */
    const val maximumHandoffPayloadBase64UrlCharacters: Int = 43_691
    const val maximumPlaintextWrapperBytes: Int = 43_781
    const val maximumPlaintextWrapperBase64UrlCharacters: Int = 58_375
    const val maximumEncryptedPayloadBytes: Int = 1_048_592
    const val maximumEnvelopeBytes: Int = 1_398_224
}
