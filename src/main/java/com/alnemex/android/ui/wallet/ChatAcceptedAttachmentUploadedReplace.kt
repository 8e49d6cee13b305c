/*
 * Replaces a progress session's uploaded-progress map with the given snapshot through replace.
 */
package com.alnemex.android.ui.wallet

private fun ChatAcceptedAttachmentProgressSession.replaceUploadedProgress(
    snapshot: Map<String, ChatUploadProgressModel>
) {
    replace(snapshot)
}
