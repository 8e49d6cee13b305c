/*
 * Returns the progress session's snapshot() as its uploaded-progress map, keyed by string.
 */
package com.alnemex.android.ui.wallet

private fun ChatAcceptedAttachmentProgressSession.snapshotUploadedProgress():
    Map<String, ChatUploadProgressModel> = snapshot()
