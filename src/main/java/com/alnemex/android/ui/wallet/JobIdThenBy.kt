/*
 * Wraps a manifest comparator, and when it reports a tie, orders by updatedAtMillis ascending, so
 * the older manifest comes first.
 */
package com.alnemex.android.ui.wallet

class UpdatedAtThenBy(
    private val previous: Comparator<ChatAcceptedAttachmentRecoveryManifest>,
) : Comparator<ChatAcceptedAttachmentRecoveryManifest> {
    override fun compare(
        a: ChatAcceptedAttachmentRecoveryManifest,
        b: ChatAcceptedAttachmentRecoveryManifest,
    ): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) {
            previousResult
        } else {
            // For example, 1000 against 2000 yields a negative result, so the manifest updated at
            // 1000 sorts first.
            compareValues(a.updatedAtMillis, b.updatedAtMillis)
        }
    }
}
