/*
 * Joins a group from a user-supplied join code in checked stages: it resolves and previews the
 * code, validates the preview against the descriptor and the clock, stores a signed outbound join
 * request before sending it, and then checks the server's answer against the preview and the
 * submitted request id. Only an immediate acceptance with a known owner and a well-formed 32-byte
 * epoch key leads to local writes of the joined group, epoch key, participant and cursor, run
 * inside the injected transaction wrapper. A rejection clears the stored outbound request, and
 * pending answers return without a visible group. Each server call carries a signature from the
 * caller's signer over a preimage naming the action, wallet, device and group.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.GroupsFastFeedJoinGroupRepository
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.push.AlneMexFcmTokenRuntime
import org.json.JSONObject

/**
 * An epoch key authority is built from epochKeyStore only when no authority is passed. The default
 * acceptedJoinTransaction just invokes its block, so without a real wrapper the postimage writes
 * are not grouped together.
 */
internal class GroupsFastFeedJoinUseCase(
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled,
    private val localRepository: GroupsFastFeedLocalRepository,
    private val groupRepository: GroupsFastFeedJoinGroupRepository,
    epochKeyStore: AlneMexGroupsV2EpochKeyStore? = null,
    private val requesterPushTokenProvider: suspend () -> String? =
        AlneMexFcmTokenRuntime::currentTokenOrNull,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val requestIdProvider: () -> String = GroupsFastFeedJoinRequestPolicy::newRequestId,
    private val epochKeyAuthority: GroupsFastFeedJoinEpochKeyAuthority? =
        epochKeyStore?.let(::GroupsFastFeedJoinEpochKeyStoreAuthority),
    private val acceptedJoinTransaction: suspend (
        suspend () -> GroupConversationEntity?,
    ) -> GroupConversationEntity? = { it() },
) {
    suspend fun previewJoinCode(
        input: String,
        wallet: String,
        deviceId: String,
        signer: (String) -> String,
    ): GroupsFastFeedJoinPreview {
        // Fails before any parsing, signing or network work when the feature flag is off.
        require(enabled) { "Groups Fast Feed is disabled." }
        val resolved = GroupsFastFeedJoinCodeParser.resolve(input)
        // This group id is used only in the signing preimage. A bare code without a descriptor, or
        // a blank group_id, signs the fixed "join_preview" value instead.
        val descriptorGroupId = resolved.descriptor
            ?.optString("group_id")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "join_preview"
        val requestSignature = signer(
            GroupsFastFeedUseCaseSigning.requestPreimage(
                action = "preview_join_code",
                wallet = wallet,
                deviceId = deviceId,
                groupId = descriptorGroupId,
            ),
        )
        // The server preview is canonicalized before it is cached and returned, so the caller and
        // the cache see the same form.
        val preview = AlneMexSupportGroupPresentationPolicy.canonicalizeJoinPreview(
            client.previewJoinCode(
                GroupsFastFeedJoinPreviewRequest(
                    joinCode = resolved.joinCode,
                    wallet = wallet,
                    deviceId = deviceId,
                    signature = requestSignature,
                ),
            ),
        )
        // The cache is keyed by the parser's join code hash, not by the raw input.
        localRepository.storeJoinPreview(
            preview = preview,
            joinCodeHash = resolved.joinCodeHash,
            nowMillis = nowMillis(),
        )
        return preview
    }

    // validateFreshPreview defaults to a no-op. It lets callers reject a preview after the
    // built-in admission checks but before a request id is drawn or anything is stored.
    suspend fun requestJoinAndMaterialize(
        input: String,
        wallet: String,
        deviceId: String,
        publicKeyHint: String,
        signer: (String) -> String,
        validateFreshPreview: suspend (
            GroupsFastFeedResolvedJoinCode,
            GroupsFastFeedJoinPreview,
        ) -> Unit = { _, _ -> },
    ): GroupsFastFeedJoinVisibleGroupResult {
        require(enabled) { "Groups Fast Feed is disabled." }
        val resolved = GroupsFastFeedJoinCodeParser.resolve(input)

        // Calls previewJoinCode again, so each join starts from a fresh server preview, which also
        // refreshes the cache, rather than from an earlier cached one.
        val preview = AlneMexSupportGroupPresentationPolicy.canonicalizeJoinPreview(
            previewJoinCode(
            input = input,
            wallet = wallet,
            deviceId = deviceId,
            signer = signer,
            ),
        )
        // One timestamp serves the expiry checks, the event creation time and every local write,
        // so they all agree.
        val now = nowMillis()
        val admissionMode = validatedAdmissionMode(
            preview,
            resolved,
            now,
        )
        validateFreshPreview(resolved, preview)
        // The provider's id is trimmed, and a blank id fails here.
        val submittedRequestId = requestIdProvider().trim()
        require(submittedRequestId.isNotEmpty()) { "join request id missing" }
        // Looking up by submitted id lets a retry with the same id reuse the stored row instead of
        // signing a second event. More than one row counts as a collision.
        val sameSubmittedRequest =
            localRepository.outboundJoinRequestsBySubmittedRequestId(submittedRequestId)
        require(sameSubmittedRequest.size <= 1) { "outbound join request id collision" }
        // A reused row must belong to the previewed group. When no row exists, a new signed join
        // event is built and stored.
        val durableSubmittedRequest = sameSubmittedRequest.singleOrNull()?.also {
            require(it.groupId == preview.groupId) { "outbound join request group mismatch" }
        } ?: run {
            val joinRequestEvent = AlneMexGroupsV2EventCodec.buildJoinRequestEvent(
                groupId = preview.groupId,
                requestId = submittedRequestId,
                joinCodeId = preview.joinCodeId,
                senderWallet = wallet,
                senderDeviceId = deviceId,
                createdAtMillis = now,
                publicKeyHint = publicKeyHint,
                signer = signer,
            )
            // The store call must return true and a readback must find the row. The row that is
            // read back, not the freshly built event, is what gets sent, so a resend carries the
            // identical signed event.
            check(
                localRepository.storeOutboundJoinRequest(
                    GroupFastFeedJoinRequestEntity(
                        groupId = preview.groupId,
                        requestId = submittedRequestId,
                        joinCodeId = preview.joinCodeId,
                        requesterWallet = wallet.trim(),
                        requesterDeviceId = deviceId.trim(),
                        state = "outbound_pending",
                        createdAtMillis = now,
                        updatedAtMillis = now,
                        joinRequestEventJson = joinRequestEvent.json.toString(),
                        localUpdatedAtMillis = now,
                        canonicalRequestId = null,
                    ),
                ),
            ) { "outbound join request was not durable" }
            checkNotNull(
                localRepository.outboundJoinRequest(preview.groupId, submittedRequestId),
            ) { "outbound join request readback missing" }
        }
        require(durableSubmittedRequest.hasValidImmutableJoinEvent()) {
            "outbound join request binding mismatch"
        }
        // The durable row must match the current inputs. The wallet is compared ignoring case and
        // the device id exactly, both after trimming the inputs as the stored row was trimmed.
        require(
            durableSubmittedRequest.groupId == preview.groupId &&
                durableSubmittedRequest.requestId == submittedRequestId &&
                durableSubmittedRequest.joinCodeId == preview.joinCodeId &&
                durableSubmittedRequest.requesterWallet.equals(wallet.trim(), true) &&
                durableSubmittedRequest.requesterDeviceId == deviceId.trim(),
        ) { "outbound join request binding mismatch" }
        val joinRequestEvent = JSONObject(durableSubmittedRequest.joinRequestEventJson)
        val requestSignature = signer(
            GroupsFastFeedUseCaseSigning.requestPreimage(
                action = "request_group_join",
                wallet = wallet,
                deviceId = deviceId,
                groupId = preview.groupId,
            ),
        )
        // A null or blank push token sends no push registration at all, rather than an empty one.
        val requesterPush = requesterPushTokenProvider()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                GroupsFastFeedRequesterPushRegistration(
                    deviceToken = it,
                )
            }
        val requestResult = client.requestJoin(
            GroupsFastFeedJoinRequest(
                joinCode = resolved.joinCode,
                joinRequestEvent = joinRequestEvent,
                wallet = wallet,
                deviceId = deviceId,
                requesterPush = requesterPush,
                signature = requestSignature,
            ),
        )
        // The server may assign a canonical id that differs from the id submitted here.
        val canonicalRequestId = requestResult.requestId.trim()
        // Each response must fall into exactly one consistent accepted/pending/rejected shape.
        val status = requestResult.status.trim()
        // The flags are mutually exclusive. For example, accepted=true with status
        // "accepted_pending_epoch" and requiresEpochDelivery=true matches only
        // acceptedPendingEpoch. accepted=true with status "pending" matches none, and the binding
        // check below then fails.
        val acceptedNow =
            requestResult.accepted && status == "accepted" && !requestResult.requiresEpochDelivery
        val pendingApproval =
            !requestResult.accepted && status == "pending" && !requestResult.requiresEpochDelivery
        val acceptedPendingEpoch =
            requestResult.accepted && status == "accepted_pending_epoch" && requestResult.requiresEpochDelivery
        val rejected =
            !requestResult.accepted && status in setOf("rejected", "declined") && !requestResult.requiresEpochDelivery
        // The group id must match ignoring case, and the canonical id must be non-empty and carry
        // no surrounding whitespace. An echoed submittedRequestId must equal ours exactly. Without
        // an echo, the canonical id must equal the submitted one: submitted "r1" with requestId
        // "c9" and no echo fails. A missing admissionMode also fails.
        val responseBoundToPreview =
            requestResult.groupId.trim().equals(preview.groupId.trim(), true) &&
                canonicalRequestId.isNotEmpty() &&
                requestResult.requestId == canonicalRequestId &&
                (requestResult.submittedRequestId ?: requestResult.requestId).trim() ==
                submittedRequestId &&
                (requestResult.submittedRequestId?.let { it == submittedRequestId }
                    ?: (canonicalRequestId == submittedRequestId)) &&
                requestResult.admissionMode?.trim()?.equals(admissionMode.wireValue, true) == true &&
                (acceptedNow || pendingApproval || acceptedPendingEpoch || rejected)
        // A well-shaped response still fails unless the server also reports ok.
        require(requestResult.ok && responseBoundToPreview) { "join response binding mismatch" }
        // The canonical id is bound to the outbound row for every status, including rejected,
        // before any status-specific handling.
        check(
            localRepository.bindOutboundJoinCanonicalRequestId(
                groupId = preview.groupId,
                submittedRequestId = submittedRequestId,
                canonicalRequestId = canonicalRequestId,
                nowMillis = now,
            ),
        ) { "join request canonical binding was not durable" }
        val existingGroup = groupRepository.getGroup(preview.groupId)
        val descriptor = resolved.descriptor
        // The owner comes from the descriptor's created_by_wallet, otherwise from an already
        // stored group's creator. It can stay null.
        val owner = descriptor
            ?.optString("created_by_wallet")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: existingGroup?.createdBy?.trim()?.takeIf { it.isNotEmpty() }
        // Only open-link joins may take the epoch key from the join descriptor.
        val openEpochKey = if (admissionMode == AlneMexGroupsV2JoinAdmissionMode.OpenLink) {
            validatedOpenLinkEpochKey(
                descriptor = resolved.descriptor,
                groupId = preview.groupId,
                updatedAtMillis = now,
            )
        } else {
            null
        }
        // A descriptor key takes precedence over the authority's current key.
        val epochKey = openEpochKey ?: epochKeyAuthority?.currentKey(preview.groupId)
        // A key is trusted only if it names this group ignoring case, has a non-blank epoch id and
        // a positive membership version, and decodes to exactly 32 bytes.
        val trustedEpochKey = epochKey?.takeIf {
            it.groupId.trim().equals(preview.groupId.trim(), true) &&
                it.epochId.trim().isNotEmpty() &&
                it.membershipVersion > 0 &&
                it.keyBytes?.size == 32
        }
        // This throws after the canonical binding, so the outbound row remains stored with its
        // canonical id.
        if (acceptedNow) {
            require(owner != null && trustedEpochKey != null) {
                "accepted join lacks authoritative owner or epoch key"
            }
        } else if (rejected) {
            // A rejected or declined answer removes the outbound row by submitted id. A failed
            // removal throws.
            check(
                localRepository.clearOutboundJoinRequest(
                    groupId = preview.groupId,
                    requestId = submittedRequestId,
                    nowMillis = now,
                ),
            ) { "outbound join request terminalization failed" }
        }
        // Pending, accepted-pending-epoch and rejected results return without a visible group.
        // Pending rows stay stored.
        if (!acceptedNow || owner == null || trustedEpochKey == null) {
            return GroupsFastFeedJoinVisibleGroupResult(preview = preview, joinResult = requestResult, visibleGroup = null)
        }
        // The title falls back from the preview's titleHint to the descriptor's title_hint and
        // then to "Gruppe". The owner and key are non-null here because of the early return above.
        val visibleGroup = acceptedJoinTransaction {
            commitAcceptedJoinPostimage(
                groupId = preview.groupId,
                title = preview.titleHint?.trim()?.takeIf { it.isNotEmpty() }
                    ?: descriptor?.optString("title_hint")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "Gruppe",
                owner = owner,
                requestId = canonicalRequestId,
                submittedRequestId = submittedRequestId,
                admissionMode = admissionMode,
                wallet = wallet,
                epochKey = trustedEpochKey,
                latestSeq = preview.latestSeq,
                nowMillis = now,
            )
        }
        // The epoch key is passed on only when the group was actually materialized.
        val visibleEpochKey = trustedEpochKey.takeIf { visibleGroup != null }
        // The avatar event is applied only for open-link joins that produced a visible group. The
        // response's group id is passed alongside the expected id.
        if (admissionMode == AlneMexGroupsV2JoinAdmissionMode.OpenLink && visibleGroup != null) {
            requestResult.avatarEvent?.let { event ->
                materializeOpenLinkJoinAvatarEvent(
                    avatarEventJson = event,
                    responseGroupId = requestResult.groupId,
                    expectedGroupId = preview.groupId,
                    epochKey = visibleEpochKey,
                    groupRepository = groupRepository,
                    nowMillis = now,
                )
            }
        }
        return GroupsFastFeedJoinVisibleGroupResult(preview = preview, joinResult = requestResult, visibleGroup = visibleGroup)
    }

    // The preview mode is matched against the enum wire values ignoring case, and an unknown mode
    // fails. Descriptor cross-checks run only when the input carried a descriptor.
    private fun validatedAdmissionMode(
        preview: GroupsFastFeedJoinPreview,
        resolved: GroupsFastFeedResolvedJoinCode,
        nowMillis: Long,
    ): AlneMexGroupsV2JoinAdmissionMode {
        val groupId = preview.groupId.trim()
        val joinCodeId = preview.joinCodeId.trim()
        val previewMode = preview.mode.trim().let { mode ->
            AlneMexGroupsV2JoinAdmissionMode.entries.find {
                it.wireValue.equals(mode, ignoreCase = true)
            }
        }
        require(groupId.isNotEmpty() && joinCodeId.isNotEmpty() && previewMode != null) {
            "join preview invalid"
        }
        require(!preview.revoked) { "join code revoked" }
        // Expiry is strict: expiresAtMillis equal to now counts as expired. A null expiry means no
        // limit.
        preview.expiresAtMillis?.let { require(it > nowMillis) { "join code expired" } }
        resolved.descriptor?.let { descriptor ->
            require(
                descriptor.optString("group_id").trim().equals(groupId, ignoreCase = true),
            ) { "join descriptor group mismatch" }
            // The join code id is compared exactly, while the group id and mode ignore case.
            require(descriptor.optString("join_code_id").trim() == joinCodeId) {
                "join descriptor id mismatch"
            }
            require(
                descriptor.optString("mode").trim().equals(previewMode.wireValue, ignoreCase = true),
            ) { "join descriptor mode mismatch" }
            // Any positive revoked_at_millis means revoked. Zero or negative values pass.
            descriptor.optionalLong("revoked_at_millis")?.let { revokedAt ->
                require(revokedAt <= 0L) { "join descriptor revoked" }
            }
            descriptor.optionalLong("expires_at_millis")?.let { expiresAt ->
                require(expiresAt > nowMillis) { "join descriptor expired" }
            }
        }
        return previewMode
    }

    // Every mismatch here returns null instead of throwing. The caller then falls back to the
    // authority's key. The mode is compared with plain inequality, so case matters here, unlike in
    // validatedAdmissionMode.
    private fun validatedOpenLinkEpochKey(
        descriptor: JSONObject?,
        groupId: String,
        updatedAtMillis: Long,
    ): AlneMexGroupsV2EpochKey? {
        val json = descriptor ?: return null
        if (json.optCleanString("mode") != AlneMexGroupsV2JoinAdmissionMode.OpenLink.wireValue) return null
        // Accepts snake_case or camelCase field names, preferring snake_case.
        val keyBase64Url = json.optCleanString("epoch_key_base64_url")
            ?: json.optCleanString("epochKeyBase64Url")
            ?: return null
        // A descriptor without group_id is taken to describe the expected group.
        val descriptorGroupId = json.optCleanString("group_id") ?: groupId
        if (!descriptorGroupId.equals(groupId, ignoreCase = true)) return null
        val epochId = json.optCleanString("epoch_id")
            ?: json.optCleanString("epochId")
            ?: "epoch_1"
        // A present field with a non-integer value yields 1 through optInt's fallback. A value of
        // 0 yields 0 and is rejected below.
        val membershipVersion = when {
            json.has("membership_version") -> json.optInt("membership_version", 1)
            json.has("membershipVersion") -> json.optInt("membershipVersion", 1)
            else -> 1
        }
        if (epochId.isBlank() || membershipVersion <= 0) return null
        val candidate = AlneMexGroupsV2EpochKey(
            groupId = groupId,
            epochId = epochId,
            membershipVersion = membershipVersion,
            keyBase64Url = keyBase64Url,
            createdAtMillis = updatedAtMillis,
        )
        // The key is kept only if its decoded bytes are exactly 32 long. Null bytes also drop it.
        return candidate.takeIf { it.keyBytes?.size == 32 }
    }

    // Returns null when the field is absent or JSON null. Other non-numeric values come back as
    // optLong's default of 0.
    private fun JSONObject.optionalLong(name: String): Long? {
        if (!has(name) || isNull(name)) return null
        return optLong(name)
    }

    // Writes in a fixed order: the epoch key to the authority with a readback, then the joined
    // group record, local key state, visible group, participant, cursor, and finally the outbound
    // row is cleared. Each step throws on failure, so the wrapping transaction sees the error.
    internal suspend fun commitAcceptedJoinPostimage(
        groupId: String,
        title: String,
        owner: String,
        requestId: String,
        submittedRequestId: String,
        admissionMode: AlneMexGroupsV2JoinAdmissionMode,
        wallet: String,
        epochKey: AlneMexGroupsV2EpochKey,
        latestSeq: Long,
        nowMillis: Long,
    ): GroupConversationEntity? {
        // Throws when the use case was built without any epoch key store or authority.
        val authority = checkNotNull(epochKeyAuthority) { "join epoch key authority missing" }
        authority.upsert(epochKey)
        // The readback must match the group ignoring case, the trimmed epoch id, the membership
        // version and the exact key string.
        val persistedKey = authority.key(groupId = groupId, epochId = epochKey.epochId)
            ?.takeIf {
                it.groupId.trim().equals(groupId.trim(), true) &&
                    it.epochId.trim() == epochKey.epochId.trim() &&
                    it.membershipVersion == epochKey.membershipVersion &&
                    it.keyBase64Url == epochKey.keyBase64Url
            }
            ?: error("join epoch key persistence failed")
        // The server's canonical id is recorded as the request id, not the submitted one.
        localRepository.storeJoinedGroup(
            groupId = groupId,
            title = title,
            ownerWallet = owner,
            requestId = requestId,
            joinMode = admissionMode,
            nowMillis = nowMillis,
        )
        // Stores the key that was read back from the authority, not the input key.
        checkNotNull(
            localRepository.storeEpochKey(groupId, persistedKey, nowMillis),
        ) { "join local group key state missing" }
        val visibleGroup = checkNotNull(
            groupRepository.createFastLocalGroup(
                groupId = groupId,
                name = title,
                ownerAddress = owner,
                eventId = requestId,
                nowMillis = nowMillis,
            ),
        ) { "join group postimage failed" }
        // The role is "owner" only when the joining wallet equals the owner ignoring case.
        // Otherwise a null role is passed.
        groupRepository.ensureJoinedParticipant(
            groupId = groupId,
            address = wallet,
            role = "owner".takeIf { wallet.equals(owner, ignoreCase = true) },
            nowMillis = nowMillis,
        )
        // The participant must read back in the "joined" state.
        val participant = checkNotNull(
            groupRepository.participantForAddress(groupId, wallet)
                ?.takeIf { it.state.trim().equals("joined", ignoreCase = true) },
        ) { "join participant postimage failed" }
        // latestSeq is clamped to at least 0, so -1 becomes 0. If initialization does nothing, an
        // existing cursor still satisfies the check.
        check(
            localRepository.initializeCursorAtLatestIfMissing(
                groupId = groupId,
                latestSeq = latestSeq.coerceAtLeast(0L),
                nowMillis = nowMillis,
            ) || localRepository.cursor(groupId) != null,
        ) { "join cursor postimage failed" }
        // Clears by submitted id, the key under which the outbound row was stored.
        check(
            localRepository.clearOutboundJoinRequest(
                groupId = groupId,
                requestId = submittedRequestId,
                nowMillis = nowMillis,
            ),
        ) { "outbound join request terminalization failed" }
        // Returns null if the participant's group id differs. The caller then skips the avatar
        // step.
        return visibleGroup.takeIf { participant.groupId.trim().equals(groupId.trim(), true) }
    }
}
