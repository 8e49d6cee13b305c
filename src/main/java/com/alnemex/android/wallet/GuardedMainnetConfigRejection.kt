/*
 * Lists every reason a guarded mainnet config can be turned down, each paired with a fixed
 * lowercase snake_case string. GuardedMainnetConfigVerificationResult.Rejected holds exactly one
 * of these as its reason. Keep wire values unchanged when renaming entries, since the enum name
 * and its string are separate.
 */
package com.alnemex.android.wallet

/**
 * Rejection reasons, each with its wire value.
 */
enum class GuardedMainnetConfigRejection(
    val wireValue: String,
) {
    InvalidContext("invalid_context"),
    EnvelopeTooLarge("envelope_too_large"),
    MalformedEnvelope("malformed_envelope"),
    UnsupportedEnvelopeSchema("unsupported_envelope_schema"),
    WrongDomain("wrong_domain"),
    UnsupportedAlgorithm("unsupported_algorithm"),
    InvalidKeyId("invalid_key_id"),
    /**
     * The wire value writes base64url as one word, unlike the word split in the enum name.
     */
    InvalidBase64Url("invalid_base64url"),
    PayloadTooLarge("payload_too_large"),
    UntrustedKey("untrusted_key"),
    InvalidPublicKey("invalid_public_key"),
    InvalidSignature("invalid_signature"),
    MalformedPayload("malformed_payload"),
    UnsupportedPayloadSchema("unsupported_payload_schema"),
    InvalidRevision("invalid_revision"),
    WrongAudience("wrong_audience"),
    WrongEnvironment("wrong_environment"),
    InvalidTimeWindow("invalid_time_window"),
    FutureIssued("future_issued"),
    Expired("expired"),
    InvalidTargets("invalid_targets"),
    NoMatchingTarget("no_matching_target"),
    InvalidPolicy("invalid_policy"),
}
