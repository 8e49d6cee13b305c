/*
 * Copies each archive candidate into the draft store as a Ready draft for one owner, adds the
 * drafts to the shared in-memory draft map, and returns their ids. The work goes through
 * runAtomicComposerArchiveBatch with three callbacks: one prepares each stored draft, one persists
 * and publishes the batch, and one removes given drafts from the map and deletes their stored
 * copies. Publishing is refused when the active wallet provenance differs from the one passed in.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

private suspend fun stageArchiveSourceIds(
    appContext: Context,
    candidates: List<ChatComposerArchiveStageCandidate>,
    normalizedOwner: String,
    provenance: ChatWalletProvenance,
): List<String> {
    val store = ChatComposerAttachmentDraftStore(appContext)
    // One timestamp serves the whole batch, and each draft adds its sourceIndex to it. Candidates
    // at indexes 0 and 2 get stagedAt and stagedAt+2, which keeps their creation order.
    val stagedAt = System.currentTimeMillis()
    val persisted = runAtomicComposerArchiveBatch(
        candidates = candidates,
        preparePersisted = { candidate ->
            val source = store.copySource(
                draftId = candidate.draftId,
                uri = candidate.sourceUri,
                extension = draftFileExtension(
                    candidate.preparationHint.fileName,
                    candidate.preparationHint.mimeType,
                ),
            )
            val hint = candidate.preparationHint.withResolvedVisualDimensions(
                context = appContext,
                uri = source.contentUri,
            )
            ChatComposerAttachmentDraft(
                id = candidate.draftId,
                ownerKey = normalizedOwner,
                sourceUri = source.contentUri.toString(),
                sendUri = source.contentUri.toString(),
                sourceFilePath = source.file.absolutePath,
                preparationHint = hint,
                kind = draftKind(hint),
                displayName = hint.fileName,
                caption = "",
                walletProvenance = provenance,
                replySnapshot = null,
                createdAtMillis = stagedAt + candidate.sourceIndex,
                phase = ChatComposerAttachmentDraftPhase.Ready,
            )
        },
        publishPersisted = { drafts ->
            check(ChatComposerAttachmentDraftRuntime.activeWalletProvenance == provenance) {
                "composer_archive_wallet_changed"
            }
            drafts.forEach { store.persist(it) }
            // The wallet may have switched while the drafts were being persisted.
            synchronized(ChatComposerAttachmentDraftRuntime.lock) {
                check(ChatComposerAttachmentDraftRuntime.activeWalletProvenance == provenance) {
                    "composer_archive_wallet_changed"
                }
                // The map is read and replaced inside the same lock block. The new drafts are
                // appended after the owner's existing ones, and other owners' entries are left
                // untouched.
                val current = ChatComposerAttachmentDraftRuntime._drafts.value
                ChatComposerAttachmentDraftRuntime._drafts.value = current +
                    (normalizedOwner to (current[normalizedOwner].orEmpty() + drafts))
            }
        },
        rollbackPublished = { rolledBack ->
            val ids = rolledBack.map { it.draftId }.toSet()
            synchronized(ChatComposerAttachmentDraftRuntime.lock) {
                val current = ChatComposerAttachmentDraftRuntime._drafts.value
                // Only the rolled-back ids are filtered out of this owner's list. If nothing
                // remains, the owner's key is dropped from the map instead of being kept with an
                // empty list.
                val remaining = current[normalizedOwner].orEmpty().filterNot { it.id in ids }
                ChatComposerAttachmentDraftRuntime._drafts.value = if (remaining.isEmpty()) {
                    current - normalizedOwner
                } else {
                    current + (normalizedOwner to remaining)
                }
            }
            rolledBack.forEach { store.delete(it.draftId) }
        },
    )
    // Only the ids of the drafts returned by the batch are handed back.
    return persisted.map { it.id }
}
