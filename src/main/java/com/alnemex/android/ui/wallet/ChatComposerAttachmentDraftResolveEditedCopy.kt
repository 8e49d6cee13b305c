/*
 * Moves an exported edited file into the draft's private storage and points the in-memory draft at
 * it. It first checks that the draft still exists, then copies the export through the store and
 * resolves the visual dimensions for the new copy. Finally it swaps the draft's send URI, edited
 * path, hint and name in the runtime. Once the precondition passes, the exported file is removed
 * on the missing-draft, copy-failure and update paths.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import java.io.File

internal suspend fun resolveEditedCopy(
    exportedFile: File,
    context: Context,
    ownerKey: String,
    mimeType: String,
    draftId: String
): Boolean {
    require(exportedFile.isFile && exportedFile.length() > 0L)
    val store = ChatComposerAttachmentDraftStore(context.applicationContext)
    val draft = ChatComposerAttachmentDraftRuntime.drafts.value[ownerKey].orEmpty()
        .firstOrNull { it.id == draftId }
    if (draft == null) {
        ChatComposerAttachmentDraftRuntime.deleteOwnedDraftFile(exportedFile.absolutePath)
        return false
    }
    val adopted = runCatching {
        store.adoptEditedCopy(draftId, exportedFile, draftFileExtension(exportedFile.name, mimeType))
    }.getOrElse {
        ChatComposerAttachmentDraftRuntime.deleteOwnedDraftFile(exportedFile.absolutePath)
        return false
    }
    val resolved = ChatAttachmentPreparationHint(
        mimeType = mimeType,
        fileName = adopted.file.name
    ).withResolvedVisualDimensions(context.applicationContext, adopted.contentUri)
    // Filled only inside the update lambda, so the superseded copy is known only when the update
    // actually ran.
    var previousEdited: String? = null
    val updated = ChatComposerAttachmentDraftRuntime.update(ownerKey, draftId) {
        previousEdited = it.editedFilePath
        it.copy(
            sendUri = adopted.contentUri.toString(),
            editedFilePath = adopted.file.absolutePath,
            preparationHint = resolved,
            displayName = adopted.file.name
        )
    }
    ChatComposerAttachmentDraftRuntime.deleteOwnedDraftFile(exportedFile.absolutePath)
    if (updated) {
        // The store always names the copy edited-1 plus extension. Previous edited-1.jpg and new
        // edited-1.jpg are the same file, so it is kept. Previous edited-1.png with new
        // edited-1.jpg means the png is deleted.
        previousEdited?.takeIf { it != adopted.file.absolutePath }
            ?.let(ChatComposerAttachmentDraftRuntime::deleteOwnedDraftFile)
    } else {
        // Update returned false, so no draft references the fresh copy and it would otherwise be
        // left on disk.
        ChatComposerAttachmentDraftRuntime.deleteOwnedDraftFile(adopted.file.absolutePath)
    }
    return updated
}
