/*
 * Kinds of lifecycle item a restore targets, each with a lowercase wireValue.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupLifecycleRestoreTarget(val wireValue: String) {
    MATERIAL_ONLY("material_only"),
    SCHEDULED_PAYMENT("scheduled_payment"),
    VAULT("vault"),
    INACTIVITY_VAULT("inactivity_vault"),
}
