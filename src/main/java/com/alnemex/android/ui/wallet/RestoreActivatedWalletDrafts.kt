/*
 * Loads a wallet's saved drafts on the IO dispatcher, keeping drafts that were never dispatched
 * and clearing dispatch ids whose upload was not accepted.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreActivatedWalletDrafts(
    walletProvenance: ChatWalletProvenance?,
    appContext: Context?,
): List<ChatComposerAttachmentDraft> = withContext(Dispatchers.IO) {
    // Without provenance nothing is restored.
    val provenance = walletProvenance ?: return@withContext emptyList()
    val context = appContext!!
    val restoreStore = ChatComposerAttachmentDraftStore(context)
    val acceptedIds = runCatching { ChatAcceptedAttachmentRecoveryStore(context).allUploadIds() }
        .getOrNull()
    restoreStore.restoreRecords(provenance).mapNotNull { record ->
        val dispatchUploadId = record.dispatchUploadId
        when {
            dispatchUploadId == null -> record.draft
            // Dropped when accepted ids are unreadable or contain this upload: with ids {u1}, a
            // record dispatched as u1 is dropped, one as u2 is cleared and kept.
            acceptedIds == null || acceptedIds.contains(dispatchUploadId) -> null
            else -> {
                // The upload was never accepted: drop its dispatch id and keep the draft.
                val cleared = record.draft.copy(dispatchUploadId = null)
                ChatComposerAttachmentVoiceDependencyWorker.cancelForMediaUploadId(context, dispatchUploadId)
                restoreStore.persist(cleared)
                cleared
            }
        }
    }
}
