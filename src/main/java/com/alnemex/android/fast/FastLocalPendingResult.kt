/*
 * Result of a pending step: either applied, carrying its finalization authority, or rejected.
 */
package com.alnemex.android.fast

sealed interface FastLocalPendingResult {
    data class Applied(val authority: FastLocalFinalizationAuthority) : FastLocalPendingResult
    data object AuthorityRejected : FastLocalPendingResult
}
