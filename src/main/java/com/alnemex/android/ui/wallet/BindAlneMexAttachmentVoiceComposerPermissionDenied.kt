package com.alnemex.android.ui.wallet

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument function reference bound to a session; invoking it calls onPermissionDenied on
 * that receiver.
 */
private class BindAlneMexAttachmentVoiceComposerPermissionDenied(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    AlneMexAttachmentVoiceSessionState::class.java,
    "onPermissionDenied",
    "onPermissionDenied()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (receiver as AlneMexAttachmentVoiceSessionState).onPermissionDenied()
    }
}
