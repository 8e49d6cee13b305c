/*
 * Three observed authority states; only Available carries an owner, whose binding hash and
 * revision other checks compare against.
 */
package com.alnemex.android.growth

/** Current Wallet-owned authority as observed. */
sealed interface GrowthIdentityBackupAuthority {
    data object Absent : GrowthIdentityBackupAuthority
    data class Available(
        val owner: GrowthIdentityBackupOwner,
    ) : GrowthIdentityBackupAuthority
    data object Unavailable : GrowthIdentityBackupAuthority
}
