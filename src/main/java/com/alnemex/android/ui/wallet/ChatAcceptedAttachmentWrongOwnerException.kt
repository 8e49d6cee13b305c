/*
 * An IllegalStateException that always carries the same fixed message and takes no arguments.
 */
package com.alnemex.android.ui.wallet

internal class ChatAcceptedAttachmentWrongOwnerException : IllegalStateException("accepted_attachment_wrong_owner")
