/*
 * Ranks drafts ascending by createdAtMillis; drafts created at the same moment compare equal and
 * keep their sorted order.
 */
package com.alnemex.android.ui.wallet

private class MarkDispatchAcceptedCreatedAtComparator :
    Comparator<ChatComposerAttachmentDraft> {
    override fun compare(
        first: ChatComposerAttachmentDraft,
        second: ChatComposerAttachmentDraft,
    ): Int = compareValues(first.createdAtMillis, second.createdAtMillis)
}
