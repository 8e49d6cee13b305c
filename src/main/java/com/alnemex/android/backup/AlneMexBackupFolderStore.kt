/*
 * Persists the chosen backup folder's URI and display name in private shared preferences and
 * rebuilds the folder from them. save and clear write both keys together, and load substitutes the
 * default display name whenever none is stored.
 */
package com.alnemex.android.backup

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

internal class AlneMexBackupFolderStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Returns null when the stored URI is absent or only whitespace. A blank stored display name
     * falls back to the default label.
     */
    fun load(): AlneMexBackupFolder? {
        val uri = prefs.getString(folderUriKey, null)?.trim().orEmpty()
        if (uri.isEmpty()) return null
        return AlneMexBackupFolder(
            uri = Uri.parse(uri),
            displayName = prefs.getString(folderDisplayNameKey, null)?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "AlneMex Backups",
        )
    }

    fun save(uri: Uri, displayName: String?) {
        // commit writes synchronously and returns false on failure, unlike apply. This lets the
        // check report a failed write at once.
        val committed = prefs.edit()
            .putString(folderUriKey, uri.toString())
            .putString(folderDisplayNameKey, displayName?.trim().orEmpty().ifBlank { "AlneMex Backups" })
            .commit()
        check(committed) { "Backup-Ordner konnte nicht dauerhaft gespeichert werden." }
    }

    fun clear() {
        // Removes both keys in one edit so the URI and name never disagree. An
        // IllegalStateException is thrown if commit fails.
        val committed = prefs.edit()
            .remove(folderUriKey)
            .remove(folderDisplayNameKey)
            .commit()
        check(committed) { "Backup-Ordner konnte nicht dauerhaft entfernt werden." }
    }

    private companion object {
        /**
         * Renaming the file or keys would leave previously saved folders unreadable.
         */
        const val prefsName = "alnemex_backup_folder_v1"
        const val folderUriKey = "folder_uri"
        const val folderDisplayNameKey = "folder_display_name"
    }
}
