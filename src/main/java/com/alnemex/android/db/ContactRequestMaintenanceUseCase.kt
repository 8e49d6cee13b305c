/*
 * Runs one maintenance pass with no peer traffic: first settles expired outgoing sends through the
 * repository, then expires stale pending requests, then clears quarantined messages for peers
 * whose incoming pending requests just expired. The counts from each step are gathered into one
 * result.
 */
package com.alnemex.android.db

/**
 * Application-side hygiene without peer traffic: settles expired outgoing sends, expires stale
 * pending requests and clears quarantine for peers whose incoming pending requests expired.
 */
class ContactRequestMaintenanceUseCase(
    private val database: AlneMexDatabase,
) {
    /**
     * Each time window is a parameter, so a caller can run the pass against a fixed clock instead
     * of the current time.
     */
    suspend fun run(
        nowMillis: Long = System.currentTimeMillis(),
        pendingExpiryMillis: Long = DefaultPendingExpiryMillis,
        terminalRetentionMillis: Long = DefaultTerminalRetentionMillis,
    ): ContactRequestMaintenanceResult {
        val dao = database.contactRequestDao()
        val sendRecoveryRepository = ContactRequestRepository(database)
        val sendRecovery = sendRecoveryRepository.settleExpiredOutgoingPendingSends(nowMillis)
        // Requests last updated before this instant count as stale; for example, with nowMillis
        // 200_000_000 and the default 172_800_000 window, the cutoff is 27_200_000.
        val cutoff = nowMillis - pendingExpiryMillis

        // The stale rows are read before the expire update runs, so their directions and peers are
        // still available after their status changes.
        val expiredRequests = dao.listPendingBefore(cutoff)
        val expired = dao.expirePendingBefore(
            oldestAllowedMillis = cutoff,
            updatedAtMillis = nowMillis,
        )

        val quarantineRepository = ContactRequestQuarantineRepository(database)
        var clearedPeers = 0
        expiredRequests
            .filter { it.direction == ContactRequestDirection.Incoming.value }
            .map { it.peerAddress }
            .distinct()
            .forEach { peer ->
                if (quarantineRepository.clearForPeer(peer) > 0) {
                    // This counts peers, not messages, and only peers that had at least one
                    // quarantined entry cleared.
                    clearedPeers += 1
                }
            }

        return ContactRequestMaintenanceResult(
            expiredPending = expired,
            clearedQuarantinePeers = clearedPeers,
            prunedTerminal = 0,
            restoredPreDispatchProvisional = sendRecovery.restoredBeforeDispatch,
            retainedUncertainProvisional = sendRecovery.retainedAfterDispatch,
            prunedSendRecoverySnapshots = sendRecovery.prunedRecoverySnapshots,
        )
    }

    companion object {
        /** Default pending request expiry: 48 hours. */
        const val DefaultPendingExpiryMillis: Long = 172_800_000L

        /** Default terminal request retention: 48 hours. */
        const val DefaultTerminalRetentionMillis: Long = 172_800_000L
    }
}
