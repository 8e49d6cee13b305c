/*
 * Lists the failure outcomes the product layer can report. Each entry carries a fixed snake_case
 * string in wireValue, so the text form stays the same even if an entry is renamed.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsV2ProductFailure(val wireValue: String) {
    FeatureUnavailable("feature_unavailable"),
    IdentityUnavailable("identity_unavailable"),
    RouteChanged("route_changed"),
    InvalidInput("invalid_input"),
    OperationExpired("operation_expired"),
    ConsentRequired("consent_required"),
    DeviceLockRequired("device_lock_required"),
    AuthenticationDenied("authentication_denied"),
    FeeUnavailable("fee_unavailable"),
    SafelyUnconfirmed("safely_unconfirmed"),
    RecoveryUnavailable("recovery_unavailable"),
    OperationInProgress("operation_in_progress"),
    Unexpected("unexpected")
}
