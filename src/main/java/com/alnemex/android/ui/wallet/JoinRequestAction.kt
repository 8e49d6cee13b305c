/*
 * Captures what a group join request needs (the raw input, its earlier preview and an ingress
 * operation id) and, when invoked, passes them to the use case and returns the enqueued action.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinPreview

private class JoinRequestAction(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val input: String,
    private val preview: GroupsFastFeedJoinPreview,
    private val ingressOperationId: String
) {
    suspend operator fun invoke(): EnqueuedGroupAction {
        return groupMessagingUseCase.requestGroupJoin(
            input = input,
            preview = preview,
            ingressOperationId = ingressOperationId
        )
    }
}
