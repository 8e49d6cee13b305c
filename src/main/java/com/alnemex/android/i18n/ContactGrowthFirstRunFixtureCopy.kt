/*
 * Holds one locale's first-run text as a key-to-string map and exposes some of those keys as named
 * properties, each reading through value() on every access. Instances come only from create(),
 * which copies the given map so later changes to the caller's map don't reach the instance; the
 * loader in ContactGrowthFirstRunFixtureText is the caller shown.
 */
package com.alnemex.android.i18n

class ContactGrowthFirstRunFixtureCopy private constructor(
    val localeId: String,
    private val values: Map<String, String>,
) {
    /**
     * Each getter looks its key up on every read, and an absent key makes it throw rather than
     * return empty text, so a new property needs its key present in every locale's map.
     */
    val identityCreateTitle: String get() = value("growth_identity_create_title")
    val identityCreateBody: String get() = value("growth_identity_create_body")
    val identityCreateAction: String get() = value("growth_identity_create_action")
    val restoreAction: String get() = value("growth_identity_restore_action")
    val restoreTitle: String get() = value("growth_identity_restore_title")
    val restoreWalletSeedAction: String get() = value("growth_identity_restore_wallet_seed_action")
    val restoreAlneMexBackupAction: String get() = value("growth_identity_restore_alnemex_backup_action")
    val restoreBackAction: String get() = value("growth_identity_restore_back_action")
    val createBackupAction: String get() = value("growth_identity_quick_create_backup_action")
    val advancedAction: String get() = value("growth_identity_quick_advanced_action")
    val assuranceNoPhone: String get() = value("growth_identity_quick_assurance_no_phone")
    val assuranceNoEmail: String get() = value("growth_identity_quick_assurance_no_email")
    val assuranceNoProfile: String get() = value("growth_identity_quick_assurance_no_profile")
    val progressCreate: String get() = value("growth_identity_quick_progress_create")
    val progressPrepare: String get() = value("growth_identity_quick_progress_prepare")
    val progressWrite: String get() = value("growth_identity_quick_progress_write")
    val progressFinish: String get() = value("growth_identity_quick_progress_finish")
    val progressComplete: String get() = value("growth_identity_quick_progress_complete")
    val retry: String get() = value("growth_identity_quick_retry")
    val backupFailed: String get() = value("growth_identity_quick_backup_failed")
    val identityFailed: String get() = value("growth_identity_quick_identity_failed")
    val advancedTitle: String get() = value("growth_identity_quick_advanced_title")
    val password: String get() = value("growth_identity_quick_backup_password")
    val passwordConfirm: String get() = value("growth_identity_quick_backup_password_confirm")
    val passwordHint: String get() = value("growth_identity_quick_backup_password_hint")
    val passwordMismatch: String get() = value("growth_identity_quick_backup_password_mismatch")
    val destination: String get() = value("growth_identity_quick_backup_destination")
    val destinationDefault: String get() = value("growth_identity_quick_backup_destination_default")
    val changeDestination: String get() = value("growth_identity_quick_backup_change_destination")
    val storagePermission: String get() = value("growth_identity_quick_backup_storage_permission")
    /**
     * Right-to-left only for the exact id "ar"; any other id, including a regional form such as
     * "ar-EG", gives false.
     */
    val isRtl: Boolean get() = localeId == "ar"

    /**
     * Throws IllegalStateException when the key is absent; maps built by the loader hold every key
     * of its keys list with non-blank text, so the properties above don't reach this for those
     * instances.
     */
    internal fun value(key: String): String = values[key] ?: error("Required value was null.")

    /**
     * Returns a fresh copy, so callers can't change the values the properties read.
     */
    internal fun allValues(): Map<String, String> = values.toMap()

    companion object {
        internal fun create(
            localeId: String,
            values: Map<String, String>,
        ): ContactGrowthFirstRunFixtureCopy = ContactGrowthFirstRunFixtureCopy(localeId, values.toMap())
    }
}
