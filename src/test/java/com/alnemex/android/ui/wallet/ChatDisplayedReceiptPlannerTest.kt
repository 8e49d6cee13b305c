/*
 * Checks which visible messages ChatDisplayedReceiptPlanner.actionsFor plans receipts for, and in
 * what order. A candidate is kept only if its direction is inbound (spaces and case ignored), it
 * belongs to the given conversation, its payload type is not the push-wake type and it is eligible
 * for network receipts. The kept candidates come back oldest first. One without a trigger gets
 * Received and one with the Display trigger gets Read.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.protocol.AlneMexReadReceiptTrigger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatDisplayedReceiptPlannerTest {
    /**
     * By default a candidate qualifies, and each case below changes one field. The tx id is built
     * from the message id.
     */
    private fun candidate(
        id: Long,
        createdAt: Long,
        direction: String = "inbound",
        conversationId: String = "c1",
        payloadType: String = "text/plain",
        trigger: AlneMexReadReceiptTrigger? = null,
        eligible: Boolean = true,
    ) = VisibleReadReceiptCandidate(
        message = MessageEntity(id, conversationId, "kaspa:qpeer", "hello", payloadType, direction, "tx$id", createdAt),
        parsedPayload = AlneMexChatPayload.parse("hello"),
        readTrigger = trigger,
        networkReceiptEligible = eligible,
    )

    @Test
    fun shownInboundMessagesGetReceiptsOldestFirst() {
        val actions = ChatDisplayedReceiptPlanner.actionsFor(
            "c1",
            listOf(
                candidate(2, 200, trigger = AlneMexReadReceiptTrigger.Display),
                // Direction written with spaces and capitals (a harmless mistake) still counts.
                candidate(1, 100, direction = " Inbound "),
                candidate(3, 50, direction = "outbound"),
                candidate(4, 60, conversationId = "c2"),
                candidate(5, 70, payloadType = "alnemex/push-wake"),
                candidate(6, 80, eligible = false),
            ),
        )
        // Candidates 3 (outbound), 4 (c2), 5 (push-wake) and 6 (not eligible) drop out. That
        // leaves 1 at 100 and 2 at 200, which are ordered 1 then 2 although 2 was listed first.
        assertEquals(listOf(1L, 2L), actions.map { it.message.id })
        assertEquals(
            listOf(AlneMexReadReceiptState.Received, AlneMexReadReceiptState.Read),
            actions.map { it.state },
        )
    }
}
