/*
 * Lists and deletes backup files in the default MediaStore backup folder. listBackups runs only
 * when supportsScopedMediaStoreBackupDeletion(sdkInt) passes. It queries the external Files
 * collection by relative path and name suffix, drops directories and names that
 * isAlneMexBackupFileName rejects, and builds each entry's content URI from its _ID. delete takes
 * one of those entries.
 */
package com.alnemex.android.backup

import android.content.ContentResolver
import android.content.ContentUris
import android.provider.DocumentsContract
import android.provider.MediaStore

internal class MediaStoreBackupDeletionTarget(
    private val contentResolver: ContentResolver,
    private val sdkInt: Int,
) : AlneMexBackupDeletionTargetAccess {
    override val target = AlneMexBackupDeletionTarget.DefaultMediaStore

    override fun listBackups(): List<AlneMexBackupDeletionEntry> {
        // check throws IllegalStateException with this message, so unsupported SDK levels fail
        // instead of returning an empty list.
        check(supportsScopedMediaStoreBackupDeletion(sdkInt)) {
            "backup_delete_legacy_media_store_scope_unverifiable"
        }
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        val relative = defaultMediaStoreBackupRelativePath
        // Both path forms are bound, so a path like a/b/ matches rows stored as a/b/ or as a/b.
        val selection = "(${MediaStore.MediaColumns.RELATIVE_PATH} = ? OR " +
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ?) AND " +
            "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"
        val arguments = arrayOf(
            relative,
            relative.trimEnd('/'),
            "%.alnemex-backup",
        )
        // A null cursor throws rather than reading as "no backups".
        contentResolver.query(collection, projection, selection, arguments, null)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val entries = mutableListOf<AlneMexBackupDeletionEntry>()
            while (cursor.moveToNext()) {
                val displayName = cursor.getString(nameColumn).orEmpty()
                val mimeType = cursor.getString(mimeColumn).orEmpty()
                // Directories are skipped even when named like a backup, and isAlneMexBackupFileName
                // makes the exact name check.
                if (mimeType != DocumentsContract.Document.MIME_TYPE_DIR &&
                    isAlneMexBackupFileName(displayName)
                ) {
                    val uri = ContentUris.withAppendedId(collection, cursor.getLong(idColumn))
                    entries += AlneMexBackupDeletionEntry(uri, displayName)
                }
            }
            return entries
        } ?: throw IllegalStateException("backup_delete_media_store_query_unavailable")
    }

    /**
     * Returns true only when exactly one row was removed; a count of 0 means nothing was deleted.
     */
    override fun delete(entry: AlneMexBackupDeletionEntry): Boolean =
        contentResolver.delete(entry.uri, null, null) == 1
}
