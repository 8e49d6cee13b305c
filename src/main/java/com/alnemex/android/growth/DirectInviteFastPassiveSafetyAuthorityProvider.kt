/*
 * Supplies the wallet guard handle for direct invite recovery. It prefers the repository's current
 * handle and only otherwise asks the repository to set up a passive safety authority.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletRepository

internal class DirectInviteFastPassiveSafetyAuthorityProvider(
    private val walletRepository: WalletRepository,
    private val vault: DirectInviteRecoveryV3VaultStore,
) : DirectInviteFastAuthorityProvider {
    override suspend fun resolveHandle(): ActiveWalletGuardHandle? {
        val currentHandle = walletRepository.directInviteRecoveryV3CurrentHandle()
        if (currentHandle != null) return currentHandle
        // With no current handle, a new authority is requested only when the vault preflight
        // reports RequiresLockedAccess; any other preflight result gives null.
        return if (vault.passiveSafetyArtifactsPreflight() == DirectInviteRecoveryV3StoragePreflight.RequiresLockedAccess) {
            walletRepository.ensureDirectInviteRecoveryPassiveSafetyAuthority()
        } else {
            null
        }
    }
}
