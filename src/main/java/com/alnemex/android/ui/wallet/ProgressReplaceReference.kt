/*
 * A one-argument function object that hands a whole string-keyed upload-progress map to the
 * session's replace.
 */
package com.alnemex.android.ui.wallet

private class ProgressReplaceReference(
    private val session: ChatAcceptedAttachmentProgressSession,
) : (Map<String, ChatUploadProgressModel>) -> Unit {
    override fun invoke(value: Map<String, ChatUploadProgressModel>) {
        session.replace(value)
    }
}
