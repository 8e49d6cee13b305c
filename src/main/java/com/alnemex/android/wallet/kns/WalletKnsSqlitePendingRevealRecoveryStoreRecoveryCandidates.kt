/*
 * Lists Staged and CommitAccepted records as recovery candidates after pruning expired ones, and
 * leaves out records that hold a media-chain reservation.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.recoveryCandidates(discoveredAtMillis: Long): List<WalletKnsPendingRevealRecoveryCandidate> {
    pruneExpiredAuthenticated(discoveredAtMillis)
    // One row past the 64-record cap is fetched so an overflow can be detected.
    val records = dao.recoveryCandidates(WalletKnsPendingRevealState.Staged.storageValue, WalletKnsPendingRevealState.CommitAccepted.storageValue, 65)
    // Getting 65 rows means more than 64 candidates exist, and that case fails as corruption
    // instead of returning a cut-off list.
    if (records.size > 64) { corruptRecord() }
    return records.mapNotNull { record ->
        val payload = decodeAndValidate(record)
        // Skipped records make the result shorter than the rows read.
        if (payload.mediaChainReservation != null) return@mapNotNull null
        WalletKnsPendingRevealRecoveryCandidate(payload.recoveryHandle, payload.state, payload.recoveryExpiresAtMillis)
    }
}
