/*
 * Turns visible read-receipt candidates for one conversation into displayed-receipt actions.
 * actionsFor keeps only eligible inbound messages of that conversation and drops push
 * placeholders. It orders what remains oldest first by creation time and hands each candidate to
 * actionFor. actionFor gets state and trigger from ChatReceiptStatePolicy, and any candidate that
 * yields no action is dropped.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexReadReceiptPayload

internal object ChatDisplayedReceiptPlanner {
    fun actionsFor(
        conversationId: String,
        candidates: List<VisibleReadReceiptCandidate>
    ): List<DisplayedReadReceiptAction> =
        candidates
            .asSequence()
            .filter(VisibleReadReceiptCandidate::networkReceiptEligible)
            .filter { it.message.conversationId == conversationId }
            .filter { it.message.direction.trim().equals("inbound", ignoreCase = true) }
            .filterNot { it.message.isTransientPushPlaceholder() }
            .sortedBy { it.message.createdAtMillis }
            .mapNotNull(::actionFor)
            .toList()

    private fun actionFor(candidate: VisibleReadReceiptCandidate): DisplayedReadReceiptAction? {
        val payload = candidate.parsedPayload
        // A payload that needs its attachment loaded gets no receipt until the attachment is
        // ready. With no read trigger it gets the received-attachment action, and a null from that
        // policy is returned rather than falling through.
        if (AlneMexReadReceiptPayload.requiresAttachmentLoadBeforeReceived(payload)) {
            if (!candidate.attachmentReadyForDisplay) return null
            if (candidate.readTrigger == null) {
                return ChatReceiptStatePolicy.receivedAttachmentAction(payload)
                    ?.let { action ->
                        DisplayedReadReceiptAction(
                            message = candidate.message,
                            parsedPayload = payload,
                            state = action.state,
                            trigger = action.trigger
                        )
                    }
            }
        }
        // Reached by ordinary payloads, and by attachment payloads that are ready and have a read
        // trigger.
        return ChatReceiptStatePolicy.displayedAction(payload, candidate.readTrigger)
            ?.let { action ->
                DisplayedReadReceiptAction(
                    message = candidate.message,
                    parsedPayload = payload,
                    state = action.state,
                    trigger = action.trigger
                )
            }
    }
}

/**
 * True when the trimmed payloadType begins with "alnemex/push-" in any letter case.
 */
internal fun MessageEntity.isTransientPushPlaceholder(): Boolean =
    payloadType.trim().startsWith("alnemex/push-", ignoreCase = true)
