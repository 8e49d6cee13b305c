/*
 * Renders one message row of a group conversation timeline. GroupMessageRowContent looks up
 * per-message data in the conversation's maps, such as outbox status, reactions, read receipts,
 * reply preview, and the sender's contact, profile and participant entry. It builds remembered
 * callbacks for saving, playing and reply navigation, then passes everything to GroupMessageRow.
 * GroupMessageRow chooses the author name, bubble color, swipe and long-press handling and the
 * action menu, and hands the bubble's inside to GroupMessageBodyContent. That class lays out the
 * quote, author line, media or text, link preview and metadata line, converting media into the
 * shared chat message and bubble models so the shared attachment controls can draw them.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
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
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.ui.theme.AlneMexCyan
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import com.alnemex.android.i18n.alnemexText
import java.text.DateFormat
import java.util.Date

/**
 * A composable function object for one group timeline row. Every constructor value is captured
 * when the object is built. The MutableState fields are shared with the surrounding screen, so
 * writes made through the navigation and attachment callbacks are seen outside this row.
 * renderedPreparedRow is the row that gets drawn, while preparedRow only supplies the target ids
 * used to look up reactions and read receipts.
 */
internal class GroupMessageRowContent(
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
    // Derives the row's values and handlers on each composition and forwards them to
    // GroupMessageRow. The remember keys keep the save, play-index and navigation handlers stable
    // across recompositions until one of their inputs changes. The visual attachment handler is
    // not remembered and is created anew on every composition.
    @Composable
override fun invoke() {
        // The outbox status is looked up only when the message has a group message id. Without one
        // the label is null, and the metadata row falls back to read receipts or the transaction
        // check mark.
        val outboxLabel = message.groupMessageId?.let { event ->
            outboxStatusByEvent[event]
        }
        // First non-empty reaction list among the row's target ids.
        val reactions = remember(groupReactionsByTargetId) {
            { targetId: String -> groupReactionsByTargetId[targetId] }
        }
            .let { lookup -> preparedRow.targetIds.asSequence().mapNotNull(lookup).firstOrNull { it.isNotEmpty() } }
            .orEmpty()
        // Takes the count of the first target id that has any entry, even when that count is zero.
        // For example, target ids [a, b] with counts {b: 3} give 3, {a: 0, b: 3} give 0, and with
        // no entry at all the elvis yields 0. Reactions above differ: they skip empty lists.
        val readReceiptCount = remember(groupReadReceiptCountsByTargetId) {
            { targetId: String -> groupReadReceiptCountsByTargetId[targetId] }
        }
            .let { lookup -> preparedRow.targetIds.asSequence().mapNotNull(lookup).firstOrNull() }
            ?: 0
        // The denominator of the read receipt display is the number of joined participants other
        // than the sender, compared case-insensitively. For example, four joined addresses, one of
        // which is the sender in different casing, give 3.
        val totalGroupReadReceiptRecipients = groupReadReceiptRequiredCount(
            message,
            joinedParticipantAddresses
        )
        // Reply previews are keyed by the local numeric message id, while reactions and receipts
        // are keyed by the string target ids of the prepared row.
        val replyPreview = groupReplyPreviewsByMessageId[message.id]
        // Reading .value here subscribes this row to the shared highlight state, so the row
        // recomposes with or without the border when the highlighted id changes.
        val isReplyHighlighted =
            highlightedReplyTargetMessageId.value == message.id
        // The own display name is passed only for outbound rows. Translation is offered only when
        // the group allows it and the message is neither a system message nor outbound, with the
        // direction compared case-insensitively. A contact request is possible only when the
        // sender differs from the wallet address, has no accepted contact and is a known
        // participant. A null walletAddress never equals the sender, so it does not block the
        // request.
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
                !message.isSystem &&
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
                // The saver is rebuilt only when the scope, database, attachment state holder or
                // either context changes, so GroupMessageRow receives the same handler instance
                // across ordinary recompositions.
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
                // Indexes the playlist by key once per list instance. GroupMessageRow later plays
                // from this map's values. With duplicate keys the later entry replaces the earlier
                // one but keeps its position, so the value order follows each key's first
                // appearance.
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
                // Remembered on every navigation input, including the timeline index map and the
                // message map, so a change to any of them produces a new handler that captures the
                // current values instead of stale ones.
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

/** Metadaten-Zeile einer Gruppen-Nachricht; bei ausgehenden Nachrichten ohne Autor. */
internal class GroupMessageMetadataContent(
    private val authorName: String,
    private val message: GroupMessageEntity,
    private val isOutbound: Boolean,
    private val outboxStatus: String,
    private val readReceiptCount: Int,
    private val readReceiptRequiredCount: Int,
    private val secondaryTextColor: Color,
) {
    /**
     * Draws the metadata line with a fixed padding of 8dp horizontally and 4dp vertically,
     * delegating all formatting to GroupMessageMetadataRow.
     */
    @Composable
    operator fun invoke() {
        // outboxStatus is non-null here, but GroupMessageMetadataRow tests it with isNullOrBlank.
        // An empty or blank string therefore still falls through to the receipt count or the
        // transaction check mark.
        GroupMessageMetadataRow(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            authorName = if (isOutbound) null else authorName,
            createdAt = message.createdAtMillis,
            isOutbound = isOutbound,
            outboxStatus = outboxStatus,
            txId = message.txId,
            readReceiptCount = readReceiptCount,
            readReceiptRequiredCount = readReceiptRequiredCount,
            secondaryTextColor = secondaryTextColor,
        )
    }
}

/**
 * The inside of one bubble, constructed by GroupMessageRow and invoked at once. It has three
 * layout modes: standalone emoji, with small padding and the metadata in its own rounded surface;
 * visual media, edge to edge, with overlay parts limited to the media width and inset; and all
 * other rows, with 13dp by 9dp padding. actionMenuExpanded is the row's own menu state, so the
 * voice controls can open the same long-press menu.
 */
private class GroupMessageBodyContent(
    private val isStandaloneEmojiMessage: Boolean,
    private val isVisualGroupMedia: Boolean,
    private val quotePreview: ChatReplyPreviewModel?,
    private val preparedRow: GroupTimelinePreparedRow,
    private val onOpenReplyTarget: (Long) -> Unit,
    private val mediaPayload: ParsedAlneMexChatPayload?,
    private val message: GroupMessageEntity,
    private val attachmentState: AttachmentBubbleState,
    private val isOutbound: Boolean,
    private val voicePlaybackState: VoicePlaybackState,
    private val authorName: String,
    private val senderAvatarEmoji: String,
    private val senderAvatarSqlBitmap: SqlCompactBitmap?,
    private val displayBodyText: String,
    private val primaryTextColor: Color,
    private val translationPresentation: ChatTranslationPresentation?,
    private val secondaryTextColor: Color,
    private val linkPreview: ChatLinkPreviewModel?,
    private val bubbleColor: Color,
    private val outboxStatus: String?,
    private val readReceiptCount: Int,
    private val readReceiptRequiredCount: Int,
    private val canRequestContact: Boolean,
    private val onRequestContact: () -> Unit,
    private val presentation: TimelinePayloadPresentationEntity?,
    private val actionMenuExpanded: MutableState<Boolean>,
    private val onPlayVoiceAttachment: (GroupMessageEntity) -> Unit,
    private val onOpenAttachment: (
        GroupMessageEntity,
        TimelinePayloadPresentationEntity?,
        SqlCompactBitmap?,
    ) -> Unit,
) {
    @Composable operator fun invoke() {
            Column(
                modifier = when {
                    // Emoji is checked first. GroupMessageRow sets it only when there is no media
                    // payload, so the emoji and visual media modes never apply together.
                    isStandaloneEmojiMessage -> Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                    // Visual media gets no padding so the picture can fill the bubble. The
                    // children that need insets add their own through chatVisualMediaBubbleWidth
                    // plus padding.
                    isVisualGroupMedia -> Modifier
                    else -> Modifier.padding(horizontal = 13.dp, vertical = 9.dp)
                },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // For visual media with a reply, the quote card is boxed to the media's computed
                // width with side and top insets. The else branch also runs when quotePreview is
                // null, so GroupReplyQuoteCard receives null for rows without a reply. The boolean
                // argument is false in the boxed case and true otherwise.
                if (isVisualGroupMedia && quotePreview != null) {
                    Box(
                        modifier = Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 9.dp, end = 13.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        GroupReplyQuoteCard(quotePreview, onOpenReplyTarget, false)
                    }
                } else {
                    GroupReplyQuoteCard(quotePreview, onOpenReplyTarget, true)
                }
                // Standalone emoji bubbles leave out the author line. For them the author is shown
                // inside the separate metadata surface at the bottom, while other rows pass a null
                // author to the metadata line.
                if (!isStandaloneEmojiMessage) {
                    Row(
                        modifier = if (isVisualGroupMedia) {
                            // For visual media the author row is limited to the media width and
                            // inset 13dp on each side, so it lines up with the quote card and
                            // caption.
                            Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 5.dp, end = 13.dp)
                        } else {
                            Modifier
                        },
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Outbound authors use the bubble's text color at 82% alpha and inbound
                        // authors the cyan accent at 92%, on a single line cut off with an
                        // ellipsis.
                        Text(
                            text = authorName,
                            color = if (isOutbound) primaryTextColor.copy(alpha = 0.82f) else AlneMexCyan.copy(alpha = 0.92f),
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // The button appears only when GroupMessageRowContent allowed a contact
                        // request, and its click runs the remembered handler that resolves the
                        // sender's participant entry.
                        if (canRequestContact) {
                            IconButton(
                                onClick = onRequestContact,
                                modifier = Modifier.size(26.dp),
                            ) {
                                Text(text = ChatListLiteral52)
                            }
                        }
                    }
                }
                // Media rows take this branch. The run block below draws text rows, where
                // mediaPayload is null.
                mediaPayload?.let { payload ->
                    val sharedMessage = remember(message) { message.toSharedGroupMediaMessage() }
                    val sqlMediaIdentity = preparedRow.mediaBitmap?.identity
                    // Keyed on the bitmap identities rather than the bitmap objects, and on every
                    // geometry, remote-reference, state, direction and playback input, so any
                    // change in these rebuilds the model. A null model draws no attachment
                    // controls.
                    val mediaModel = remember(
                        message,
                        payload,
                        sqlMediaIdentity,
                        preparedRow.quoteBitmap?.identity,
                        presentation,
                        preparedRow.mediaWidthPx,
                        preparedRow.mediaHeightPx,
                        preparedRow.hasExactAttachmentRemoteReference,
                        preparedRow.hasExactAttachmentRemoteCredentials,
                        attachmentState,
                        isOutbound,
                        voicePlaybackState,
                    ) {
                        // The credentials flag is passed under the hasCompatibilityRemoteReference
                        // parameter name and is written back to the row model's
                        // hasExactAttachmentRemoteCredentials field.
                        message.buildGroupSharedAttachmentBubbleModel(
                            payload = payload,
                            sqlMediaThumbnail = preparedRow.mediaBitmap,
                            sqlQuoteThumbnail = preparedRow.quoteBitmap,
                            mediaWidthPx = preparedRow.mediaWidthPx,
                            mediaHeightPx = preparedRow.mediaHeightPx,
                            hasExactRemoteReference = preparedRow.hasExactAttachmentRemoteReference,
                            hasCompatibilityRemoteReference = preparedRow.hasExactAttachmentRemoteCredentials,
                            payloadPresentation = presentation,
                            state = attachmentState,
                            isOutbound = isOutbound,
                            voicePlaybackState = voicePlaybackState,
                        )
                    }
                    // For inbound rows GroupMessageRow passes an empty emoji and a null bitmap.
                    // The blank emoji then becomes null in the avatar model, leaving the letter
                    // fallback.
                    val avatarModel = remember(message.senderAddress, authorName, senderAvatarEmoji, senderAvatarSqlBitmap) {
                        val avatar = ChatReplySenderVisual(
                            emoji = senderAvatarEmoji,
                            senderAddress = message.senderAddress,
                            sqlBitmap = senderAvatarSqlBitmap,
                        )
                        // The same visual is passed as both the own and the sender visual, so the
                        // direction check inside buildVoiceMessageAvatarModel always yields this
                        // one.
                        buildVoiceMessageAvatarModel(isOutbound, message.senderAddress, authorName, avatar, avatar)
                    }
                    // Opening the menu from the voice controls sets the row's menu state, so the
                    // long-press menu appears. The play and open callbacks ignore the
                    // MessageEntity they receive and act on the group message. Open passes on the
                    // request's presentation and thumbnail, and cancel is a remembered no-op.
                    mediaModel?.let { model ->
                        AttachmentBubbleControls(
                            message = sharedMessage,
                            bubbleModel = model,
                            avatarModel = avatarModel,
                            isOutbound = false,
                            bubbleStyle = groupChatBubbleStyle,
                            onToggleVoiceMetadata = { actionMenuExpanded.value = true },
                            onPlayVoiceMessage = remember(onPlayVoiceAttachment, message) { { _: MessageEntity -> onPlayVoiceAttachment(message) } },
                            onOpenAttachment = remember(onOpenAttachment, message) { { request: ChatAttachmentOpenRequest -> onOpenAttachment(message, request.presentation, request.sqlThumbnail) } },
                            onCancelAttachment = remember {
                                { _: MessageEntity -> }
                            },
                        )
                    }
                    // Audio captions are never drawn. For other kinds a caption shows only when it
                    // is non-blank after trimming: "  hi " becomes "hi", and "   " shows nothing.
                    if (payload.kind != AlneMexChatPayloadKind.Audio) {
                        payload.caption?.trim()?.takeIf { it.isNotEmpty() }?.let { caption ->
                            Text(
                                text = caption,
                                modifier = if (isVisualGroupMedia) {
                                    // A visual media caption is limited to the media width and
                                    // inset on all four sides, so it reads as part of the
                                    // picture's bubble.
                                    Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 4.dp, end = 13.dp, bottom = 3.dp)
                                } else {
                                    Modifier
                                },
                                color = primaryTextColor,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                } ?: run {
                    // Text rows: displayBodyText is the translation when one exists. A standalone
                    // emoji is capped in width, centered, limited to three lines and drawn with
                    // the large emoji font size and line height. Other text wraps without a line
                    // limit.
                    Text(
                        text = displayBodyText,
                        modifier = if (isStandaloneEmojiMessage) Modifier.widthIn(max = ChatEmojiPresentationPolicy.maxStandaloneEmojiWidth) else Modifier,
                        color = primaryTextColor,
                        textAlign = if (isStandaloneEmojiMessage) TextAlign.Center else TextAlign.Start,
                        maxLines = if (isStandaloneEmojiMessage) 3 else Int.MAX_VALUE,
                        style = if (isStandaloneEmojiMessage) {
                            MaterialTheme.typography.bodyLarge.copy(
                                fontSize = ChatEmojiPresentationPolicy.largeEmojiFontSize,
                                lineHeight = ChatEmojiPresentationPolicy.largeEmojiLineHeight,
                            )
                        } else {
                            MaterialTheme.typography.bodyLarge
                        },
                    )
                    // The original text appears under a translation only when the presentation
                    // asks for it, the original is not blank and it differs from the translated
                    // text. A translation identical to the original is therefore shown once.
                    translationPresentation
                        ?.takeIf { presentation ->
                            presentation.showOriginalAlongsideTranslation &&
                                presentation.originalText.isNotBlank() &&
                                presentation.originalText != presentation.translatedText
                        }
                        ?.let { presentation ->
                            Text(
                                text = presentation.originalText,
                                color = secondaryTextColor,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                }
                // For visual media the link preview is boxed to the media width with 13dp side
                // insets. GroupLinkPreviewCard returns early on null, so the else branch draws
                // nothing when there is no preview.
                if (isVisualGroupMedia && linkPreview != null) {
                    Box(
                        modifier = Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(horizontal = 13.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        GroupLinkPreviewCard(linkPreview, isOutbound)
                    }
                } else {
                    GroupLinkPreviewCard(linkPreview, isOutbound)
                }
                // Standalone emoji have a transparent bubble, so their metadata gets its own
                // rounded surface in the bubble color and includes the author name, since the
                // author line above was skipped.
                if (isStandaloneEmojiMessage) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = bubbleColor,
                        tonalElevation = 0.dp,
                    ) {
                        GroupMessageMetadataRow(
                            Modifier,
                            authorName,
                            message.createdAtMillis,
                            isOutbound,
                            outboxStatus,
                            message.txId,
                            readReceiptCount,
                            readReceiptRequiredCount,
                            secondaryTextColor,
                        )
                    }
                } else {
                    // Other rows pass null as the author because the author line is already shown.
                    // For visual media the line is inset to the media width with 8dp of bottom
                    // padding to close the bubble.
                    GroupMessageMetadataRow(
                        if (isVisualGroupMedia) {
                            Modifier.chatVisualMediaBubbleWidth(preparedRow.mediaWidthPx, preparedRow.mediaHeightPx).padding(start = 13.dp, top = 1.dp, end = 13.dp, bottom = 8.dp)
                        } else {
                            Modifier
                        },
                        null,
                        message.createdAtMillis,
                        isOutbound,
                        outboxStatus,
                        message.txId,
                        readReceiptCount,
                        readReceiptRequiredCount,
                        secondaryTextColor,
                    )
                }
            }
    }

}

/** How many joined members other than the sender must read the message for it to count as read. */
private fun groupReadReceiptRequiredCount(message: GroupMessageEntity, joinedParticipantAddresses: Set<String>): Int =
    joinedParticipantAddresses.count { !it.equals(message.senderAddress, ignoreCase = true) }

/** The row's handler for opening a visual attachment, bound to the conversation state. */
private fun groupMessageVisualAction(
    onOpenVisualAttachment: (GroupMediaViewerRequest) -> Unit,
    group: GroupConversationEntity,
    onReply: (GroupMessageEntity) -> Unit,
    onReact: (GroupMessageEntity) -> Unit,
    onDeleteForEveryone: (GroupMessageEntity) -> Unit,
    scope: CoroutineScope,
    saveGroupAttachmentForFullscreen: Ref.ObjectRef<(GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit>,
    database: AlneMexDatabase,
    appContext: Context,
    context: Context,
    groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
): (GroupMessageEntity, TimelinePayloadPresentationEntity, SqlCompactBitmap?) -> Unit =
    OpenGroupAttachmentRef(
        onOpenVisualAttachment, group, onReply, onReact, onDeleteForEveryone, scope,
        saveGroupAttachmentForFullscreen, database, appContext, context, groupAttachmentBubbleStates,
    )

/** The row's handler for saving an attachment to the device. */
private fun attachmentBubbleSaver(
    appContext: Context,
    scope: CoroutineScope,
    database: AlneMexDatabase,
    context: Context,
    groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
): (GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit =
    SaveGroupAttachmentRef(scope, database, appContext, context, groupAttachmentBubbleStates)

/** The voice playlist entries of the group timeline by their playlist key. */
private fun playlistTimelineIndex(
    groupVoicePlaylistTimeline: List<VoicePlaylistTimelineEntry>,
): Map<VoicePlaylistKey, VoicePlaylistTimelineEntry> = groupVoicePlaylistTimeline.associateBy { it.key }

/** The row's handler for revealing a reply target, paging it in from history when needed. */
private fun messageNavigation(
    groupRepository: GroupRepository,
    group: GroupConversationEntity,
    olderGroupMessages: MutableState<List<GroupMessageEntity>>,
    groupMessagesByTargetId: Map<String, GroupMessageEntity>,
    targetTimelineIndex: Map<Long, Int>,
    replyTargetNavigationMessageId: MutableState<Long?>,
    replyTargetNavigationGeneration: MutableState<Int>,
    groupBottomFollowIntent: MutableState<Boolean>,
    scope: CoroutineScope,
): (Long) -> Unit = { messageId ->
    scrollToGroupMessage(
        targetTimelineIndex, groupMessagesByTargetId, scope, groupBottomFollowIntent,
        replyTargetNavigationMessageId, replyTargetNavigationGeneration, groupRepository, group,
        olderGroupMessages, messageId,
    )
}

/** Hidden label of the contact request button; the code keeps it blank. */
private const val ChatListLiteral52 = ""

/** Group bubbles use the default chat palette. */
private val groupChatBubbleStyle = ContactChatBubbleStyle()

/**
 * The group message as the shared attachment bubble model, built by the direct chat's builder from
 * the prepared row's SQL presentation, bitmaps and geometry.
 */
private fun GroupMessageEntity.buildGroupSharedAttachmentBubbleModel(
    payload: ParsedAlneMexChatPayload,
    sqlMediaThumbnail: SqlCompactBitmap?,
    sqlQuoteThumbnail: SqlCompactBitmap?,
    mediaWidthPx: Int?,
    mediaHeightPx: Int?,
    hasExactRemoteReference: Boolean,
    hasCompatibilityRemoteReference: Boolean,
    payloadPresentation: TimelinePayloadPresentationEntity?,
    state: AttachmentBubbleState,
    isOutbound: Boolean,
    voicePlaybackState: VoicePlaybackState,
): ChatAttachmentBubbleModel? {
    // This is the same conversion that the body composable remembers, but here it runs again each
    // time the bubble model is rebuilt.
    val shared = toSharedGroupMediaMessage()
    // The send state is built here: outbound rows count as TxConfirmed and inbound ones as
    // Inbound, with receipts closed and no label or outbox status, since the group metadata row
    // draws receipts itself. The body text is the caption or empty. Link preview and reactions
    // stay empty because the group row draws them outside the attachment.
    val rowModel = ChatMessageRowModel(
        message = shared,
        parsedPayload = payload,
        sendState = ChatMessageSendState(
            stage = if (isOutbound) ChatMessageSendStage.TxConfirmed else ChatMessageSendStage.Inbound,
            label = null,
            hasTxId = !txId.isNullOrBlank(),
            receiptOpen = false,
            receiptComplete = false,
            outboxStatus = null,
        ),
        bodyText = payload.caption.orEmpty(),
        linkPreview = null,
        reactions = emptyList(),
        mediaBitmap = sqlMediaThumbnail,
        quoteBitmap = sqlQuoteThumbnail,
        mediaWidthPx = mediaWidthPx,
        mediaHeightPx = mediaHeightPx,
        hasExactAttachmentRemoteReference = hasExactRemoteReference,
        hasExactAttachmentRemoteCredentials = hasCompatibilityRemoteReference,
        sqlPresentation = payloadPresentation,
    )
    // Returns whatever the direct chat builder yields, including null, in which case the body
    // composable draws no attachment controls.
    return buildChatAttachmentBubbleModel(rowModel, state, voicePlaybackState)
}

/** The avatar of a voice message's sender: the own visual for outbound messages, else the sender's. */
private fun buildVoiceMessageAvatarModel(
    isOutbound: Boolean,
    senderAddress: String,
    authorName: String,
    ownVisual: ChatReplySenderVisual,
    senderVisual: ChatReplySenderVisual,
): VoiceMessageAvatarModel {
    // Picks the visual by direction. fallbackLabel is the first character of the trimmed author
    // name in upper case, so " xyz" gives "X", and a blank name gives "#". senderStableId is the
    // trimmed, lowercased address, so addresses that differ only in casing map to one id.
    val visual = if (isOutbound) ownVisual else senderVisual
    return VoiceMessageAvatarModel(
        imagePath = visual.imagePath,
        avatarUrl = visual.avatarUrl,
        emoji = visual.emoji?.takeIf { it.isNotBlank() },
        sqlBitmap = visual.sqlBitmap,
        fallbackLabel = authorName.trim().take(1).uppercase().ifEmpty { "#" },
        senderStableId = senderAddress.trim().lowercase(),
    )
}

/** The group form of the attachment controls, mapped onto the shared bubble controls. */
@Composable
private fun AttachmentBubbleControls(
    message: MessageEntity,
    bubbleModel: ChatAttachmentBubbleModel,
    avatarModel: VoiceMessageAvatarModel?,
    isOutbound: Boolean,
    bubbleStyle: ContactChatBubbleStyle,
    onToggleVoiceMetadata: () -> Unit,
    onPlayVoiceMessage: (MessageEntity) -> Unit,
    onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    onCancelAttachment: (MessageEntity) -> Unit,
) {
    // The named arguments attachment, voiceAvatar and contactBubbleStyle select the shared
    // overload rather than this function. Opening the action menu calls onToggleVoiceMetadata, and
    // the media-preview-displayed event is ignored.
    AttachmentBubbleControls(
        message = message,
        attachment = bubbleModel,
        voiceAvatar = avatarModel,
        contactBubbleStyle = bubbleStyle,
        onOpenActionMenu = { onToggleVoiceMetadata() },
        onPlayVoiceAttachment = onPlayVoiceMessage,
        onOpenAttachment = onOpenAttachment,
        onMediaPreviewDisplayed = {},
    )
}

/** A link preview card in a group bubble; nothing without a preview. */
@Composable
private fun GroupLinkPreviewCard(linkPreview: ChatLinkPreviewModel?, isOutbound: Boolean) {
    // Without a preview nothing is drawn. Otherwise the shared card is drawn with the group
    // palette and null as its second argument.
    if (linkPreview == null) return
    LinkPreviewCard(linkPreview, null, isOutbound, groupChatBubbleStyle)
}

/**
 * Author (when given), time and, for own messages, the send status with the read receipts of the
 * joined members.
 */
@Composable
private fun GroupMessageMetadataRow(
    modifier: Modifier,
    authorName: String?,
    createdAt: Long,
    isOutbound: Boolean,
    outboxStatus: String?,
    txId: String?,
    readReceiptCount: Int,
    readReceiptRequiredCount: Int,
    secondaryTextColor: Color,
) {
    // The short time format follows the default locale and is recomputed only when the timestamp
    // changes, for example "14:05" in a 24-hour locale.
    val time = remember(createdAt) { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(createdAt)) }
    // Status is shown only for outbound rows, in priority order. A non-blank outbox status wins.
    // Next come read receipts as "✓✓ read/required" when at least one other joined member is
    // expected, e.g. "✓✓ 2/5". Then a single check appears when a transaction id is present.
    // Otherwise there is no status.
    val status = when {
        !isOutbound -> null
        !outboxStatus.isNullOrBlank() -> outboxStatus
        readReceiptRequiredCount > 0 -> "✓✓ $readReceiptCount/$readReceiptRequiredCount"
        txId != null -> "✓"
        else -> null
    }
    // Joins the non-blank author, the time and the status with " · ", e.g. "Name · 14:05 · ✓".
    // Null parts are dropped by listOfNotNull, so no stray separators appear.
    Text(
        text = listOfNotNull(authorName?.takeIf { it.isNotBlank() }, time, status).joinToString(" · "),
        modifier = modifier,
        color = secondaryTextColor,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * One group message: the bubble with its body, reactions underneath, and on a long press the
 * message's actions (reply, react, translate, save, edit and delete for own messages).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupMessageRow(
    preparedRow: GroupTimelinePreparedRow,
    outboxLabel: String?,
    reactions: List<ChatReactionModel>,
    readReceiptCount: Int,
    totalGroupReadReceiptRecipients: Int,
    replyPreview: ChatReplyPreviewModel?,
    isHighlighted: Boolean,
    contact: ContactEntity?,
    knsProfile: KnsProfileInfo?,
    ownSenderSocialEmoji: String?,
    ownSenderSocialBitmap: SqlCompactBitmap?,
    ownSenderDisplayName: String?,
    senderParticipant: GroupParticipantEntity?,
    attachmentBubbleState: AttachmentBubbleState?,
    translation: ChatTranslationPresentation?,
    canTranslateMessage: Boolean,
    onTranslateMessage: () -> Unit,
    canReplyToMessage: Boolean,
    canRequestParticipantContact: Boolean,
    onRequestParticipantContact: () -> Unit,
    onRequestRemoteVisual: (String, String) -> Unit,
    onVisualAttachmentAction: (GroupMessageEntity, TimelinePayloadPresentationEntity, SqlCompactBitmap?) -> Unit,
    onSaveAttachment: (GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit,
    voicePlaybackState: VoicePlaybackState,
    voicePlaylistTimelineIndex: Map<VoicePlaylistKey, VoicePlaylistTimelineEntry>,
    onReply: (GroupMessageEntity) -> Unit,
    onReact: (GroupMessageEntity) -> Unit,
    onEdit: (GroupMessageEntity) -> Unit,
    onDeleteForEveryone: (GroupMessageEntity) -> Unit,
    onOpenReplyTarget: (Long) -> Unit,
) {
    val message = preparedRow.message
    val isOutbound = preparedRow.isOutbound
    val presentation = preparedRow.presentation
    // Only media payloads are treated as attachments. A parsed payload that is not media falls
    // back to text rendering with the prepared display text.
    val mediaPayload = preparedRow.parsedPayload?.takeIf { it.isMedia }
    // Images and videos count as visual media and get the edge-to-edge layout. Other media kinds,
    // such as audio, keep the padded layout.
    val isVisualGroupMedia = mediaPayload != null &&
        (mediaPayload.kind == AlneMexChatPayloadKind.Image || mediaPayload.kind == AlneMexChatPayloadKind.Video)
    // A visual whose compact picture is not here yet is fetched from its remote reference.
    if (isVisualGroupMedia && preparedRow.mediaBitmap == null && preparedRow.hasExactAttachmentRemoteReference) {
        // Keyed on the source id and revision, so the request fires once per source revision and
        // again when either changes, not on each recomposition. Once the bitmap arrives, the
        // enclosing condition fails and the effect leaves composition.
        LaunchedEffect(presentation.sourceId, presentation.sourceRevision) {
            onRequestRemoteVisual(presentation.sourceId, presentation.sourceRevision)
        }
    }
    // A translation replaces the prepared text both for display and for the large emoji check
    // below.
    val displayText = translation?.translatedText ?: preparedRow.displayText
    // Large emoji mode needs a text row without a reply quote. A single emoji sent as a reply
    // therefore still renders as a normal padded bubble.
    val isStandaloneEmojiMessage = mediaPayload == null && replyPreview == null &&
        ChatEmojiPresentationPolicy.isLargeEmojiMessage(displayText)
    // The author name falls back in order: the own display name for outbound rows, then the
    // contact alias, the contact display name, the KNS primary domain and the participant alias
    // hint, each used only if non-blank, and finally the compacted sender address.
    val authorName = (if (isOutbound) ownSenderDisplayName else null)
        ?: contact?.alias?.takeIf { it.isNotBlank() }
        ?: contact?.displayName?.takeIf { it.isNotBlank() }
        ?: knsProfile?.primaryDomain?.takeIf { it.isNotBlank() }
        ?: senderParticipant?.aliasHint?.takeIf { it.isNotBlank() }
        ?: compactAddress(message.senderAddress)
    val bubbleColor = groupChatBubbleStyle.bubbleColor(isOutbound)
    // The menu state and swipe offset are keyed on the message id, so when a lazy list slot shows
    // another message it starts with the menu closed and the bubble unshifted.
    val actionMenuExpanded = remember(message.id) { mutableStateOf(false) }
    val density = LocalDensity.current
    val swipeOffsetPx = remember(message.id) { mutableFloatStateOf(0f) }
    // Outbound rows align to the end and inbound rows to the start, with the reactions line
    // following the same side.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOutbound) Alignment.End else Alignment.Start,
    ) {
        Box {
            // Highlighted reply targets get a 2dp cyan border, emoji-only bubbles are transparent,
            // and width is capped at 320dp. The gesture thresholds are converted from dp with the
            // current density, e.g. 56dp is 168px at density 3. The offset is read inside the
            // graphicsLayer block, so drag updates move the drawn bubble without recomposing the
            // row. A tap does nothing, and a long press opens the menu.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (isStandaloneEmojiMessage) Color.Transparent else bubbleColor,
                border = if (isHighlighted) BorderStroke(2.dp, AlneMexCyan) else null,
                // A swipe to the right quotes the message for a reply (where replies are allowed), one to the
                // left opens the reaction picker; the bubble follows the finger.
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .alnemexChatBubbleSwipeGesture(
                        canReply = canReplyToMessage,
                        triggerThresholdPx = with(density) { 56.dp.toPx() },
                        intentThresholdPx = with(density) { 12.dp.toPx() },
                        horizontalAxisRatio = 1.35f,
                        maxOffsetPx = with(density) { 88.dp.toPx() },
                        onDragOffsetChanged = { swipeOffsetPx.floatValue = it },
                        onReply = { onReply(message) },
                        onReact = { onReact(message) },
                    )
                    .combinedClickable(onClick = {}, onLongClick = { actionMenuExpanded.value = true })
                    .graphicsLayer { translationX = swipeOffsetPx.floatValue },
            ) {
                // A new body object is built and invoked on every recomposition of the row. A
                // missing attachment state defaults to a fresh AttachmentBubbleState. Voice play
                // hands the whole playlist, in index order, to playGroupVoiceAttachment together
                // with the tapped message. Opening falls back to the row's presentation when the
                // request carries none.
                GroupMessageBodyContent(
                    isStandaloneEmojiMessage = isStandaloneEmojiMessage,
                    isVisualGroupMedia = isVisualGroupMedia,
                    quotePreview = replyPreview,
                    preparedRow = preparedRow,
                    onOpenReplyTarget = onOpenReplyTarget,
                    mediaPayload = mediaPayload,
                    message = message,
                    attachmentState = attachmentBubbleState ?: AttachmentBubbleState(),
                    isOutbound = isOutbound,
                    voicePlaybackState = voicePlaybackState,
                    authorName = authorName,
                    senderAvatarEmoji = (if (isOutbound) ownSenderSocialEmoji else null).orEmpty(),
                    senderAvatarSqlBitmap = if (isOutbound) ownSenderSocialBitmap else null,
                    displayBodyText = displayText,
                    primaryTextColor = groupChatBubbleStyle.textColor(isOutbound),
                    translationPresentation = translation,
                    secondaryTextColor = groupChatBubbleStyle.mutedTextColor(isOutbound),
                    linkPreview = preparedRow.linkPreview,
                    bubbleColor = bubbleColor,
                    outboxStatus = outboxLabel,
                    readReceiptCount = readReceiptCount,
                    readReceiptRequiredCount = totalGroupReadReceiptRecipients,
                    canRequestContact = canRequestParticipantContact,
                    onRequestContact = onRequestParticipantContact,
                    presentation = presentation,
                    actionMenuExpanded = actionMenuExpanded,
                    onPlayVoiceAttachment = { voiceMessage ->
                        playGroupVoiceAttachment(voicePlaylistTimelineIndex.values.toList(), voiceMessage)
                    },
                    onOpenAttachment = { target, targetPresentation, thumbnail ->
                        onVisualAttachmentAction(target, targetPresentation ?: presentation, thumbnail)
                    },
                )()
            }
            // The long-press menu is anchored in the bubble's Box, and each item closes the menu
            // before running its action. Reply needs an accepted sender contact and translate
            // needs permission. Save is offered only for media, edit only for own text messages,
            // and delete for everyone only for own messages. React is always offered.
            DropdownMenu(expanded = actionMenuExpanded.value, onDismissRequest = { actionMenuExpanded.value = false }) {
                if (canReplyToMessage) {
                    DropdownMenuItem(text = { Text(alnemexText("Antworten")) }, onClick = { actionMenuExpanded.value = false; onReply(message) })
                }
                DropdownMenuItem(text = { Text(alnemexText("Reagieren")) }, onClick = { actionMenuExpanded.value = false; onReact(message) })
                if (canTranslateMessage) {
                    DropdownMenuItem(text = { Text(alnemexText("Übersetzen")) }, onClick = { actionMenuExpanded.value = false; onTranslateMessage() })
                }
                if (mediaPayload != null) {
                    DropdownMenuItem(text = { Text(alnemexText("Speichern")) }, onClick = { actionMenuExpanded.value = false; onSaveAttachment(message, presentation) })
                }
                if (isOutbound && mediaPayload == null) {
                    DropdownMenuItem(text = { Text(alnemexText("Bearbeiten")) }, onClick = { actionMenuExpanded.value = false; onEdit(message) })
                }
                if (isOutbound) {
                    DropdownMenuItem(text = { Text(alnemexText("Für alle löschen")) }, onClick = { actionMenuExpanded.value = false; onDeleteForEveryone(message) })
                }
            }
        }
        // Reactions are drawn below the bubble, separated by two spaces, with a count only when it
        // is above one. For example, a heart with 3 and a thumb with 1 read "❤ 3  👍".
        if (reactions.isNotEmpty()) {
            Text(
                text = reactions.joinToString("  ") { if (it.count > 1) "${it.emoji} ${it.count}" else it.emoji },
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
