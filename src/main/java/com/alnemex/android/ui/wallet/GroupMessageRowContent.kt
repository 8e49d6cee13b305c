package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.profile.KnsProfileInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Content for one group message row, bundling every map, state holder and callback the row reads.
 * Target-id lookups use preparedRow, while GroupMessageRow receives renderedPreparedRow.
 */
private class GroupMessageRowContent(
    private val renderedPreparedRow: GroupTimelinePreparedRow,
    private val message: GroupMessageEntity,
    private val preparedRow: GroupTimelinePreparedRow,
    private val groupReactionsByTargetId: Map<String, List<ChatReactionModel>>,
    private val groupReadReceiptCountsByTargetId: Map<String, Int>,
    private val joinedParticipantAddresses: Set<String>,
    private val groupReplyPreviewsByMessageId: Map<Long, ChatReplyPreviewModel>,
    private val contactsByAddress: Map<String, ContactEntity>,
    private val senderAddressKey: String,
    private val knsProfilesByAddress: Map<String, KnsProfileInfo>,
    private val senderVisual: ChatReplySenderVisual?,
    private val ownSenderDisplayName: String?,
    private val participantsByAddress: Map<String, GroupParticipantEntity>,
    private val detailGroupAttachmentBubbleStates: Map<Long, AttachmentBubbleState>,
    private val translationPresentations: Map<Long, ChatTranslationPresentation>,
    private val canUseGroupTranslation: Boolean,
    private val onTranslateMessage: (GroupMessageEntity) -> Unit,
    private val hasAcceptedSenderContact: Boolean,
    private val walletAddress: String?,
    private val onRequestParticipantContact: (GroupParticipantEntity) -> Unit,
    private val materializeRemoteGroupVisualPostimage: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val database: AlneMexDatabase,
    private val groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
    private val appContext: Context,
    private val context: Context,
    private val voicePlaybackState: VoicePlaybackState,
    private val groupVoicePlaylistTimeline: List<VoicePlaylistTimelineEntry>,
    private val onReply: (GroupMessageEntity) -> Unit,
    private val onReact: (GroupMessageEntity) -> Unit,
    private val onEdit: (GroupMessageEntity) -> Unit,
    private val onDeleteForEveryone: (GroupMessageEntity) -> Unit,
    private val groupBottomFollowIntent: MutableState<Boolean>,
    private val groupTimelineIndexByMessageId: Map<Long, Int>,
    private val replyTargetNavigationMessageId: MutableState<Long?>,
    private val replyTargetNavigationGeneration: MutableState<Int>,
    private val groupMessagesByTargetId: Map<String, GroupMessageEntity>,
    private val groupRepository: GroupRepository,
    private val group: GroupConversationEntity,
    private val olderGroupMessages: MutableState<List<GroupMessageEntity>>,
    private val outboxStatusByEvent: Map<String, String>,
    private val highlightedReplyTargetMessageId: MutableState<Long?>,
    private val isOutboundMessage: Boolean,
    private val onOpenVisualAttachment: (GroupMediaViewerRequest) -> Unit,
    private val saveGroupAttachmentForFullscreen: Ref.ObjectRef<(GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit>,
) : @Composable () -> Unit {
    @Composable
override fun invoke() {
        // A message with no groupMessageId, or whose event has no outbox entry, gets a null label.
        val outboxLabel = message.groupMessageId?.let { event ->
            outboxStatusByEvent[event]
        }
        // First non-empty reaction list among the row's target ids.
        val reactions = remember(groupReactionsByTargetId) {
            { targetId: String -> groupReactionsByTargetId[targetId] }
        }
            .let { lookup -> preparedRow.targetIds.asSequence().mapNotNull(lookup).firstOrNull { it.isNotEmpty() } }
            .orEmpty()
        // Unlike reactions, the first target id with any count wins, even a count of 0. No entry
        // for any target id yields 0. Remembering on the map keeps one lookup lambda until the map
        // changes.
        val readReceiptCount = remember(groupReadReceiptCountsByTargetId) {
            { targetId: String -> groupReadReceiptCountsByTargetId[targetId] }
        }
            .let { lookup -> preparedRow.targetIds.asSequence().mapNotNull(lookup).firstOrNull() }
            ?: 0
        // Recomputed on every recomposition from the message and the joined participant set.
        val totalGroupReadReceiptRecipients = groupReadReceiptRequiredCount(
            message,
            joinedParticipantAddresses
        )
        // Reply previews, bubble states and translations are keyed by the Long message id, not by
        // target id strings.
        val replyPreview = groupReplyPreviewsByMessageId[message.id]
        // Reading the state value here recomposes the row whenever the highlighted reply target
        // changes.
        val isReplyHighlighted =
            highlightedReplyTargetMessageId.value == message.id
        // Translation is offered only for non-system messages whose direction is not "outbound" in
        // any letter case. Replying needs an accepted sender contact. A contact request needs the
        // opposite, plus a participant entry and a sender other than walletAddress, compared
        // case-insensitively; a null walletAddress never matches. The own display name is passed
        // only for outbound messages.
        GroupMessageRow(
            preparedRow = renderedPreparedRow,
            outboxLabel = outboxLabel,
            reactions = reactions,
            readReceiptCount = readReceiptCount,
            totalGroupReadReceiptRecipients = totalGroupReadReceiptRecipients,
            replyPreview = replyPreview,
            isHighlighted = isReplyHighlighted,
            contact = contactsByAddress[senderAddressKey],
            knsProfile = knsProfilesByAddress[senderAddressKey],
            ownSenderSocialEmoji = senderVisual?.emoji,
            ownSenderSocialBitmap = senderVisual?.sqlBitmap,
            ownSenderDisplayName = ownSenderDisplayName.takeIf { isOutboundMessage },
            senderParticipant = participantsByAddress[senderAddressKey],
            attachmentBubbleState = detailGroupAttachmentBubbleStates[message.id],
            translation = translationPresentations[message.id],
            canTranslateMessage = canUseGroupTranslation &&
                !message.isSystem() &&
                !message.direction.equals("outbound", ignoreCase = true),
            onTranslateMessage = remember(onTranslateMessage, message) {
                { onTranslateMessage(message) }
            },
            canReplyToMessage = hasAcceptedSenderContact,
            canRequestParticipantContact = !message.senderAddress.equals(
                walletAddress,
                ignoreCase = true
            ) &&
                !hasAcceptedSenderContact &&
                participantsByAddress.containsKey(senderAddressKey),
            onRequestParticipantContact = remember(participantsByAddress, senderAddressKey, onRequestParticipantContact) {
                { participantsByAddress[senderAddressKey]?.let(onRequestParticipantContact) }
            },
            onRequestRemoteVisual = materializeRemoteGroupVisualPostimage,
            onVisualAttachmentAction = groupMessageVisualAction(
                onOpenVisualAttachment = onOpenVisualAttachment,
                group = group,
                onReply = onReply,
                onReact = onReact,
                onDeleteForEveryone = onDeleteForEveryone,
                scope = scope,
                saveGroupAttachmentForFullscreen = saveGroupAttachmentForFullscreen,
                database = database,
                appContext = appContext,
                context = context,
                groupAttachmentBubbleStates = groupAttachmentBubbleStates
            ),
            onSaveAttachment = remember(scope, database, groupAttachmentBubbleStates, appContext, context) {
                // Keyed on the five values it captures, so the row keeps one saver instance until
                // any of them changes.
                attachmentBubbleSaver(
                    appContext = appContext,
                    scope = scope,
                    database = database,
                    context = context,
                    groupAttachmentBubbleStates = groupAttachmentBubbleStates
                )
            },
            voicePlaybackState = voicePlaybackState,
            voicePlaylistTimelineIndex = remember(groupVoicePlaylistTimeline) {
                // The playlist index is rebuilt only when the timeline list changes, not on each
                // recomposition.
                playlistTimelineIndex(groupVoicePlaylistTimeline)
            },
            onReply = onReply,
            onReact = onReact,
            onEdit = onEdit,
            onDeleteForEveryone = onDeleteForEveryone,
            onOpenReplyTarget = remember(
                groupBottomFollowIntent,
                groupTimelineIndexByMessageId,
                replyTargetNavigationMessageId,
                replyTargetNavigationGeneration,
                groupMessagesByTargetId,
                scope,
                groupRepository,
                group,
                olderGroupMessages
            ) {
                // The keys cover every value the navigation handler captures; dropping one would
                // let the remembered handler keep a stale map or state holder.
                messageNavigation(
                    groupRepository = groupRepository,
                    group = group,
                    olderGroupMessages = olderGroupMessages,
                    groupMessagesByTargetId = groupMessagesByTargetId,
                    targetTimelineIndex = groupTimelineIndexByMessageId,
                    replyTargetNavigationMessageId = replyTargetNavigationMessageId,
                    replyTargetNavigationGeneration = replyTargetNavigationGeneration,
                    groupBottomFollowIntent = groupBottomFollowIntent,
                    scope = scope
                )
            }
        )
    }
}
