/*
 * Decides whether direct-invite D6 data survives when the active wallet is replaced. The data is
 * kept only when both wallets derive an identity with the same binding hash and also share a
 * creation time.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.DirectInviteD6ClearPolicy

internal object DirectInviteD6WalletTransitionPolicy {
    fun forReplacement(
        activeWallet: StoredWallet?,
        replacement: StoredWallet
    ): DirectInviteD6ClearPolicy {
        // With no active wallet there is nothing to compare, so the whole tuple is removed.
        if (activeWallet == null) {
            return DirectInviteD6ClearPolicy.RemoveCompleteTuple
        }
        val currentIdentity = WalletGuardIdentityCodec.derive(activeWallet)
        val replacementIdentity = WalletGuardIdentityCodec.derive(replacement)
        // If either derivation is not Allowed, the result is removal.
        return if (
            currentIdentity is WalletGuardResult.Allowed &&
            replacementIdentity is WalletGuardResult.Allowed &&
            currentIdentity.value.walletBindingHash == replacementIdentity.value.walletBindingHash &&
            activeWallet.createdAtMillis == replacement.createdAtMillis
        ) {
            DirectInviteD6ClearPolicy.Retain
        } else {
            DirectInviteD6ClearPolicy.RemoveCompleteTuple
        }
    }
}
