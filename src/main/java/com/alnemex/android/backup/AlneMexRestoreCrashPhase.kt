/*
 * Defines the journal phases, their stored wire names and the allowed one-step transitions:
 * Prepared, Mutating and PostimageVerified may fall back to RolledBack, and both finalized phases
 * are terminal.
 */
package com.alnemex.android.backup

enum class AlneMexRestoreCrashPhase(val wireName: String) {
    Prepared("prepared"),
    Mutating("mutating"),
    PostimageVerified("postimage_verified"),
    Committed("committed"),
    RolledBack("rolled_back"),
    CommittedFinalized("committed_finalized"),
    RolledBackFinalized("rolled_back_finalized");

    fun canAdvanceTo(next: AlneMexRestoreCrashPhase): Boolean = when (this) {
        Prepared -> next == Mutating || next == RolledBack
        Mutating -> next == PostimageVerified || next == RolledBack
        PostimageVerified -> next == Committed || next == RolledBack
        Committed -> next == CommittedFinalized
        RolledBack -> next == RolledBackFinalized
        CommittedFinalized, RolledBackFinalized -> false
    }

    companion object {
        /**
         * An unknown name counts as journal corruption, e.g. "committed" maps to Committed but
         * "Committed" throws.
         */
        fun fromWireName(value: String): AlneMexRestoreCrashPhase =
            entries.singleOrNull { it.wireName == value } ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
    }
}
