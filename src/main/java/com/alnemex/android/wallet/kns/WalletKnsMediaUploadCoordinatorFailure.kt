/*
 * Lists the coordinator failures, each paired with a fixed wire string that the coordinator
 * exception passes on as its message text.
 */
package com.alnemex.android.wallet.kns

import androidx.annotation.Keep

@OptIn(ExperimentalContentDrainGate::class)
@Keep
@SensitiveAndroidWallet
enum class WalletKnsMediaUploadCoordinatorFailure(val wireValue: String) {
    OperationInProgress("operation_in_progress"),
    InvalidRecoveryRecord("invalid_recovery_record"),
    RecoveryRouteChanged("recovery_route_changed"),
    RecoveryProviderChanged("recovery_provider_changed"),
    SafetyTransitionFailed("safety_transition_failed"),
}
