/*
 * Result of a local save: either stored, carrying its finalization authority, or rejected.
 */
package com.alnemex.android.fast

sealed interface FastLocalSaveResult {
    data class Stored(val authority: FastLocalFinalizationAuthority) : FastLocalSaveResult
    data object AuthorityRejected : FastLocalSaveResult
}
