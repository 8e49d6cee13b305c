/*
 * Declares the suspending network contract for the groups fast feed, covering registration, group
 * sync, waiting for and acknowledging updates, public defaults, appending events, and join-code
 * and join-request handling. Every member is a suspend function, so callers must invoke it from a
 * coroutine.
 */
package com.alnemex.android.groups

import org.json.JSONObject

interface GroupsFastFeedNetworking {
    suspend fun register(request: GroupsFastFeedRegisterRequest): GroupsFastFeedRegisterResult
    suspend fun sync(request: GroupsFastFeedSyncRequest): List<GroupsFastFeedSyncedGroup>
    suspend fun wait(request: GroupsFastFeedWaitRequest): GroupsFastFeedWaitResponse
    suspend fun ack(request: GroupsFastFeedAckRequest): Boolean
    suspend fun publicDefaults(request: GroupsFastFeedPublicDefaultsRequest): List<GroupsFastFeedPublicDefaultGroup>
    /**
     * Unlike the other members, this takes loose arguments: a nullable last-known sequence and an
     * untyped JSON event instead of a request object.
     */
    suspend fun append(groupId: String, clientLastKnownSeq: Long?, event: JSONObject): GroupsFastFeedAppendResult
    suspend fun requestJoin(request: GroupsFastFeedJoinRequest): GroupsFastFeedJoinResult
    suspend fun previewJoinCode(request: GroupsFastFeedJoinPreviewRequest): GroupsFastFeedJoinPreview
    suspend fun listJoinRequests(request: GroupsFastFeedListJoinRequestsRequest): List<GroupsFastFeedJoinRequestSummary>
    suspend fun updateJoinRequestState(request: GroupsFastFeedUpdateJoinRequestStateRequest): GroupsFastFeedUpdateJoinRequestStateResult
    suspend fun revokeJoinCode(request: GroupsFastFeedJoinRevokeRequest): Boolean
}
