/*
 * Decides with pure checks when a group chat list should jump to the bottom after the user's own
 * send and when it should keep following changes at the tail. A GroupOwnSendScrollToken is
 * compared against generation counters that the caller keeps. shouldBeginImmediateFollow can start
 * a follow before new data arrives. shouldHandle waits until the tail message id differs from the
 * pre-send baseline. Callers must record handled generations, or the same token passes again. The
 * inbound and layout checks defer to ChatBottomAnchorPolicy.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

internal object GroupOwnSendScrollPolicy {
    fun shouldBeginImmediateFollow(
        token: GroupOwnSendScrollToken?,
        activeGroupId: String,
        lastObservedGeneration: Long,
        lastHandledGeneration: Long,
        priorityNavigationPending: Boolean
    ): Boolean {
        if (token == null) return false
        // A pending priority navigation always wins over the own-send follow.
        if (priorityNavigationPending) return false
        // A token already seen by either path is skipped: with observed 5, handled 7 and token
        // generation 6, the result is false.
        val latestObservedGeneration = maxOf(lastObservedGeneration, lastHandledGeneration)
        return token.generation > latestObservedGeneration &&
            normalizedGroupId(token.groupId) == normalizedGroupId(activeGroupId)
    }

    /**
     * A null latest id, as with no messages, gives false. A null baseline lets any non-null tail
     * pass. With baseline 41, a tail of 41 waits until message 42 appears.
     */
    fun shouldHandle(
        token: GroupOwnSendScrollToken?,
        activeGroupId: String,
        lastHandledGeneration: Long,
        latestMessageId: Long?
    ): Boolean =
        token != null &&
            token.generation > lastHandledGeneration &&
            normalizedGroupId(token.groupId) == normalizedGroupId(activeGroupId) &&
            latestMessageId != null &&
            // The tail must have moved past the message that was last before the send.
            latestMessageId != token.baselineTailMessageId

    /**
     * With no intent to follow the bottom, settling always aborts. A forced own send ignores a
     * scroll in progress, but otherwise a user scroll aborts it.
     */
    fun shouldAbortBottomSettlement(
        forceOwnSend: Boolean,
        bottomFollowIntent: Boolean,
        isScrollInProgress: Boolean
    ): Boolean = !bottomFollowIntent || (!forceOwnSend && isScrollInProgress)

    /**
     * The direction is trimmed and compared ignoring case, so " Inbound " matches and a null
     * direction gives false.
     */
    fun shouldFollowInboundTail(
        latestDirection: String?,
        bottomFollowIntent: Boolean,
        isScrollInProgress: Boolean
    ): Boolean = latestDirection?.trim()?.equals("inbound", ignoreCase = true) == true &&
        ChatBottomAnchorPolicy.shouldFollowBottomMutation(
            bottomFollowIntent = bottomFollowIntent,
            isScrollInProgress = isScrollInProgress
        )

    fun shouldResettleTailLayoutMutation(
        layoutChanged: Boolean,
        bottomFollowIntent: Boolean,
        isScrollInProgress: Boolean
    ): Boolean = layoutChanged && ChatBottomAnchorPolicy.shouldFollowBottomMutation(
        bottomFollowIntent = bottomFollowIntent,
        isScrollInProgress = isScrollInProgress
    )

    /**
     * Locale.US keeps lowercasing the same on every device locale, so ids like "ABC " and "abc"
     * match.
     */
    private fun normalizedGroupId(groupId: String): String = groupId.trim().lowercase(Locale.US)
}
