/*
 * Checks persisted delivery-attempt counters and claim-lease fields against a window pinned at now
 * plus one day plus the maximum lease. Consistent values come back unchanged except for a trimmed
 * claim id. Any inconsistency yields a record flagged corrupt with attempts set to the maximum and
 * the claim cleared.
 */
package com.alnemex.android.push

internal fun sanitizePersistedAttemptMetadata(
    createdAtMillis: Long,
    lastAttemptAtMillis: Long,
    attempts: Int,
    attemptClaimId: String?,
    attemptClaimedAtMillis: Long,
    attemptLeaseExpiresAtMillis: Long,
    transportStartedAtMillis: Long?,
    maxAttempts: Int,
    maximumClaimLeaseMillis: Long,
    nowMillis: Long = System.currentTimeMillis(),
): AlneMexPersistedAttemptMetadata {
    require(maximumClaimLeaseMillis > 0L)
    // Example: with now=1000 and a lease of 60,000, the deadline is
    // 1000+86,400,000+60,000=86,461,000; the inner sum saturates like the ledger helpers.
    val pinnedDeadline = AlneMexDurableSuppressionLedger.saturatedDeadline(
        nowMillis,
        if (Long.MAX_VALUE - AlneMexDurableSuppressionLedger.safeClockRollbackMillis < maximumClaimLeaseMillis) {
            Long.MAX_VALUE
        } else {
            AlneMexDurableSuppressionLedger.safeClockRollbackMillis + maximumClaimLeaseMillis
        },
    )
    // A blank or whitespace-only id counts as no claim.
    val normalizedClaimId = attemptClaimId?.trim()?.takeIf { it.isNotEmpty() }
    // Zero attempts require lastAttemptAtMillis of 0, and any attempt requires a positive
    // timestamp.
    val cadenceIsValid = createdAtMillis in 1L..pinnedDeadline &&
        lastAttemptAtMillis in 0L..pinnedDeadline &&
        attempts in 0..maxAttempts &&
        ((attempts == 0 && lastAttemptAtMillis == 0L) || (attempts > 0 && lastAttemptAtMillis > 0L))
    // Without a claim id, every claim field must be empty.
    val claimIsValid = if (normalizedClaimId == null) {
        attemptClaimedAtMillis == 0L &&
            attemptLeaseExpiresAtMillis == 0L &&
            transportStartedAtMillis == null
    } else {
        // The lease is measured from transport start if one was recorded, otherwise from the claim
        // time.
        val activationAt = transportStartedAtMillis ?: attemptClaimedAtMillis
        val activationIsRecorded = transportStartedAtMillis == null ||
            transportStartedAtMillis in attemptClaimedAtMillis..pinnedDeadline
        val replayFoundationIsValid = transportStartedAtMillis == null ||
            transportStartedAtMillis < attemptLeaseExpiresAtMillis
        // A claim needs a positive claim time and at least one attempt. Its lease must end after
        // activation, within maximumClaimLeaseMillis of activation, and inside the pinned window.
        attemptClaimedAtMillis in 1L..pinnedDeadline &&
            activationIsRecorded &&
            attemptLeaseExpiresAtMillis > activationAt &&
            attemptLeaseExpiresAtMillis <= AlneMexDurableSuppressionLedger.saturatedDeadline(
                activationAt,
                maximumClaimLeaseMillis,
            ) &&
            attemptLeaseExpiresAtMillis <= pinnedDeadline &&
            attempts > 0 &&
            replayFoundationIsValid
    }
    return if (cadenceIsValid && claimIsValid) {
        AlneMexPersistedAttemptMetadata(
            createdAtMillis = createdAtMillis,
            lastAttemptAtMillis = lastAttemptAtMillis,
            attempts = attempts,
            attemptClaimId = normalizedClaimId,
            attemptClaimedAtMillis = attemptClaimedAtMillis,
            attemptLeaseExpiresAtMillis = attemptLeaseExpiresAtMillis,
            transportStartedAtMillis = transportStartedAtMillis,
            wasCorrupt = false,
        )
    } else {
        // Marks the attempts as exhausted from now. createdAtMillis is kept only if it lies in the
        // window; otherwise now is used.
        AlneMexPersistedAttemptMetadata(
            createdAtMillis = createdAtMillis.takeIf { it in 1L..pinnedDeadline } ?: nowMillis,
            lastAttemptAtMillis = nowMillis,
            attempts = maxAttempts,
            attemptClaimId = null,
            attemptClaimedAtMillis = 0L,
            attemptLeaseExpiresAtMillis = 0L,
            transportStartedAtMillis = null,
            wasCorrupt = true,
        )
    }
}
