/*
 * Callback that casts its receiver to the voice session state and reports permission denial.
 */
package com.alnemex.android.ui.wallet

internal class BindAlneMexAttachmentVoiceComposerPermissionDenied(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as AlneMexAttachmentVoiceSessionState).onPermissionDenied()
    }
}
