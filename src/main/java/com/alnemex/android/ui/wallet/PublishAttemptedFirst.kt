package com.alnemex.android.ui.wallet

// Manifests with an item at the PublishAttempted checkpoint sort before the others.
class PublishAttemptedFirst :
    java.util.Comparator<ChatAcceptedAttachmentRecoveryManifest> {
    /**
     * Arguments are swapped because false sorts before true; a manifest with PublishAttempted
     * compares as -1 against one without.
     */
    override fun compare(
        a: ChatAcceptedAttachmentRecoveryManifest,
        b: ChatAcceptedAttachmentRecoveryManifest,
    ): Int = compareValues(
        b.items.any { item ->
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted
        },
        a.items.any { item ->
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted
        },
    )
}
