/*
 * Maps each direct-invite error to its wire string, its HTTP status and whether a retry may
 * succeed; fromWire turns a received string back into an entry.
 */
package com.alnemex.android.protocol

/**
 * Statuses repeat across entries (409, 422, 429, 503), so wireValue, not httpStatus, identifies an
 * error.
 */
enum class DirectInviteErrorCode(val wireValue: String, val httpStatus: Int, val retryable: Boolean) {
    AddressKeyMismatch("address_key_mismatch", 422, false),
    AlreadyClaimed("already_claimed", 409, false),
    ClockSkew("clock_skew", 422, true),
    Expired("expired", 410, false),
    FeatureDisabled("feature_disabled", 503, true),
    IdempotencyConflict("idempotency_conflict", 409, false),
    InvalidCapability("invalid_capability", 422, false),
    InvalidRequest("invalid_request", 400, false),
    InvalidSignature("invalid_signature", 401, false),
    NotFound("not_found", 404, false),
    QuotaExceeded("quota_exceeded", 429, true),
    RateLimited("rate_limited", 429, true),
    ReceiptInvalid("receipt_invalid", 422, false),
    Revoked("revoked", 410, false),
    ServiceMisconfigured("service_misconfigured", 503, true),
    Unauthorized("unauthorized", 401, false),
    UnsupportedLinkType("unsupported_link_type", 422, false),
    UnsupportedProtocol("unsupported_protocol", 422, false);

    companion object {
        /**
         * Returns null for unknown or differently cased strings instead of throwing, unlike
         * valueOf.
         */
        fun fromWire(raw: String): DirectInviteErrorCode? = entries.firstOrNull { it.wireValue == raw }
    }
}
