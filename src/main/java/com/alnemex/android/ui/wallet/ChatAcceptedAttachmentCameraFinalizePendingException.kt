/*
 * An exception with a fixed message signalling that camera finalization is still pending.
 */
package com.alnemex.android.ui.wallet

internal class ChatAcceptedAttachmentCameraFinalizePendingException :
    IllegalStateException("accepted_attachment_camera_finalize_pending")
