/*
 * Decides whether a wallet can own identity backups: no wallet gives Absent, and a non-positive
 * creation time or a guard rejection gives Unavailable. An allowed guard identity yields an
 * Available owner that carries its binding hash.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentity
import com.alnemex.android.wallet.WalletGuardIdentityCodec
import com.alnemex.android.wallet.WalletGuardResult
import com.alnemex.android.wallet.WalletSummary

fun growthIdentityBackupAuthorityFor(wallet: WalletSummary?): GrowthIdentityBackupAuthority {
    if (wallet == null) return GrowthIdentityBackupAuthority.Absent
    if (wallet.createdAtMillis <= 0L) return GrowthIdentityBackupAuthority.Unavailable
    // The creation time doubles as the wallet revision, so the revision changes only when the
    // creation time does. The cast throws if the allowed value is not a WalletGuardIdentity.
    return when (
        val identity = WalletGuardIdentityCodec.derive(
            network = wallet.network.wireName,
            address = wallet.address,
            publicKeyHex = wallet.publicKeyHex,
        )
    ) {
        is WalletGuardResult.Allowed -> GrowthIdentityBackupAuthority.Available(
            GrowthIdentityBackupOwner(
                walletBindingHash = (identity.value as WalletGuardIdentity).walletBindingHash,
                createdAtMillis = wallet.createdAtMillis,
                walletRevision = wallet.createdAtMillis,
            ),
        )
        is WalletGuardResult.GuardRejected -> GrowthIdentityBackupAuthority.Unavailable
    }
}
