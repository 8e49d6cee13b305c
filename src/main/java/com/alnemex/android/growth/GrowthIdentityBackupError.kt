/*
 * Failure reasons for password checks, journal and owner validation, identity creation and backup.
 * Each carries a fixed snake_case wireName, separate from the constant's name.
 */
package com.alnemex.android.growth

enum class GrowthIdentityBackupError(val wireName: String) {
    PasswordTooShort("password_too_short"),
    PasswordMismatch("password_mismatch"),
    InvalidJournal("invalid_journal"),
    WalletOwnerChanged("wallet_owner_changed"),
    WalletAuthorityUnavailable("wallet_authority_unavailable"),
    ExistingIdentityNotOwnedBySetup("existing_identity_not_owned_by_setup"),
    IdentityCreationFailed("identity_creation_failed"),
    BackupUnavailable("backup_unavailable"),
    BackupFailed("backup_failed"),
}
