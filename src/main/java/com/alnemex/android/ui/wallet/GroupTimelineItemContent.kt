/*
 * Renders one row of the group conversation's lazy timeline, invoked with the item scope, the row
 * index, the composer and change flags. It takes the prepared row at that index, applies the
 * presentation overlay for the row's source key, and wraps the result in the local text-bubble
 * insertion animation. Date, unread-divider and KNS badge rows draw small dedicated composables,
 * while Timeline rows draw a GroupMessageBubble fed from per-message lookup maps captured at
 * construction. Several constructor values are MutableState holders shared with the enclosing
 * screen, and the bubble's callbacks write to them for attachment state, reply navigation and
 * reloading older messages.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelinePresentationSourceKey

import kotlin.jvm.internal.Ref

/**
 * Plain maps, lists and callbacks are fixed when the instance is built, so rows only see newer
 * data through a new instance, whereas the fields ending in Delegate are state holders read or
 * written at the moment a row composes or a callback fires.
 */
private class GroupTimelineItemContent(
    private val items: List<GroupTimelinePreparedRow>,
    private val presentationState: StableTimelinePresentationState,
    private val ownReplySenderVisual: ChatReplySenderVisual?,
    private val groupReplySenderVisualsByAddress: Map<String, ChatReplySenderVisual>,
    private val acceptedContactAddresses: Set<String>,
    private val groupLocalTextBubbleInsertionKeys: Set<String>,
    private val groupLocalTextBubbleInsertionSceneActive: Boolean,
    private val isUserDraggingGroupTimelineDelegate: androidx.compose.runtime.State<Boolean>,
    private val groupReactionsByTargetId: Map<Long, List<WalletChatReactionRow>>,
    private val groupReadReceiptCountsByTargetId: Map<Long, Int>,
    private val joinedParticipantAddresses: Set<String>,
    private val groupReplyPreviewsByMessageId: Map<Long, ChatReplyPreviewUi>,
    private val contactsByAddress: Map<String, ContactsDirectoryEntry>,
    private val knsProfilesByAddress: Map<String, KnsProfileRow>,
    private val ownSenderDisplayName: String,
    private val participantsByAddress: Map<String, AlneMexGroupParticipantEntity>,
    private val detailGroupAttachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    private val translationPresentations: Map<Long, GroupTranslationPresentation?>,
    private val canUseGroupTranslation: Boolean,
    private val onTranslateMessage: (GroupMessageEntity) -> Unit,
    private val walletAddress: String,
    private val onRequestParticipantContact: (GroupParticipantContactRequest) -> Unit,
    private val materializeRemoteGroupVisualPostimage: (String, String) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val database: AlneMexDatabase,
    private val groupAttachmentBubbleStatesDelegate: androidx.compose.runtime.MutableState<Map<Long, AttachmentBubbleState>>,
    private val appContext: android.content.Context,
    private val context: android.content.Context,
    private val voicePlaybackState: VoicePlaybackState,
    private val groupVoicePlaylistTimeline: List<GroupTimelinePreparedRow>,
    private val onReply: (GroupMessageEntity) -> Unit,
    private val onReact: (GroupMessageEntity) -> Unit,
    private val onEdit: (GroupMessageEntity) -> Unit,
    private val onDeleteForEveryone: (GroupMessageEntity) -> Unit,
    private val groupBottomFollowIntentDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val groupTimelineIndexByMessageId: Map<String, Int>,
    private val replyTargetNavigationMessageIdDelegate: androidx.compose.runtime.MutableState<String?>,
    private val replyTargetNavigationGenerationDelegate: androidx.compose.runtime.MutableState<Int>,
    private val groupMessagesByTargetId: Map<String, GroupMessageEntity>,
    private val groupRepository: GroupRepository,
    private val group: GroupConversationEntity,
    private val olderGroupMessagesDelegate: androidx.compose.runtime.MutableState<GroupTimelineSqliteState>,
    private val outboxStatusByEvent: Map<Long, GroupOutboundMessageCell>,
    private val highlightedReplyTargetMessageIdDelegate: androidx.compose.runtime.MutableState<Long?>,
    private val onOpenVisualAttachment: (GroupMessageEntity) -> Unit,
    private val saveGroupAttachmentForFullscreen: Ref.ObjectRef<(AlneMexChatAttachmentFullscreenItem) -> Unit>
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    // The index must lie within items, because the list lookup throws for an index outside it.
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        itemComposer: Composer,
        itemChanges: Int
    ) {
        val item = items[index]
        // The overlay is keyed by source kind and source id together, so rows sharing both values
        // read the same overlay state.
        val presentationKey =
            TimelinePresentationSourceKey(
                item.presentation.sourceKind,
                item.presentation.sourceId
            )
        // Reading the overlay through the delegated State ties this row's composition to that
        // overlay, so an overlay change recomposes the row.
        val presentationOverlay by presentationState.overlayState(presentationKey)
        // The type switch below uses displayItem, the row with the bitmap overlay applied, while
        // the message, sender key and direction are read from the raw item.
        val displayItem = item.withBitmapOverlay(presentationOverlay)
        val groupMessage = item.message
        val senderKey = item.senderAddressKey
        val isOutbound = item.isOutbound
        // Outbound rows use the caller's own reply visual; inbound rows look theirs up by sender
        // key and get null when that address has no entry.
        val replySenderVisual =
            if (isOutbound) {
                ownReplySenderVisual
            } else {
                groupReplySenderVisualsByAddress[senderKey]
            }
        val senderIsAcceptedContact =
            senderKey in acceptedContactAddresses
        // The insertion key is computed from the message id with the same lazy-key function, so
        // only rows whose key is in groupLocalTextBubbleInsertionKeys get animateTextBubble set.
        val localInsertionKey = groupMessageLazyKey(groupMessage.id)
        // The third argument is true when no insertion scene is active or while the user drags the
        // timeline: an active scene with no drag gives false, and every other combination gives
        // true. Reading the drag state's value here makes a drag start or end recompose the row.
        AlneMexLocalTextBubbleInsertionAnimation(
            localInsertionKey,
            animateTextBubble = (localInsertionKey in groupLocalTextBubbleInsertionKeys),
            !groupLocalTextBubbleInsertionSceneActive || isUserDraggingGroupTimelineDelegate.value
        ) {
            // Branches on the overlaid row, so the row kind after the overlay decides which
            // composable draws.
            when (displayItem) {
                is GroupTimelinePreparedRow.Date -> {
                    val date = displayItem
                    ChatTimelineDateDivider(text = date.day)
                }

                is GroupTimelinePreparedRow.UnreadDivider -> {
                    ChatTimelineUnreadDivider()
                }

                is GroupTimelinePreparedRow.KnsBadge -> {
                    // The bubble model is rebuilt on every composition from the placement's badge.
                    val knsBadge = displayItem
                    GroupScopedKnsBadgeTimelineRow(
                        placement = knsBadge.placement,
                        model =
                            AlneMexGroupScopedKnsBadgeBubbleModel(
                                badgePresentation =
                                    knsBadge.placement.badge.toBubbleBadgePresentation()
                            )
                    )
                }

                is GroupTimelinePreparedRow.Timeline -> {
                    // The row wrapper places the bubble by direction; the bubble itself is passed
                    // as the trailing content.
                    AlneMexTimelineMessageBubbleRow(
                        isOutgoing = isOutbound
                    ) {
                        // An attachment update assigns a new map, the old one plus this message's
                        // id mapped to the new state, so the holder receives a changed value;
                        // onUpdated swaps in a fresh GroupTimelineSqliteState for the
                        // older-message state. The voice loop key is derived from the whole
                        // playlist timeline, so every bubble in one composition gets the same key.
                        val message = groupMessage
                        // Missing entries fall back per field: no reactions gives an empty list
                        // and no receipts gives 0, while an absent reply preview, contact,
                        // participant, attachment state or translation passes null. Outbound
                        // status and event id come from the same outbox cell, so both are null
                        // when the message has none. The reply target is highlighted only when the
                        // highlighted id equals this message id. The fullscreen save callback is
                        // read from the reference at composition, so a reassignment reaches rows
                        // composed afterwards.
                        GroupMessageBubble(
                            message = message,
                            reactions =
                                groupReactionsByTargetId[message.id]
                                    ?: emptyList(),
                            readReceiptCount =
                                groupReadReceiptCountsByTargetId[message.id] ?: 0,
                            senderIsJoinedGroupParticipant =
                                senderKey in joinedParticipantAddresses,
                            replyPreview = groupReplyPreviewsByMessageId[message.id],
                            senderContact = contactsByAddress[senderKey],
                            senderPresentationKey = senderKey,
                            senderKnsProfile =
                                knsProfilesByAddress.alnemexKnsProfileForAddress(
                                    senderKey
                                ),
                            replySenderVisual = replySenderVisual,
                            ownSenderDisplayName = ownSenderDisplayName,
                            participant = participantsByAddress[senderKey],
                            attachmentState = detailGroupAttachmentBubbleStates[message.id],
                            translationPresentation =
                                translationPresentations[message.id],
                            translationAvailable = canUseGroupTranslation,
                            onTranslateMessage = onTranslateMessage,
                            senderIsAcceptedContact = senderIsAcceptedContact,
                            walletAddress = walletAddress,
                            onRequestParticipantContact =
                                onRequestParticipantContact,
                            materializeRemoteGroupVisualPostimage =
                                materializeRemoteGroupVisualPostimage,
                            scope = scope,
                            database = database,
                            onAttachmentStateChanged = { state ->
                                groupAttachmentBubbleStatesDelegate.value =
                                    groupAttachmentBubbleStatesDelegate.value +
                                        (message.id to state)
                            },
                            appContext = appContext,
                            context = context,
                            voicePlaybackState = voicePlaybackState,
                            voiceLoopScopeKey =
                                groupVoicePlaybackVisibleTimelineScopeKey(
                                    groupVoicePlaylistTimeline
                                ),
                            onReply = onReply,
                            onReact = onReact,
                            onEdit = onEdit,
                            onDeleteForEveryone = onDeleteForEveryone,
                            followsBottomBeforeStateCommit = groupBottomFollowIntentDelegate,
                            groupTimelineIndexByMessageId = groupTimelineIndexByMessageId,
                            onRevealReplyTarget = { targetId ->
                                val targetIndex = groupTimelineIndexByMessageId[targetId]
                                if (targetIndex != null) {
                                    // Navigation happens only when the target id has an index in
                                    // this timeline, and the lambda reports whether it did; an id
                                    // missing from groupTimelineIndexByMessageId changes no state
                                    // and returns false.
                                    replyTargetNavigationMessageIdDelegate.value =
                                        targetId
                                    // The generation always changes, so a second request for the
                                    // same target still produces a new state value even though the
                                    // id stays equal.
                                    replyTargetNavigationGenerationDelegate.value += 1
                                }
                                targetIndex != null
                            },
                            replyTargetMessageById = groupMessagesByTargetId,
                            groupRepository = groupRepository,
                            chatId = group.groupId,
                            onUpdated = {
                                olderGroupMessagesDelegate.value = GroupTimelineSqliteState()
                            },
                            senderOutboundStatus =
                                outboxStatusByEvent[message.id]?.status,
                            senderOutboundEventId =
                                outboxStatusByEvent[message.id]?.eventId,
                            replyTargetHighlighted =
                                highlightedReplyTargetMessageIdDelegate.value ==
                                    message.id,
                            onOpenVisualAttachment = onOpenVisualAttachment,
                            onSaveForFullscreen = saveGroupAttachmentForFullscreen.element
                        )
                    }
                }
            }
        }
    }
}
