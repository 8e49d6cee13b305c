/*
 * Decides whether a queued outbox entry may be sent for this identity. The event must first pass
 * the account-0 identity check. The wallet's participant record then blocks it only when its state
 * is something other than joined, ignoring case.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupFastFeedOutboxEntity
import com.alnemex.android.db.GroupRepository

internal suspend fun isOutboxEntryDrainable(
    identity: GroupsFastFeedSyncIdentity,
    groupRepository: GroupRepository,
    entry: GroupFastFeedOutboxEntity,
): Boolean {
    if (!GroupsFastFeedOutboxWorker.canAppendForAccount0Identity(
            account0Address = identity.wallet,
            account0PublicKeyHex = identity.publicKeyHex,
            eventJson = entry.eventJson,
        )
    ) {
        return false
    }
    val participant = groupRepository.participantForAddress(entry.groupId, identity.wallet)
    // An unknown participant or one without a state still counts as drainable.
    return participant?.state?.equals("joined", ignoreCase = true) ?: true
}
