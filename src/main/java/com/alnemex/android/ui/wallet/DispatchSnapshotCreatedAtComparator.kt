/*
 * Compares drafts by createdAtMillis, earlier first; ties give zero, so a stable sort leaves them
 * in input order.
 */
package com.alnemex.android.ui.wallet

private class DispatchSnapshotCreatedAtComparator :
    Comparator<ChatComposerAttachmentDraft> {
    override fun compare(
        first: ChatComposerAttachmentDraft,
        second: ChatComposerAttachmentDraft,
    ): Int = compareValues(first.createdAtMillis, second.createdAtMillis)
}
