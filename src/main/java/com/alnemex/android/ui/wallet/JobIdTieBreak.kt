/*
 * Wraps a manifest comparator and, only when it reports a tie, orders the two manifests by jobId
 * ascending.
 */
package com.alnemex.android.ui.wallet

class JobIdThenBy(
    private val previous: Comparator<ChatAcceptedAttachmentRecoveryManifest>,
) : Comparator<ChatAcceptedAttachmentRecoveryManifest> {
    override fun compare(
        a: ChatAcceptedAttachmentRecoveryManifest,
        b: ChatAcceptedAttachmentRecoveryManifest,
    ): Int {
        val previousResult = previous.compare(a, b)
        // A nonzero result from the wrapped comparator is returned unchanged.
        return if (previousResult != 0) previousResult else compareValues(a.jobId, b.jobId)
    }
}
