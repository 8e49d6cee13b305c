/*
 * Groups the selected messages and attachments with two bubble-state maps keyed by Long, a
 * selected one and a merged one; initialSnapshotReady defaults to true.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity

internal data class FastConversationUiStreams(
    val selectedMessages: List<FastMessageEntity>,
    val selectedAttachments: List<FastAttachmentEntity>,
    val selectedAttachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    val mergedAttachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    val initialSnapshotReady: Boolean = true,
)
