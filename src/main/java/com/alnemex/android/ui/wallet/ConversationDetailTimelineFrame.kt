/*
 * Holds, as read-only properties, everything the conversation detail timeline needs: the layout
 * modifier, the Android context, callbacks, and precomputed timeline data. The data covers the
 * message window size and source message count, the visible messages and rows, and active uploads
 * split into visual and non-visual lists. It also has sliding-entry and media handoff maps keyed
 * by row or entry key, and the scroll identities. The callbacks grow the message window,
 * materialize a reply target by id, dismiss a liquidity issue, play voice messages in sequence,
 * and hide the media keyboard. The class has no logic, so every value must be computed before
 * construction.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.ui.Modifier
import com.alnemex.android.db.MessageEntity

/**
 * This is a plain class rather than a data class, so it has no generated equals, hashCode or copy,
 * and two frames with equal values still compare unequal.
 */
internal class ConversationDetailTimelineFrame(
    val modifier: Modifier,
    val context: Context,
    val hideChatMediaKeyboard: () -> Unit,
    val timelineMessageWindowSize: Int,
    val timelineSourceMessageCount: Int,
    val growTimelineMessageWindow: () -> Unit,
    val materializeReplyTarget: (Long) -> Unit,
    val requestedTimelineMessageId: Long?,
    val hasOlderTimelineMessages: Boolean,
    val openWork: ChatOpenWorkState,
    val dismissedLiquiditySignature: String?,
    val liquidityIssueSignature: String,
    val dismissLiquidityIssue: () -> Unit,
    val visibleMessages: List<MessageEntity>,
    val locallyReadMessageIds: Set<Long>,
    val displayedMediaPreviewMessageIds: Map<Long, Boolean>,
    val structuralTimelineRows: List<ChatTimelineRow>,
    val timelineRows: List<ChatTimelineRow>,
    val playVoiceSequenceFrom: (MessageEntity) -> Unit,
    val hasTimelineContent: Boolean,
    val sortedActiveUploads: List<ChatUploadProgressModel>,
    val slidingEntryKeys: Set<String>,
    val slidingEntryOrderByKey: Map<String, Int>,
    val sentMediaAnimationSuppressUntilByKey: Map<String, Long>,
    val completedMediaReplacementDisplayKeyByRowKey: Map<String, String>,
    val transientMediaPreviewByFinalRowKey: Map<String, ChatTransientMediaPreview>,
    val mediaHandoffByFinalRowKey: Map<String, ChatMediaUploadHandoffSnapshot>,
    val mediaHandoffLayoutToken: ChatMediaHandoffLayoutToken?,
    val timelineVisibleVisualActiveUploads: List<ChatUploadProgressModel>,
    val timelineVisibleNonVisualActiveUploads: List<ChatUploadProgressModel>,
    val timelineVisibleVisualUploadEntryKey: String?,
    val freshMediaEntryKeysBeforeKnownUpdate: Set<String>,
    val newestVisualEntryKey: String?,
    val newestScrollEntryIdentity: String?,
    val totalTimelineItemCount: Int,
)
