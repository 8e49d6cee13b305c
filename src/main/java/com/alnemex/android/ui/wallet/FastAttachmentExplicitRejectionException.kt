/*
 * Signals an explicit rejection of a fast attachment, carrying a fixed message string.
 */
package com.alnemex.android.ui.wallet

class FastAttachmentExplicitRejectionException :
    IllegalStateException("accepted_attachment_fast_explicit_rejection")
