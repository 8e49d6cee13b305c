/*
 * Orders attachment drafts oldest first by createdAtMillis; equal times compare as zero, so stable
 * sorts keep input order.
 */
package com.alnemex.android.ui.wallet

private class ActivateWalletCreatedAtComparator :
    Comparator<ChatComposerAttachmentDraft> {
    override fun compare(
        first: ChatComposerAttachmentDraft,
        second: ChatComposerAttachmentDraft,
    ): Int = compareValues(first.createdAtMillis, second.createdAtMillis)
}
