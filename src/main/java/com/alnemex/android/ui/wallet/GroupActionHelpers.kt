package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the outbox rows of an enqueued group action. Progress shows in groupActionStatus and, when
 * the action names a group, in that group's status. A failed send throws, so callers' catch blocks
 * report it.
 */
internal suspend fun broadcastGroupAction(
    contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    groupActionStatus: MutableState<in String>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    action: EnqueuedGroupAction,
) {
    val groupId = action.group?.groupId
    val summary = withContext(Dispatchers.IO) {
        contentOutboxBroadcastUseCase.broadcast(action.outboxMessages, action.wallet, onStatus = { status ->
            groupActionStatus.value = status
            groupId?.let { setGroupChatStatus(groupChatStatusByGroupId, it, status) }
        })
    }
    if (summary.finalStatus == "failed") error("Group action broadcast failed.")
    groupId?.let { setGroupChatStatus(groupChatStatusByGroupId, it, null) }
}

internal fun setGroupActionStatus(groupActionStatus: MutableState<in String>, message: String) {
    groupActionStatus.value = message
}

internal fun setGroupMessageDraft(groupMessageDraft: MutableState<String>, value: String) {
    groupMessageDraft.value = value
}

/** The message shown when a join preview or join request fails. */
internal fun groupJoinActionErrorMessage(error: Throwable): String =
    localizedUiError(error, "Gruppenbeitritt fehlgeschlagen.")

internal fun setGroupAvatarImagePath(groupAvatarImagePath: MutableState<String>, path: String) {
    groupAvatarImagePath.value = path
}

/** The group status shown when a group send fails. */
internal fun localizedGroupSendError(context: Context, throwable: Throwable): String =
    localizedWalletActionError(throwable)

/** Leaves the open conversation and shows the group, without a pending jump. */
internal fun openGroupRoute(
    onCloseConversation: () -> Unit,
    selectedGroupJumpEventId: MutableState<String?>,
    selectedGroupId: MutableState<String?>,
    groupId: String,
) {
    onCloseConversation()
    selectedGroupJumpEventId.value = null
    selectedGroupId.value = groupId
}

/** The group's display title: the canonical name of a support group, else the hint, else the fallback. */
internal fun groupPresentationTitle(groupId: String, titleHint: String?, fallback: String): String =
    AlneMexSupportGroupPresentationPolicy.canonicalGroupName(groupId, titleHint)
        ?: titleHint?.trim()?.takeIf { it.isNotEmpty() }
        ?: fallback

internal fun readGroupOwnSendScrollGeneration(groupOwnSendScrollGeneration: MutableState<Long>): Long =
    groupOwnSendScrollGeneration.value

internal fun writeGroupOwnSendScrollGeneration(groupOwnSendScrollGeneration: MutableState<Long>, generation: Long) {
    groupOwnSendScrollGeneration.value = generation
}

internal fun writeGroupOwnSendScrollToken(
    groupOwnSendScrollToken: MutableState<GroupOwnSendScrollToken?>,
    token: GroupOwnSendScrollToken?,
) {
    groupOwnSendScrollToken.value = token
}

internal fun readGroupReplyTarget(groupReplyTarget: MutableState<GroupMessageEntity?>): GroupMessageEntity? =
    groupReplyTarget.value

internal fun writeGroupReplyTarget(groupReplyTarget: MutableState<GroupMessageEntity?>, target: GroupMessageEntity?) {
    groupReplyTarget.value = target
}

/** Saves the cropped image as a new group avatar file and returns its path. */
internal fun saveGroupAvatarImage(
    profileStore: AlneMexProfileStore,
    avatarUri: Uri,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
): String = profileStore.saveAvatarImageFromUri(
    avatarId = "group-avatar-${System.currentTimeMillis()}",
    uri = avatarUri,
    zoom = zoom,
    offsetX = offsetX,
    offsetY = offsetY,
)
