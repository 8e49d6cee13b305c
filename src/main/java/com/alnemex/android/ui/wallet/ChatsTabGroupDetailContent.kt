/*
 * Renders the detail screen of one selected group chat by building a single
 * GroupConversationDetail call. Its data comes from ChatsTabState, the avatar maps, the
 * presentation states and snapshot, and several shared MutableState holders. User events leave in
 * three ways: straight to a ChatsTabCallbacks member, by writing one of the shared MutableState
 * holders (reaction target, scanner dialog flag, handled send generations, preferences), or
 * through a coroutine that stores the group read cursor and may then send read receipts. The class
 * keeps no state of its own, so each invoke rebuilds the screen from what it holds.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.db.GroupAvatarPresentationRenderModel
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.profile.KnsProfileInfo

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Every lambda built below refers to selectedGroup, a val, so the group they act on is fixed when
 * the instance is constructed. The MutableState holders are shared with other code. Reads of their
 * value made while building the call register with Compose, so a change to them recomposes this
 * content.
 */
internal class ChatsTabGroupDetailContent(
    private val sqlGroupAvatarsById: Map<String, GroupAvatarPresentationRenderModel>,
    private val selectedGroup: GroupConversationEntity,
    private val columnScope: ColumnScope,
    private val chatsTabState: ChatsTabState,
    private val sqlRemoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    private val ownReplySenderVisual: ChatReplySenderVisual,
    private val ownGroupSenderDisplayName: String,
    private val groupPresentationState: StableTimelinePresentationState,
    private val groupMediaArchivePresentationState: StableTimelinePresentationState,
    private val groupPresentationSnapshot: TimelinePresentationSnapshot,
    private val handledGroupOwnSendGenerationByIdState: MutableState<Map<String, Long>>,
    private val chatsTabCallbacks: ChatsTabCallbacks,
    private val scope: CoroutineScope,
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val localDatabase: AlneMexDatabase,
    private val chatListPreferencesState: MutableState<ChatListPreferences>,
    private val appContext: Context,
    private val showContactInviteScannerDialogState: MutableState<Boolean>,
    private val knsProfilesByAddressState: MutableState<Map<String, KnsProfileInfo>>,
    private val groupReactionTargetState: MutableState<GroupMessageEntity?>
) {

    /**
     * As an operator function the instance can be called like a composable, for example
     * content(uploads). The visible uploads list is the only input per call, and it is passed on
     * unchanged as activeUploads.
     */
    @Composable
    operator fun invoke(visibleActiveUploads: List<ChatUploadProgressModel>) {
                                // The lookup key is the group id trimmed and lowercased with
                                // Locale.US, so " AbC " finds the entry stored under "abc", and
                                // locale-specific casing rules cannot change the key. Lookups into
                                // chatListPreferencesState below use the raw groupId, not this
                                // normalized form.
                                val sqlGroupAvatar = sqlGroupAvatarsById[selectedGroup.groupId.trim().lowercase(Locale.US)]
                                // Avatar emoji falls back in order: the SQL avatar row, then the
                                // entity's own avatarEmoji, then the preference label. The image
                                // path comes only from preferences, and the bitmap only from the
                                // SQL entry. Messages count as ready only when both the tab's
                                // timeline flag and the snapshot are ready. A group missing from
                                // the handled-generation map reads as 0L. Marking a generation
                                // assigns a new map, so {a→3} plus (a to 5) becomes {a→5} while
                                // other groups keep their entries.
                                GroupConversationDetail(
                                    modifier = with(columnScope) { Modifier.weight(1f) },
                                    conversation = selectedGroup,
                                    readCursor = chatListPreferencesState.value.groupReadCursor(selectedGroup.groupId),
                                    avatarEmojiOverride = sqlGroupAvatar?.row?.avatarEmoji ?: selectedGroup.avatarEmoji ?: chatListPreferencesState.value.groupAvatarLabel(selectedGroup.groupId),
                                    avatarImagePathOverride = chatListPreferencesState.value.groupAvatarImagePath(selectedGroup.groupId),
                                    avatarBitmapOverride = sqlGroupAvatar?.avatarBitmap,
                                    ownWallet = chatsTabState.wallet,
                                    contacts = chatsTabState.contacts,
                                    contactRequests = chatsTabState.contactRequests,
                                    knsProfilesByAddress = knsProfilesByAddressState.value,
                                    remoteAvatarsByAddress = sqlRemoteAvatarsByAddress,
                                    ownReplySenderVisual = ownReplySenderVisual,
                                    ownSenderDisplayName = ownGroupSenderDisplayName,
                                    participants = chatsTabState.selectedGroupParticipants,
                                    messages = chatsTabState.selectedGroupMessages,
                                    messagePresentationState = groupPresentationState,
                                    mediaArchivePresentationState = groupMediaArchivePresentationState,
                                    messagePresentationReady = chatsTabState.selectedGroupTimelineReady && groupPresentationSnapshot.isReady,
                                    jumpTargetMessageId = chatsTabState.selectedGroupJumpEventId,
                                    ownFreshSendScrollToken = chatsTabState.groupOwnSendScrollToken,
                                    handledOwnFreshSendScrollGeneration = handledGroupOwnSendGenerationByIdState.value[selectedGroup.groupId] ?: 0L,
                                    onMarkOwnFreshSendScrollHandled = { generation ->
                                        handledGroupOwnSendGenerationByIdState.value = handledGroupOwnSendGenerationByIdState.value + (selectedGroup.groupId to generation)
                                    },
                                    joinRequests = chatsTabState.selectedGroupJoinRequests,
                                    activeUploads = visibleActiveUploads,
                                    messageDraft = chatsTabState.groupMessageDraft,
                                    replyTarget = chatsTabState.groupReplyTarget,
                                    editTarget = chatsTabState.groupEditTarget,
                                    isVoiceRecording = chatsTabState.isVoiceRecording,
                                    isVoiceRecordingPaused = chatsTabState.isVoiceRecordingPaused,
                                    voiceRecordingDurationMillis = chatsTabState.voiceRecordingDurationMillis,
                                    hasVoiceDraft = chatsTabState.hasVoiceDraft,
                                    voiceDraftDurationMillis = chatsTabState.voiceDraftDurationMillis,
                                    voiceDraftWaveformBars = chatsTabState.voiceDraftWaveformBars,
                                    isVoiceDraftSending = chatsTabState.isVoiceDraftSending,
                                    isVoiceInputAvailable = chatsTabState.isVoiceInputAvailable,
                                    isBusy = chatsTabState.isBusy,
                                    onUpdateName = { name, avatar ->
                                        chatsTabCallbacks.onUpdateGroupAvatar(selectedGroup, name, avatar)
                                    },
                                    onBack = chatsTabCallbacks.onCloseGroup,
                                    onDraftChanged = chatsTabCallbacks.onGroupMessageDraftChange,
                                    onSend = chatsTabCallbacks.onSendGroupMessage,
                                    onMessagesVisible = { visibleMessages ->
                                        val selectedGroupId = selectedGroup.groupId
                                        val ownAddress = chatsTabState.wallet?.address
                                        val latestMessage = visibleMessages.maxWithOrNull(
                                            compareBy<GroupMessageEntity> { it.createdAtMillis }.thenBy { it.id }
                                        )
                                        val messagesForReceipts = GroupVisibleReadReceiptPolicy.remoteReadCandidates(visibleMessages)
                                        if (latestMessage != null) {
                                            // The latest visible message is chosen by
                                            // createdAtMillis, with id breaking ties: two messages
                                            // at 1000 ms with ids "m1" and "m2" give "m2". An
                                            // empty visible list gives null and skips both storing
                                            // and receipts. The group id and own address are
                                            // captured before launch. UNDISPATCHED runs the body
                                            // on the calling thread up to its first suspension, so
                                            // the store call starts at once instead of after a
                                            // dispatch.
                                            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                                // The cursor is the chosen message's id and time.
                                                // The result provides updated preferences plus the
                                                // markedRead and remoteCursorAccepted flags that
                                                // gate the receipts below.
                                                val storeResult = AlneMexRepository.storeGroupReadCursor(
                                                    context = appContext,
                                                    groupId = selectedGroupId,
                                                    lastReadMessageId = latestMessage.id,
                                                    lastReadMessageMillis = latestMessage.createdAtMillis,
                                                    preferencesStore = chatListPreferencesStore,
                                                    localDatabase = localDatabase
                                                )
                                                // The returned preferences are written whatever the
                                                // flags say. This refreshes the readCursor and the
                                                // preference-based avatar values that invoke reads
                                                // on the next composition.
                                                chatListPreferencesState.value = storeResult.preferences
                                                // Receipts are sent only when all three conditions
                                                // hold: a wallet address was known when the messages
                                                // became visible, the store marked the group read,
                                                // and the remote cursor was accepted. If any one
                                                // fails, only the preference state changes.
                                                if (ownAddress != null && storeResult.markedRead && storeResult.remoteCursorAccepted) {
                                                    // messagesForReceipts comes from
                                                    // GroupVisibleReadReceiptPolicy.remoteReadCandidates
                                                    // over the same visible list, so it can hold more
                                                    // than the single latest message. The separate
                                                    // onMessageReadReceipt path sends for one message
                                                    // using that message's own groupId.
                                                    chatsTabCallbacks.onSendGroupReadReceipts(selectedGroupId, ownAddress, messagesForReceipts)
                                                }
                                            }
                                        }
                                    },
                                    onMessageReadReceipt = { message ->
                                        chatsTabState.wallet?.address?.let { ownAddress ->
                                            chatsTabCallbacks.onSendGroupReadReceipts(message.groupId, ownAddress, listOf(message))
                                        }
                                    },
                                    onReply = chatsTabCallbacks.onGroupReply,
                                    onReact = { message -> groupReactionTargetState.value = message },
                                    onCancelReply = chatsTabCallbacks.onCancelGroupReply,
                                    onEdit = chatsTabCallbacks.onGroupEdit,
                                    onCancelEdit = chatsTabCallbacks.onCancelGroupEdit,
                                    onDeleteForEveryone = chatsTabCallbacks.onDeleteGroupMessageForEveryone,
                                    translationPresentations = chatsTabState.groupTranslationPresentations,
                                    translationPreferences = chatsTabState.groupTranslationPreferences,
                                    canToggleTranslation = chatsTabState.canUseGroupTranslation,
                                    onTranslationPreferencesChange = chatsTabCallbacks.onGroupTranslationPreferencesChange,
                                    onTranslateMessage = chatsTabCallbacks.onTranslateGroupMessage,
                                    onPickImageAttachment = chatsTabCallbacks.onPickGroupImageAttachment,
                                    onPickFileAttachment = chatsTabCallbacks.onPickGroupFileAttachment,
                                    onToggleVoiceRecording = chatsTabCallbacks.onToggleGroupVoiceRecording,
                                    onPlayVoiceDraftPreview = chatsTabCallbacks.onPlayGroupVoiceDraftPreview,
                                    onDiscardVoiceDraft = { chatsTabCallbacks.onDiscardGroupVoiceDraft() },
                                    voicePlaybackState = chatsTabState.voicePlaybackState,
                                    onCycleVoicePlaybackSpeed = chatsTabCallbacks.onCycleVoicePlaybackSpeed,
                                    onOpenVisualAttachment = chatsTabCallbacks.onOpenGroupVisualAttachment,
                                    onUpdateGroup = chatsTabCallbacks.onUpdateGroupParticipants,
                                    onUpdateInviteMode = chatsTabCallbacks.onPublishGroupInviteMode,
                                    onRefreshJoinRequests = chatsTabCallbacks.onRefreshGroupJoinRequests,
                                    onAcceptJoinRequest = chatsTabCallbacks.onAcceptGroupJoinRequest,
                                    onRejectJoinRequest = chatsTabCallbacks.onRejectGroupJoinRequest,
                                    onAcceptInvite = chatsTabCallbacks.onAcceptGroupInvite,
                                    onDeclineInvite = chatsTabCallbacks.onDeclineGroupInvite,
                                    onLeaveGroup = chatsTabCallbacks.onLeaveGroup,
                                    onRejoinGroup = chatsTabCallbacks.onRejoinGroup,
                                    onRequestParticipantContact = chatsTabCallbacks.onRequestGroupParticipantContact,
                                    onAddParticipantContact = { showContactInviteScannerDialogState.value = true }
                                )
    }
}
