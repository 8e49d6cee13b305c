package com.alnemex.android.wallet.identity

/** Identity integration failures with their wire values. */
public enum class WalletIdentityIntegrationFailure(public val wireValue: String) {
    /**
     * Wire values become exception messages, so renaming one changes what callers see.
     */
    UnsupportedSurface("unsupported_surface"),
    InvalidRoute("invalid_route"),
    InvalidAddress("invalid_address"),
    StateConflict("state_conflict"),
}
