/*
 * Creates a group through the fast-feed create use case, then records it locally so it can be
 * shown. The steps run in a fixed order: remote create, epoch key upsert, local fast-feed state,
 * then a group conversation row. All three results are returned together.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupRepository
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore

class GroupsFastFeedCreateVisibleGroupUseCase(
    private val createUseCase: GroupsFastFeedCreateGroupUseCase,
    private val localRepository: GroupsFastFeedLocalRepository,
    private val epochKeyStore: AlneMexGroupsV2EpochKeyStore,
    private val groupRepository: GroupRepository
) {
    suspend fun createGroup(
        title: String,
        ownerWallet: String,
        senderDeviceId: String,
        publicKeyHint: String,
        clientLastKnownSeq: Long? = null,
        deviceToken: String? = null,
        pushProvider: String = "fcm",
        signer: (canonicalContent: String) -> String
    ): GroupsFastFeedCreateVisibleGroupResult {
        val result = createUseCase.createGroup(
            title,
            ownerWallet,
            senderDeviceId,
            publicKeyHint,
            clientLastKnownSeq,
            deviceToken,
            pushProvider,
            signer
        )
        // Nothing here catches exceptions, so if this or a later step throws, the remote group
        // stays created and earlier local writes are not undone.
        epochKeyStore.upsert(result.epochKey)
        // Both local writes take their time from the epoch key's createdAtMillis rather than a
        // clock, so stored state, visible row and key share one timestamp.
        val localState = localRepository.storeCreatedGroup(
            result = result,
            title = title,
            ownerWallet = ownerWallet,
            nowMillis = result.epochKey.createdAtMillis
        )
        val visibleGroup = groupRepository.createFastLocalGroup(
            groupId = result.groupId,
            name = title,
            ownerAddress = ownerWallet,
            eventId = result.event.eventId,
            nowMillis = result.epochKey.createdAtMillis
        )
        return GroupsFastFeedCreateVisibleGroupResult(
            createResult = result,
            localState = localState,
            visibleGroup = visibleGroup
        )
    }
}
