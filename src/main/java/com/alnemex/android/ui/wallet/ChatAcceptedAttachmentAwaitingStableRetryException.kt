/*
 * An exception with a fixed message marking an accepted attachment that is awaiting a stable
 * retry.
 */
package com.alnemex.android.ui.wallet

internal class ChatAcceptedAttachmentAwaitingStableRetryException :
    IllegalStateException("accepted_attachment_awaiting_stable_retry")
