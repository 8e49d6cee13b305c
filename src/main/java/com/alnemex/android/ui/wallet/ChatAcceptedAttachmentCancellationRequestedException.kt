/*
 * An exception with a fixed message signalling a requested attachment cancellation.
 */
package com.alnemex.android.ui.wallet

internal class ChatAcceptedAttachmentCancellationRequestedException :
    IllegalStateException("accepted_attachment_cancelled")
