/*
 * Orders records by updatedAtEpochMs with the newest first, so 200 sorts before 100; equal
 * timestamps compare as 0.
 */
package com.alnemex.android.growth

import java.util.Comparator

private class DirectInviteProductOrchestratorRestoreActiveSenderUpdatedAtDescending<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as DirectInviteRecoveryV3Record).updatedAtEpochMs,
        (a as DirectInviteRecoveryV3Record).updatedAtEpochMs)
}
