/*
 * Scopes a shared runtime state to one fixed set of upload ids and one wallet provenance, so
 * callers act only on those rows. Writes pass through a coalescer seeded with the runtime's
 * snapshot when the session is built. replace is synchronized, so coalescing and writing happen as
 * one step per session.
 */
package com.alnemex.android.ui.wallet

class ChatAcceptedAttachmentProgressSession(
    private val runtime: ChatAcceptedAttachmentRuntimeState,
    private val walletProvenance: ChatWalletProvenance,
    private val uploadIds: Set<String>,
    nowMillis: () -> Long
) {
    private val coalescer = ChatAcceptedAttachmentProgressCoalescer(
        initial = runtime.snapshot(uploadIds),
        nowMillis = nowMillis
    )

    fun snapshot(): Map<String, ChatUploadProgressModel> = runtime.snapshot(uploadIds)

    @Synchronized
    fun replace(next: Map<String, ChatUploadProgressModel>) {
        // A null from the coalescer drops this update and leaves the runtime unchanged.
        val accepted = coalescer.coalesce(next) ?: return
        runtime.replaceOwned(
            walletProvenance = walletProvenance,
            uploadIds = uploadIds,
            next = accepted
        )
    }

    fun removeAll() {
        runtime.remove(uploadIds)
    }

    fun retainCompletedHandoffs() {
        runtime.retainCompletedOwned(walletProvenance, uploadIds)
    }

    fun removeCompletedHandoff(uploadId: String, completionGeneration: Long) {
        // Ids outside this session are ignored, so it never removes rows it does not hold.
        if (uploadId !in uploadIds) return
        runtime.removeCompletedOwned(walletProvenance, uploadId, completionGeneration)
    }

    /** Hides this session's upload rows once its worker was cancelled. */
    fun cancel() {
        uploadIds.forEach(runtime::hideForCancellation)
    }

    /** Marks an owned upload as sending [totalBytes] from the start. */
    fun noteProgressSendAttempt(uploadId: String, totalBytes: Long) {
        if (uploadId !in uploadIds) return
        // Hands over snapshot and replace as callbacks, so any write it makes goes through the
        // coalescer.
        updateUploadProgress(uploadId, 0L, totalBytes, ChatUploadPhase.Uploading, null, ::snapshot, ::replace)
    }
}
