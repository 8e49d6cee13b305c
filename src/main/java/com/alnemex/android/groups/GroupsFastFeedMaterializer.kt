/*
 * Turns a batch of stored group feed events into local group state for one wallet and returns
 * counts of what happened to them. Each stored row is parsed. Rows that cannot be parsed, public
 * rows that have expired, rows whose hash does not match and rows with no sender are either marked
 * done when that is allowed or counted as failed. Metadata-only events go to the local repository.
 * Every other event is checked against the wallet's participant record, decrypted through
 * decryptBody, translated into a group payload and ingested. The materialized count rises only
 * after markMaterialized returns true.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.GroupsFastFeedMaterializationGroupRepository
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2LocalBodyTranslator

/**
 * With the default decryptBody, every event that is not metadata-only gets no plaintext, so it is
 * either skipped as undecryptable or counted as blocked. The default onVisibleInboundMessage does
 * nothing.
 */
internal class GroupsFastFeedMaterializer(
    private val repository: GroupsFastFeedLocalRepository,
    private val groupRepository: GroupsFastFeedMaterializationGroupRepository,
    private val decryptBody: suspend (GroupsFastFeedStoredEvent, AlneMexGroupsV2Event) -> String? = { _, _ -> null },
    private val onVisibleInboundMessage: suspend (
        walletAddress: String,
        actorAddress: String,
        createdAtMillis: Long
    ) -> Unit = { _, _, _ -> }
) {
    companion object {
        /**
         * Used as the default cap on how many events one materialize call handles.
         */
        const val DefaultMaterializationLimit: Int = 1_000

    }

    suspend fun materialize(
        groupIds: List<String>? = null,
        walletAddress: String,
        limit: Int = DefaultMaterializationLimit,
        includeMissingMessageProjections: Boolean = false,
        nowMillis: Long = System.currentTimeMillis()
    ): GroupsFastFeedMaterializationSummary {
        // A negative limit becomes 0, and take(0) then leaves no events to process.
        val scopedLimit = limit.coerceAtLeast(0)
        var scanned = 0
        var materialized = 0
        var skippedLocallyProcessed = 0
        var skippedDueToSessionState = 0
        // Caches one participant lookup per group for this call; the order of insertion is kept.
        val participantsByGroupId = linkedMapOf<String, GroupParticipantEntity?>()
        suspend fun participantFor(groupId: String): GroupParticipantEntity? {
            val participant = groupRepository.participantForAddress(groupId, walletAddress)
            // Returns a participant only when isTerminalGroupsFastFeedSelfMembershipState accepts
            // its state, and null otherwise.
            return participant?.takeIf { isTerminalGroupsFastFeedSelfMembershipState(it.state) }
        }

        suspend fun cachedParticipantFor(groupId: String): GroupParticipantEntity? {
            // A cached null does not stop a repeat lookup, because the elvis check treats a stored
            // null the same as a missing key.
            return participantsByGroupId[groupId] ?: participantFor(groupId).also { participant ->
                participantsByGroupId[groupId] = participant
            }
        }
        val pendingEvents = repository.pendingMaterializationEvents(
            groupIds = groupIds,
            limit = scopedLimit
        )
        // Missing-message projections are fetched only when asked for, with explicit group ids and
        // a positive limit, and at most 64 of them.
        val missingMessageEvents = if (
            includeMissingMessageProjections &&
            groupIds != null &&
            scopedLimit > 0
        ) {
            repository.missingMessageProjectionEvents(
                groupIds = groupIds,
                limit = scopedLimit.coerceAtMost(64)
            )
        } else {
            emptyList()
        }
        // Missing-message events come first, so distinctBy keeps them and take favours them. For
        // example, with a limit of 100, 64 missing events and 100 pending events of which 10
        // overlap, all 64 missing events are kept plus the first 36 new pending ones.
        val events = (missingMessageEvents + pendingEvents)
            .distinctBy { it.groupId to it.eventId }
            .take(scopedLimit)
        events.forEach { event ->
            scanned += 1
            val liveEvent = AlneMexGroupsV2Event.parse(event.rawJson)
            // This branch covers JSON that does not parse and events that are not groups v2.
            if (liveEvent == null || !liveEvent.isGroupsV2Event()) {
                // Expired public rows are marked done without any participant check.
                if (GroupsFastFeedRetentionPolicy.isExpiredPublicStoredEvent(event, nowMillis)) {
                    if (repository.markMaterialized(event, nowMillis)) {
                        materialized += 1
                    } else {
                        skippedLocallyProcessed += 1
                    }
                } else {
                    val cachedParticipant = cachedParticipantFor(event.groupId)
                    // Skipping is allowed only when a terminal-state participant says this backlog
                    // row may be dropped; with no participant it is false.
                    val canSkipInvalidEvent = cachedParticipant?.let { participant ->
                        participant.canSkipInvalidBacklogEvent(
                            rawJson = event.rawJson,
                            walletAddress = walletAddress
                        )
                    } ?: false
                    // Short-circuiting means markMaterialized is called only for rows that may be
                    // skipped; all other rows stay pending and count as failed.
                    if (canSkipInvalidEvent && repository.markMaterialized(event, nowMillis)) {
                        materialized += 1
                    } else {
                        skippedLocallyProcessed += 1
                    }
                }
                return@forEach
            }

            // Public expiry applies only when the parsed event matches the stored row's group
            // (case-insensitive) and its event id, so a row cannot expire based on another event's
            // content.
            if (
                GroupsFastFeedRetentionPolicy.isPublicGroup(event.groupId) &&
                liveEvent.groupId.equals(event.groupId, ignoreCase = true) &&
                liveEvent.eventId == event.eventId &&
                GroupsFastFeedRetentionPolicy.isExpiredPublicMessage(
                    event = liveEvent,
                    nowMillis = nowMillis
                )
            ) {
                if (repository.markMaterialized(event, nowMillis)) {
                    materialized += 1
                } else {
                    skippedLocallyProcessed += 1
                }
                return@forEach
            }
            val sender = liveEvent.senderWallet
            val hashMatches = liveEvent.eventHashMatches()
            // A hash mismatch or a missing sender is handled the same way as unparseable input.
            if (!hashMatches || sender == null) {
                val cachedParticipant = cachedParticipantFor(event.groupId)
                val canSkipInvalidEvent = cachedParticipant?.let { participant ->
                    participant.canSkipInvalidBacklogEvent(
                        rawJson = event.rawJson,
                        walletAddress = walletAddress
                    )
                } ?: false
                if (canSkipInvalidEvent && repository.markMaterialized(event, nowMillis)) {
                    materialized += 1
                } else {
                    skippedLocallyProcessed += 1
                }
                return@forEach
            }
            if (liveEvent.isFastFeedMetadataOnlyEvent()) {
                // The row is marked only after the metadata is stored, so a failed store leaves it
                // pending.
                if (repository.storeMetadataOnlyEvent(liveEvent, nowMillis)) {
                    if (repository.markMaterialized(event, nowMillis)) {
                        materialized += 1
                    } else {
                        skippedLocallyProcessed += 1
                    }
                } else {
                    skippedLocallyProcessed += 1
                }
                return@forEach
            }
            val participant = cachedParticipantFor(event.groupId)
            // Blocked events are not marked, so a later run can retry them.
            if (participant != null && participant.blocksFastFeedEvent(liveEvent, walletAddress)) {
                skippedDueToSessionState += 1
                return@forEach
            }
            // Worked out before decryption, because the undecryptable and failed-ingest paths
            // below both rely on it.
            val canSkipUndecryptableWhileRemoved = participant?.let { currentParticipant ->
                currentParticipant.canSkipUndecryptableBacklogEvent(
                    event = liveEvent,
                    walletAddress = walletAddress
                )
            } ?: false
            val decryptedPlaintext = decryptBody(event, liveEvent)
            if (decryptedPlaintext == null && canSkipUndecryptableWhileRemoved) {
                if (repository.markMaterialized(event, nowMillis)) {
                    materialized += 1
                } else {
                    skippedLocallyProcessed += 1
                }
                return@forEach
            }
            // When decryption yields null, parseOrNull receives null instead of a translated body.
            val payload = AlneMexGroupPayload.parseOrNull(
                decryptedPlaintext?.let { plaintext ->
                    AlneMexGroupsV2LocalBodyTranslator.localGroupPayload(
                        plaintext = plaintext,
                        event = liveEvent
                    )
                }
            )
            // When no payload comes out, the row is dropped only if that is allowed; otherwise it
            // counts as blocked and stays pending.
            if (payload == null) {
                if (canSkipUndecryptableWhileRemoved) {
                    if (repository.markMaterialized(event, nowMillis)) {
                        materialized += 1
                    } else {
                        skippedLocallyProcessed += 1
                    }
                } else {
                    skippedDueToSessionState += 1
                }
                return@forEach
            }
            val ingested = groupRepository.ingestEvent(
                event = payload,
                walletAddress = walletAddress,
                senderAddress = sender,
                txId = event.eventId,
                createdAtMillis = payload.createdAtMillis ?: nowMillis
            )
            if (!ingested) {
                if (canSkipUndecryptableWhileRemoved) {
                    if (repository.markMaterialized(event, nowMillis)) {
                        materialized += 1
                    } else {
                        skippedLocallyProcessed += 1
                    }
                } else {
                    skippedLocallyProcessed += 1
                }
                return@forEach
            }
            // Only message payloads from another sender (compared case-insensitively) trigger the
            // callback, and the actor falls back to the sender.
            if (payload.isMessage && !sender.equals(walletAddress, ignoreCase = true)) {
                onVisibleInboundMessage(
                    walletAddress,
                    payload.actorAddress ?: sender,
                    payload.createdAtMillis ?: nowMillis
                )
            }
            if (repository.markMaterialized(event, nowMillis)) {
                materialized += 1
                // Looks the participant up again after a successful ingest, so later events in the
                // same group see any membership change this event made.
                participantsByGroupId[event.groupId] = participantFor(event.groupId)
            } else {
                skippedLocallyProcessed += 1
            }
        }

        // Rows counted as skipped locally are reported as failedEvents.
        return GroupsFastFeedMaterializationSummary(
            scannedEvents = scanned,
            materializedEvents = materialized,
            blockedEvents = skippedDueToSessionState,
            failedEvents = skippedLocallyProcessed
        )
    }
}
