/*
 * Turns a requested wallet mutation into the matching repository call and returns that call's gate
 * resolution. Both branches pass the same binding and permit and the same fixed app version and
 * build strings. They differ only in which repository method runs and which acknowledgement it
 * sends.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationPermit
import com.alnemex.android.wallet.WalletV2ExperimentalBaseAcknowledgement
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ExperimentalGateResolution

internal suspend fun resolveMutation(
    mutation: WalletV2ExperimentalMutation,
    repository: WalletRepository,
    binding: WalletV2ExperimentalAuthorizationBinding,
    permit: WalletV2ExperimentalAuthorizationPermit,
    pendingAdditions: Set<WalletV2ExperimentalCapability>,
): WalletV2ExperimentalGateResolution = when (mutation) {
    // Activation always sends the current base acknowledgement and ignores pendingAdditions.
    // Because the when is used as an expression, it must cover every mutation case to compile.
    WalletV2ExperimentalMutation.Activate -> repository.activateWalletV2Experimental(
        authorizationBinding = binding,
        authorizationPermit = permit,
        acknowledgement = WalletV2ExperimentalBaseAcknowledgement.Current,
        appVersion = "1.1.0",
        appBuild = "1309",
    )
    // Accepting additions builds its acknowledgement from the pending capability set through the
    // presentation policy, so the acknowledgement tracks whatever is still pending.
    WalletV2ExperimentalMutation.AcceptAdditions -> repository.acceptWalletV2ExperimentalAdditions(
        authorizationBinding = binding,
        authorizationPermit = permit,
        acknowledgement = WalletV2ExperimentalSettingsPresentationPolicy
            .additiveAcknowledgement(pendingAdditions),
        appVersion = "1.1.0",
        appBuild = "1309",
    )
}
