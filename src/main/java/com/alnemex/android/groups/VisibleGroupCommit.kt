/*
 * Forwards an accepted join to commitAcceptedJoinPostimage on the given use case and returns its
 * group conversation, which may be null.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

/**
 * Only the group id and latest sequence come from effectivePreview, and every other argument
 * passes through by position. Reordering parameters here or in the use case would swap same-typed
 * strings such as canonicalRequestId and requestId without a compile error.
 */
internal suspend fun commitVisibleGroup(
    useCase: GroupsFastFeedJoinUseCase,
    effectivePreview: GroupsFastFeedJoinPreview,
    title: String,
    owner: String,
    canonicalRequestId: String,
    requestId: String,
    admissionMode: AlneMexGroupsV2JoinAdmissionMode,
    wallet: String,
    epochKey: AlneMexGroupsV2EpochKey,
    now: Long
): GroupConversationEntity? = useCase.commitAcceptedJoinPostimage(
    effectivePreview.groupId,
    title,
    owner,
    canonicalRequestId,
    requestId,
    admissionMode,
    wallet,
    epochKey,
    effectivePreview.latestSeq,
    now
)
