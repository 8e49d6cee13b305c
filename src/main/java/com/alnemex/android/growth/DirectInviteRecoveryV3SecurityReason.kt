/*
 * Lists the security reasons with the wire strings used to send and parse them. fromWire resolves
 * a string through the shared helper over all entries and passes the label security reason.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3SecurityReason(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    CanonicalJsonInvalid("canonical_json_invalid"),
    CryptographicValidationFailed("cryptographic_validation_failed"),
    DuplicateRecordId("duplicate_record_id"),
    PayloadTooLarge("payload_too_large"),
    PeerBindingMismatch("peer_binding_mismatch"),
    ReceiptInvalid("receipt_invalid"),
    RecordGuardInvalid("record_guard_invalid"),
    RouteAliasMismatch("route_alias_mismatch"),
    RouteAliasMissing("route_alias_missing"),
    StorageLimitExceeded("storage_limit_exceeded"),
    UnknownSecurityViolation("unknown_security_violation"),
    WrapperInvalid("wrapper_invalid"),
    WrapperTooLarge("wrapper_too_large"),
    WrongContentType("wrong_content_type"),
    /**
     * The semicolon ends the entry list and is required because the companion object follows.
     */
    ;

    companion object {
        fun fromWire(value: String): DirectInviteRecoveryV3SecurityReason =
            fromWire(entries, value, "security reason")
    }
}
