/*
 * Handles admin work on group join requests: each public method checks the feature flag, trims and
 * normalizes its inputs, has the caller's signer sign a preimage, then sends a request through the
 * networking client. Accepting a request runs a fixed sequence. The request is marked
 * accepted_pending_epoch, a signed epoch event carrying the key wraps is built and appended to the
 * group feed, the optional delivery callback runs, and the request is then marked accepted. Before
 * any of that is sent, the key wraps are scanned at every depth for field names that would hold
 * raw key material.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GroupsFastFeedJoinRequestAdminUseCase(
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled
) {
    /**
     * These are the states a list call may filter on; pending can be listed but cannot be set
     * through updateJoinRequestState.
     */
    private val listableStates = setOf("pending", "accepted_pending_epoch", "accepted", "rejected", "declined")
    private val updateStates = setOf("accepted_pending_epoch", "accepted", "rejected", "declined")
    /**
     * Field names are trimmed and lowercased before comparison, so Epoch_Key also matches.
     */
    private val forbiddenPlaintextKeys = setOf(
        "plaintext", "plain_text", "epoch_key", "epoch_key_base64", "epoch_key_base64_url",
        "epoch_secret", "group_epoch_key", "group_epoch_key_base64", "group_epoch_key_base64_url",
        "raw_epoch_key", "raw_epoch_key_base64", "raw_epoch_key_base64_url", "raw_epoch_secret",
        "private_key", "seed_phrase"
    )

    suspend fun listJoinRequests(
        groupId: String,
        wallet: String,
        deviceId: String,
        state: String? = "pending",
        limit: Int = 100,
        signer: (String) -> String
    ): List<GroupsFastFeedJoinRequestSummary> {
        require(enabled) { "Groups Fast Feed is disabled." }
        val canonicalGroupId = groupId.trim()
        // A blank or whitespace-only state becomes null, which means no filter; for example "
        // Pending " becomes pending.
        val normalizedState = state?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        require(normalizedState == null || normalizedState in listableStates) { "Invalid group join request state." }
        // The signed preimage is built only from the action name, wallet, device and trimmed group
        // id; state and limit are not passed to it.
        val signature = signer(
            GroupsFastFeedUseCaseSigning.requestPreimage(
                action = "list_group_join_requests",
                wallet = wallet,
                deviceId = deviceId,
                groupId = canonicalGroupId
            )
        )
        return client.listJoinRequests(
            GroupsFastFeedListJoinRequestsRequest(
                groupId = canonicalGroupId,
                wallet = wallet,
                deviceId = deviceId,
                state = normalizedState,
                limit = limit.coerceIn(1, 200),
                signature = signature
            )
        )
    }

    suspend fun updateJoinRequestState(
        groupId: String,
        requestId: String,
        state: String,
        wallet: String,
        deviceId: String,
        signer: (String) -> String
    ): GroupsFastFeedUpdateJoinRequestStateResult {
        require(enabled) { "Groups Fast Feed is disabled." }
        val canonicalGroupId = groupId.trim()
        val normalizedState = state.trim().lowercase(Locale.ROOT)
        require(normalizedState in updateStates) { "Invalid group join request state." }
        val signature = signer(
            GroupsFastFeedUseCaseSigning.requestPreimage(
                action = "update_group_join_request_state",
                wallet = wallet,
                deviceId = deviceId,
                groupId = canonicalGroupId
            )
        )
        return client.updateJoinRequestState(
            GroupsFastFeedUpdateJoinRequestStateRequest(
                groupId = canonicalGroupId,
                requestId = requestId.trim(),
                state = normalizedState,
                wallet = wallet,
                deviceId = deviceId,
                signature = signature
            )
        )
    }

    suspend fun acceptJoinRequestWithEpochEvent(
        groupId: String,
        requestId: String,
        epochId: String = "epoch_1",
        previousEpochId: String? = null,
        membershipVersion: Int = 1,
        reason: String = "member_added",
        keyWraps: JSONArray,
        wallet: String,
        deviceId: String,
        publicKeyHint: String,
        clientLastKnownSeq: Long?,
        epochEventId: String? = null,
        createdAtMillis: Long = System.currentTimeMillis(),
        signer: (String) -> String,
        deliverEpochPayload: (suspend () -> Unit)? = null
    ): GroupsFastFeedAcceptJoinRequestWithEpochResult {
        require(enabled) { "Groups Fast Feed is disabled." }
        val canonicalGroupId = groupId.trim()
        val canonicalRequestId = requestId.trim()
        require(canonicalRequestId.isNotEmpty()) { "Invalid group join request id." }
        // This fails before any network call if the wraps are empty or if any nested field name is
        // forbidden.
        require(keyWraps.length() > 0 && !containsForbiddenPlaintextKey(keyWraps)) { "Invalid group epoch key wraps." }

        // This is the first transition. Its result is discarded, and if it throws, the flow stops
        // before any epoch event is built.
        updateJoinRequestState(
            groupId = canonicalGroupId,
            requestId = canonicalRequestId,
            state = "accepted_pending_epoch",
            wallet = wallet,
            deviceId = deviceId,
            signer = signer
        )
        // A non-blank caller-supplied id is used as given; otherwise the id is ge_ followed by a
        // lowercase random UUID with its hyphens kept.
        val eventId = epochEventId?.trim()?.takeIf { it.isNotEmpty() } ?: "ge_${UUID.randomUUID().toString().lowercase(Locale.ROOT)}"
        val epochEvent = AlneMexGroupsV2EventCodec.buildEpochEvent(
            eventId = eventId,
            groupId = canonicalGroupId,
            epochId = epochId,
            previousEpochId = previousEpochId,
            membershipVersion = membershipVersion,
            reason = reason,
            keyWraps = keyWraps,
            senderWallet = wallet,
            senderDeviceId = deviceId,
            publicKeyHint = publicKeyHint,
            createdAtMillis = createdAtMillis,
            signer = signer
        )
        // If the append throws, the request stays at accepted_pending_epoch.
        val appendResponse = client.append(
            groupId = canonicalGroupId,
            clientLastKnownSeq = clientLastKnownSeq,
            event = epochEvent.json
        )
        // The callback runs after the append and before the final transition, so if it throws, the
        // event is already appended and the request stays at accepted_pending_epoch.
        deliverEpochPayload?.invoke()
        // Only the result of this second transition is returned, as stateResult.
        val updateResponse = updateJoinRequestState(
            groupId = canonicalGroupId,
            requestId = canonicalRequestId,
            state = "accepted",
            wallet = wallet,
            deviceId = deviceId,
            signer = signer
        )
        return GroupsFastFeedAcceptJoinRequestWithEpochResult(
            epochEvent = epochEvent,
            appendResult = appendResponse,
            stateResult = updateResponse
        )
    }

    // Recursively scans objects and arrays for keys that would expose raw key material.
    private fun containsForbiddenPlaintextKey(value: Any?): Boolean {
        if (value is JSONObject) {
            return value.keys().asSequence().any { key ->
                key.trim().lowercase(Locale.ROOT) in forbiddenPlaintextKeys || containsForbiddenPlaintextKey(value.opt(key))
            }
        }
        if (value is JSONArray) {
            return (0 until value.length()).any { index -> containsForbiddenPlaintextKey(value.opt(index)) }
        }
        // Strings, numbers and null end the recursion as not forbidden, because only field names
        // are checked, never values.
        return false
    }
}
