/*
 * Binds a use case and a join-code input, so invoking the object later suspends and returns that
 * input's preview.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinPreview

private class JoinPreviewFetch(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val input: String
) {
    suspend operator fun invoke(): GroupsFastFeedJoinPreview {
        return groupMessagingUseCase.previewJoinCode(input)
    }
}
