/*
 * Gives each Contact Growth error its snake_case wire name; the entries are alphabetical, and
 * ContactGrowthContract.errorWireNames lists the names in that same order. Nothing here maps a
 * received name back to an entry.
 */
package com.alnemex.android.growth

enum class ContactGrowthErrorCode(val wireName: String) {
    AddressKeyMismatch("address_key_mismatch"),
    AlreadyClaimed("already_claimed"),
    ClockSkew("clock_skew"),
    Expired("expired"),
    FeatureDisabled("feature_disabled"),
    IdempotencyConflict("idempotency_conflict"),
    InvalidCapability("invalid_capability"),
    InvalidRequest("invalid_request"),
    InvalidSignature("invalid_signature"),
    NotFound("not_found"),
    QuotaExceeded("quota_exceeded"),
    RateLimited("rate_limited"),
    ReceiptInvalid("receipt_invalid"),
    Revoked("revoked"),
    ServiceMisconfigured("service_misconfigured"),
    Unauthorized("unauthorized"),
    UnsupportedLinkType("unsupported_link_type"),
    UnsupportedProtocol("unsupported_protocol"),
}
