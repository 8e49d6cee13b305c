package com.alnemex.android.groups

import com.alnemex.android.db.GroupFastFeedOutboxEntity
import com.alnemex.android.db.GroupRepository

internal suspend fun isOutboxEntryDrainable(
    identity: GroupsFastFeedSyncIdentity,
    groupRepository: GroupRepository,
    entry: GroupFastFeedOutboxEntity,
): Boolean {
    if (!GroupsFastFeedOutboxWorker.canAppendForAccount0Identity(
            wallet = identity.wallet,
            publicKeyHex = identity.publicKeyHex,
            encryptedEvent = entry.eventJson,
        )
    ) {
        return false
    }
    val participant = groupRepository.participantForAddress(entry.groupId, identity.wallet)
    // An unknown participant or one without a state still counts as drainable.
    return participant?.state?.equals("joined", ignoreCase = true) ?: true
}
