/*
 * Bundles one chat message's expected receipt outcome: payload kind, received-receipt flag,
 * display action, attachment plan and ordered smoke steps.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexChatPayloadKind

data class ChatReceiptRegressionExpectation(
    val kind: AlneMexChatPayloadKind,
    val sendsReceivedAfterInboundSync: Boolean,
    val displayAction: ChatReceiptStateAction?,
    val attachmentPlan: AttachmentInteractionPlan,
    val smokeSteps: List<ChatReceiptSmokeStep>,
)
