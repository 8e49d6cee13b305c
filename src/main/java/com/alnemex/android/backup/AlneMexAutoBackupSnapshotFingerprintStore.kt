/*
 * Stores one canonical backup fingerprint string in private shared preferences. load returns null
 * until persist has written a value. persist commits synchronously and throws
 * IllegalStateException when the commit reports failure.
 */
package com.alnemex.android.backup

import android.content.Context
import android.content.SharedPreferences

internal class AlneMexAutoBackupSnapshotFingerprintStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): String? = prefs.getString(keyFingerprint, null)

    fun persist(fingerprint: String) {
        val written = prefs.edit()
            .putString(keyFingerprint, fingerprint)
            .commit()
        check(written) { "Canonical backup fingerprint could not be persisted." }
    }

    companion object {
        const val prefsName = "alnemex_auto_backup_snapshot_fingerprint_v1"
        private const val keyFingerprint = "canonical_sha256"
    }
}
