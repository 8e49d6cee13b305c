/*
 * Names where captured camera media goes: a direct conversation, or a group id that must not be
 * blank.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity

sealed interface ChatCameraCaptureDestination {
    data class Direct(val conversation: ConversationEntity) : ChatCameraCaptureDestination
    data class Group(val groupId: String) : ChatCameraCaptureDestination {
        init {
            require(groupId.isNotBlank())
        }
    }
}
