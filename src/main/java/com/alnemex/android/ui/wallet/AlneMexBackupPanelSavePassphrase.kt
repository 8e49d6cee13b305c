/*
 * Persists the given passphrase through the backup passphrase store, suspending until saving
 * returns.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.backup.AlneMexBackupPassphraseStore

internal suspend fun alneMexBackupPanelSavePassphrase(
    store: AlneMexBackupPassphraseStore,
    cleanPassphrase: String
) {
    store.save(cleanPassphrase)
}
