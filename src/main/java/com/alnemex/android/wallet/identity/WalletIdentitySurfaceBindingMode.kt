/*
 * Lists the binding modes for an identity surface. Each mode carries a fixed wireValue string that
 * stays the same if the constant is renamed.
 */
package com.alnemex.android.wallet.identity

enum class WalletIdentitySurfaceBindingMode(val wireValue: String) {
    LegacyFeatureDisabled("legacy_feature_disabled"),
    LegacyIdentityUnavailable("legacy_identity_unavailable"),
    CommunicationIdentity("communication_identity"),
    LegacyUnknownContact("legacy_unknown_contact"),
    ContactCurrent("contact_current"),
    ContactGracePrevious("contact_grace_previous"),
}
