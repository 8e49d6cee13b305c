/*
 * Pairs the chosen interaction kind with optional receipt actions, which are null when none apply.
 */
package com.alnemex.android.ui.wallet

data class AttachmentInteractionPlan(
    val kind: AttachmentInteractionKind,
    val receivedAction: ChatReceiptStateAction?,
    val consumedAction: ChatReceiptStateAction?,
)
