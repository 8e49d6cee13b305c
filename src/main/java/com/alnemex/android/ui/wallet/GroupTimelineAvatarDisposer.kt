/*
 * Cleanup run when the group timeline's disposable effect ends: it first drops the avatar
 * interests held under this consumer id, then clears the viewport registration stored under the
 * "group" kind and this group's id.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.TimelinePresentationViewportRegistry
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime

private class GroupTimelineAvatarDisposer(
    private val groupTimelineAvatarConsumerId: String,
    private val group: GroupConversationEntity
) : DisposableEffectResult {
    override fun dispose() {
        AlneMexProfileAvatarSnapshotRuntime.removeInterests(groupTimelineAvatarConsumerId)
        TimelinePresentationViewportRegistry.clear("group", group.groupId)
    }
}
