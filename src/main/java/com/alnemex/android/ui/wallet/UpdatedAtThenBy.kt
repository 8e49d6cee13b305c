/*
 * Puts manifests in newest-first order by comparing updatedAtMillis with the two operands swapped.
 */
package com.alnemex.android.ui.wallet

// Most recently updated manifests first.
class UpdatedAtDescending : java.util.Comparator<ChatAcceptedAttachmentRecoveryManifest> {
    /**
     * With a at 5000 and b at 3000, the result is negative, so a comes first.
     */
    override fun compare(
        a: ChatAcceptedAttachmentRecoveryManifest,
        b: ChatAcceptedAttachmentRecoveryManifest,
    ): Int = compareValues(b.updatedAtMillis, a.updatedAtMillis)
}
