/*
 * Bundles the callbacks that fullscreen media actions invoke on a group message. Only saving also
 * receives the message's timeline presentation entity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity

internal data class GroupFullscreenMediaActions(
    val onReply: (GroupMessageEntity) -> Unit,
    val onReact: (GroupMessageEntity) -> Unit,
    val onSave: (GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit,
    val onDeleteForEveryone: (GroupMessageEntity) -> Unit
)
