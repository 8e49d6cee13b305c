/*
 * Lets backup deletion work on a document tree URI through the Storage Access Framework.
 * listBackups queries only the direct children of the tree's root document. It keeps the
 * non-directory entries whose display name passes isAlneMexBackupFileName and returns them with
 * document URIs built under the same tree. delete then removes one such entry by its URI.
 */
package com.alnemex.android.backup

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract

internal class DocumentTreeBackupDeletionTarget(
    private val contentResolver: ContentResolver,
    private val treeUri: Uri,
) : AlneMexBackupDeletionTargetAccess {

    override val target: AlneMexBackupDeletionTarget = AlneMexBackupDeletionTarget.SelectedDocumentTree

    override fun listBackups(): List<AlneMexBackupDeletionEntry> {
        val treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocumentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // use closes the cursor on every path, including when error throws because the provider
        // returned no cursor.
        contentResolver.query(childUri, projection, null, null, null).use { cursor ->
            if (cursor == null) {
                error("backup_delete_document_tree_query_unavailable")
            }
            // getColumnIndexOrThrow throws if the provider omits any requested column.
            val idColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
            return buildList {
                while (cursor.moveToNext()) {
                    // Null names or MIME types become empty strings before the checks below.
                    val displayName = cursor.getString(nameColumn).orEmpty()
                    val mimeType = cursor.getString(mimeColumn).orEmpty()
                    // Skip directories and files that are not AlneMex backups.
                    if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR || !isAlneMexBackupFileName(displayName)) {
                        continue
                    }
                    add(
                        AlneMexBackupDeletionEntry(
                            uri = DocumentsContract.buildDocumentUriUsingTree(
                                treeUri,
                                cursor.getString(idColumn)
                            ),
                            displayName = displayName,
                        )
                    )
                }
            }
        }
    }

    override fun delete(entry: AlneMexBackupDeletionEntry): Boolean {
        // Returns the Boolean from DocumentsContract.deleteDocument unchanged.
        return DocumentsContract.deleteDocument(contentResolver, entry.uri)
    }
}
