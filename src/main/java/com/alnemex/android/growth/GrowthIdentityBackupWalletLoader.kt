/*
 * Declares one suspending load that yields a GrowthIdentityBackupAuthority.
 */
package com.alnemex.android.growth

interface GrowthIdentityBackupWalletLoader {
    suspend fun load(): GrowthIdentityBackupAuthority
}
