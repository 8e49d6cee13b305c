/*
 * Adds a suspending create, which returns a GrowthIdentityBackupOwner, to the inherited load.
 */
package com.alnemex.android.growth

interface GrowthIdentityBackupWalletPort : GrowthIdentityBackupWalletLoader {
    suspend fun create(): GrowthIdentityBackupOwner
}
