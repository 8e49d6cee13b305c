package com.alnemex.android.backup

/** Portable backups are sealed with a passphrase, device backups with this device's keystore. */
enum class AlneMexBackupProtection {
    Portable,
    Device,
}
