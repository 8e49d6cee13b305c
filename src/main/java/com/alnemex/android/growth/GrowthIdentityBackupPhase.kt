/*
 * Lists the stages of the identity backup flow, each with a fixed string name that fromWireName
 * maps back to the stage.
 */
package com.alnemex.android.growth

enum class GrowthIdentityBackupPhase(val wireName: String) {
    Idle("idle"),
    CreatingIdentity("creating_identity"),
    BackupPending("backup_pending"),
    WritingBackup("writing_backup"),
    Finishing("finishing"),
    Complete("complete"),
    IdentityFailed("identity_failed"),
    BackupUnavailable("backup_unavailable"),
    BackupFailed("backup_failed"),
    ;

    companion object {
        /**
         * Returns null for a null or unmatched name instead of throwing; matching is exact and
         * case-sensitive.
         */
        fun fromWireName(raw: String?): GrowthIdentityBackupPhase? =
            entries.firstOrNull { it.wireName == raw }
    }
}
