/*
 * Lists the provider failure reasons, each paired with a fixed wire string.
 * WalletKnsImageProviderException uses that string as its message.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsImageProviderFailureCode(
    val wireValue: String,
) {
    InvalidEndpoint("provider_invalid_endpoint"),
    InvalidMediaHosts("provider_invalid_media_hosts"),
    InvalidKeyPin("provider_invalid_key_pin"),
    InvalidTrustSet("provider_invalid_trust_set"),
    InvalidPayload("provider_invalid_payload"),
    InvalidSignature("provider_invalid_signature"),
    UntrustedKey("provider_untrusted_key"),
    OriginMismatch("provider_origin_mismatch"),
    DescriptorMismatch("provider_descriptor_mismatch"),
    AuthorizationMismatch("provider_authorization_mismatch"),
    IdempotencyMismatch("provider_idempotency_mismatch"),
    ChallengeMismatch("provider_challenge_mismatch"),
    TimestampMismatch("provider_timestamp_mismatch"),
    SignatureRejected("provider_signature_rejected"),
    UnsafeMediaUrl("provider_unsafe_media_url"),
    JournalMismatch("provider_journal_mismatch"),
}
