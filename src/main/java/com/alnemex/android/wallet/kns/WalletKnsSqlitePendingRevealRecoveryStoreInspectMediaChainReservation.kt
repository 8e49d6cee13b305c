/*
 * Returns the stored media-chain reservation for a handle, after pruning expired records while
 * passing that handle to be spared.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.inspectMediaChainReservation(
    inspectedAtMillis: Long,
    recoveryHandle: String,
): WalletKnsPersistedMediaChainReservation {
    pruneExpiredAuthenticated(inspectedAtMillis, recoveryHandle)
    return decodeAndValidate(requiredRecord(recoveryHandle)).persistedMediaChainReservation()
}
