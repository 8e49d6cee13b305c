package com.alnemex.android.backup

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlneMexBackupDeletionServiceTest {
    /** A media store holding the rows of the default backup folder; "locked" rows refuse deletion. */
    class MediaFiles : ContentProvider() {
        val rows = mutableMapOf<Long, Triple<String, String, String>>()
        val locked = mutableSetOf<Long>()

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)).apply {
                rows.filter { (_, row) -> row.third == args?.get(0) || row.third == args?.get(1) }
                    .forEach { (id, row) -> addRow(arrayOf<Any>(id, row.first, row.second)) }
            }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            val id = ContentUris.parseId(uri)
            return if (id in locked) 0 else if (rows.remove(id) != null) 1 else 0
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun deletesEveryBackupInTheDefaultFolderAndReportsOneItCouldNot() = runBlocking {
        val media = Robolectric.setupContentProvider(MediaFiles::class.java, MediaStore.AUTHORITY)
        val folder = defaultMediaStoreBackupRelativePath
        media.rows[1L] = Triple("alnemex-20260101.alnemex-backup", "application/octet-stream", folder)
        media.rows[2L] = Triple("alnemex-20260102.ALNEMEX-BACKUP", "application/octet-stream", folder)
        media.rows[3L] = Triple("notes.txt", "text/plain", folder)
        media.rows[4L] = Triple("old.alnemex-backup", DocumentsContract.Document.MIME_TYPE_DIR, folder)
        media.rows[5L] = Triple("elsewhere.alnemex-backup", "application/octet-stream", "Download/")
        media.locked += 2L

        val result = AlneMexBackupDeletionService(RuntimeEnvironment.getApplication()).deleteAllInCurrentTarget()

        assertEquals(AlneMexBackupDeletionTarget.DefaultMediaStore, result.target)
        assertEquals(2, result.discoveredCount)
        assertEquals(1, result.deletedCount)
        assertEquals(1, result.remainingCount)
        assertEquals(listOf(AlneMexBackupDeletionFailureReason.DeleteRejected), result.failures.map { it.reason })
        assertFalse(result.fullyDeleted)
        assertEquals(setOf(2L, 3L, 4L, 5L), media.rows.keys)
    }
}
