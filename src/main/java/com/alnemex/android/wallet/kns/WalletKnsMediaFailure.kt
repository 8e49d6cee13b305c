/*
 * Lists media failure reasons, each paired with a lowercase snake_case wire string that
 * WalletKnsMediaException uses as its message.
 */
package com.alnemex.android.wallet.kns

/**
 * The wireValue string, not the entry name, is what reaches the exception message, so renaming an
 * entry leaves that text unchanged.
 */
enum class WalletKnsMediaFailure(val wireValue: String) {
    FeatureDisabled("feature_disabled"),
    InvalidOwner("invalid_owner"),
    InvalidDescriptor("invalid_descriptor"),
    InvalidImage("invalid_image"),
    UnsupportedMimeType("unsupported_mime_type"),
    MediaTooLarge("media_too_large"),
    DimensionsTooLarge("dimensions_too_large"),
    MetadataPresent("metadata_present"),
    Expired("expired"),
    ConsentState("consent_state"),
    ConsentMismatch("consent_mismatch"),
    AuthenticationDenied("authentication_denied"),
    AuthorizationReplay("authorization_replay"),
    AuthorizationMismatch("authorization_mismatch"),
    AuthorizationCapacity("authorization_capacity"),
    SignerStateChanged("signer_state_changed"),
    ResponseMismatch("response_mismatch"),
    UnsafeUrl("unsafe_url"),
}
