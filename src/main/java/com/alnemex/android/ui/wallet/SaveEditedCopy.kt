/*
 * Saves the live editor document as an edited copy of the draft. It exports the document on the IO
 * dispatcher, then hands the exported file and MIME type to the draft runtime. Only the two
 * failure paths clear isSaving; on success onSaved runs and the flag stays true.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEditedCopy(
    context: Context,
    draft: ChatComposerAttachmentDraft,
    onSaved: () -> Unit,
    liveDocument: MutableState<DraftEditorDocument>,
    isSaving: MutableState<Boolean>,
) {
    // Any failure while exporting is treated as "nothing to save".
    val export = runCatching {
        withContext(Dispatchers.IO) {
            exportDraftEditCopy(
                context = context.applicationContext,
                draft = draft,
                document = liveDocument.value,
            )
        }
    }.getOrNull()
    if (export == null) {
        isSaving.value = false
        return
    }
    val saved = ChatComposerAttachmentDraftRuntime.updateEditedCopy(
        context = context.applicationContext,
        ownerKey = draft.ownerKey,
        draftId = draft.id,
        exportedFile = export.file,
        mimeType = export.mimeType,
    )
    // A false result from the runtime is handled like a failed export: nothing is saved and the
    // button is re-enabled.
    if (saved) {
        onSaved()
    } else {
        isSaving.value = false
    }
}
