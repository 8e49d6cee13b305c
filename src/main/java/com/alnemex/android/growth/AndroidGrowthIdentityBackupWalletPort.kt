/*
 * Adapts the wallet repository to the growth identity backup port, running repository work on the
 * IO dispatcher. create makes a mainnet wallet, then reads it back through load and returns the
 * owner from that result.
 */
package com.alnemex.android.growth

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidGrowthIdentityBackupWalletPort(
    private val repository: WalletRepository,
) : GrowthIdentityBackupWalletPort {
    override suspend fun load(): GrowthIdentityBackupAuthority = withContext(Dispatchers.IO) {
        growthIdentityBackupAuthorityFor(repository.loadWallet())
    }

    override suspend fun create(): GrowthIdentityBackupOwner = withContext(Dispatchers.IO) {
        repository.createWallet(CoreNetwork.Mainnet)
        when (val authority = load()) {
            is GrowthIdentityBackupAuthority.Available -> authority.owner
            // Either case right after creating a wallet throws IllegalStateException instead of
            // returning an owner.
            GrowthIdentityBackupAuthority.Absent,
            GrowthIdentityBackupAuthority.Unavailable,
            -> error("Canonical wallet authority unavailable after identity creation")
        }
    }
}
