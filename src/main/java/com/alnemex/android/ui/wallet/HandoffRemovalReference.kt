/*
 * A two-argument function object that passes an upload id and generation straight to the session's
 * removeCompletedHandoff.
 */
package com.alnemex.android.ui.wallet

private class HandoffRemovalReference(
    private val session: ChatAcceptedAttachmentProgressSession,
) : (String, Long) -> Unit {
    override fun invoke(uploadId: String, generation: Long) {
        session.removeCompletedHandoff(uploadId, generation)
    }
}
