/*
 * Three singleton outcomes a storage preflight can report, matched exhaustively through the sealed
 * interface.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3StoragePreflight {
    data object ProvenAbsent : DirectInviteRecoveryV3StoragePreflight
    data object RequiresLockedAccess : DirectInviteRecoveryV3StoragePreflight
    data object Invalid : DirectInviteRecoveryV3StoragePreflight
}
