/*
 * Wraps another manifest comparator and breaks its ties by comparing jobId values in ascending
 * natural order.
 */
package com.alnemex.android.ui.wallet

class JobIdTieBreak(
    private val previous: Comparator<ChatAcceptedAttachmentRecoveryManifest>,
) : Comparator<ChatAcceptedAttachmentRecoveryManifest> {
    override fun compare(
        a: ChatAcceptedAttachmentRecoveryManifest,
        b: ChatAcceptedAttachmentRecoveryManifest,
    ): Int {
        val previousComparison = previous.compare(a, b)
        // When the wrapped comparator returns nonzero, that result is returned and jobId is not
        // compared.
        return if (previousComparison != 0) previousComparison else compareValues(a.jobId, b.jobId)
    }
}
