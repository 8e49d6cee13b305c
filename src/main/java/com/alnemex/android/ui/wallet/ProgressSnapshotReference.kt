/*
 * A no-argument function object returning whatever map the session's snapshot call yields.
 */
package com.alnemex.android.ui.wallet

private class ProgressSnapshotReference(
    private val session: ChatAcceptedAttachmentProgressSession,
) : () -> Map<String, ChatUploadProgressModel> {
    override fun invoke(): Map<String, ChatUploadProgressModel> = session.snapshot()
}
