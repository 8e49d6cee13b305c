/*
 * Turns a push delivery or a fast wake into contact-request notifications. Both entry points
 * gather stored requests by peer and by normalized source ids, merge and deduplicate them, filter
 * them through the repository's visibility rule, and pass them to present. present claims each
 * event in a ledger before showing it, completes the claim afterwards, and releases it if showing
 * fails so a later delivery can retry. The returned outcome says whether the delivery was
 * recognized as contact-request traffic and how many notifications were actually shown.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.R
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastPushWakeIngestResult
import com.alnemex.android.fast.FastPushWakePayload
import com.alnemex.android.i18n.alnemexString
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import java.security.MessageDigest
import java.util.Locale

internal object ContactRequestNotificationCoordinator {
    /**
     * Fast-wake result reasons that mark a wake as contact-request traffic even when no stored
     * request matches it.
     */
    private val contactRequestFastReasons = setOf(
        "contact_invite_bootstrap_ingested",
        "contact_invite_ingested",
        "deleted_peer_reactivation_request",
        "unknown_peer_contact_request",
    )

    suspend fun presentForPush(
        context: Context,
        payload: AlneMexPushPayload,
        hintedRequests: List<ContactRequestEntity> = emptyList(),
    ): ContactRequestNotificationOutcome {
        // Built from txId, targetTxId and smokeId; when the result is empty, the source-id lookup
        // below is skipped entirely.
        val sourceIds = ContactRequestNotificationPolicy.normalizedSourceIds(
            payload.txId,
            payload.targetTxId,
            payload.smokeId,
        )
        val repository = ContactRequestRepository(
            AlneMexDatabaseProvider.get(context.applicationContext),
        )
        // A missing or blank sender skips the peer query and yields an empty list; otherwise the
        // peer's requests are narrowed to those tied to the source ids.
        val senderMatches = payload.sender
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { repository.listForPeer(it) }
            .orEmpty()
            .let { ContactRequestNotificationPolicy.matchingSourceRequests(it, sourceIds) }
        val transactionMatches = if (sourceIds.isEmpty()) {
            emptyList()
        } else {
            repository.listForSourceIds(sourceIds.toList())
        }
        // The key pairs the lowercased request key with the lowercased status, so one request in
        // two statuses stays as two entries; on duplicates the first wins, in the order hinted,
        // sender, then transaction matches.
        val requests = (hintedRequests + senderMatches + transactionMatches)
            .distinctBy { "${it.requestKey.lowercase(Locale.US)}:${it.status.lowercase(Locale.US)}" }
        // True when the type is contact_request in any case, even if nothing matched, so the
        // delivery still counts as recognized with zero requests.
        val handled = payload.type.equals("contact_request", ignoreCase = true) ||
            hintedRequests.isNotEmpty() ||
            senderMatches.isNotEmpty() ||
            transactionMatches.isNotEmpty()
        return present(context, visibleNotificationRequests(repository, requests), handled)
    }

    suspend fun presentForFastWake(
        context: Context,
        data: Map<String, String>,
        result: FastPushWakeIngestResult,
    ): ContactRequestNotificationOutcome {
        // Data that cannot be parsed returns an unrecognized outcome without opening the database.
        val payload = FastPushWakePayload.fromData(data) ?: return ContactRequestNotificationOutcome(
            recognized = false,
        )
        val sourceIds = ContactRequestNotificationPolicy.normalizedSourceIds(payload.fastMessageId)
        val repository = ContactRequestRepository(
            AlneMexDatabaseProvider.get(context.applicationContext),
        )
        val peerRequests = ContactRequestNotificationPolicy.matchingSourceRequests(
            repository.listForPeer(payload.fromWallet),
            sourceIds,
        )
        val sourceRequests = if (sourceIds.isEmpty()) {
            emptyList()
        } else {
            repository.listForSourceIds(sourceIds.toList())
        }
        // Unlike the push path, rows are deduplicated only by the exact request key, so for each
        // key only the first row survives, with peer matches ahead of source matches.
        val requests = (peerRequests + sourceRequests).distinctBy { it.requestKey }
        // Recognized if any request matched, the payload kind is contact-invite in any case, or
        // the ingest reason is one of the listed fast reasons.
        val handled = requests.isNotEmpty() ||
            payload.payloadKind.equals("contact-invite", ignoreCase = true) ||
            result.reason in contactRequestFastReasons
        return present(context, visibleNotificationRequests(repository, requests), handled)
    }

    /**
     * Which requests stay visible depends on the runtime contactInviteV2Enabled flag passed to the
     * repository.
     */
    private suspend fun visibleNotificationRequests(
        repository: ContactRequestRepository,
        requests: List<ContactRequestEntity>,
    ): List<ContactRequestEntity> =
        repository.visibleRequests(
            requests = requests,
            contactEnabled = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
        )

    private suspend fun present(
        context: Context,
        requests: List<ContactRequestEntity>,
        recognizedControl: Boolean,
    ): ContactRequestNotificationOutcome {
        // Requests for which eventFor returns null are dropped; events are then deduplicated by
        // lowercased key and state wire value.
        val events = requests
            .mapNotNull(ContactRequestNotificationPolicy::eventFor)
            .distinctBy { "${it.requestKey.lowercase(Locale.US)}:${it.state.wireValue}" }
        var shownCount = 0
        // When the event has no source event id, its time in millis as a string becomes the
        // ledger's event id.
        events.forEach { event ->
            val claim = ContactRequestNotificationLedger.claim(
                context = context,
                requestKey = event.requestKey,
                state = event.state,
                sourceEventId = event.sourceEventId ?: event.eventAtMillis.toString(),
            )
            // Completed skips an event already handled; Busy throws, which aborts all remaining
            // events; Acquired must carry a claim or requireNotNull throws.
            val acquired = when (claim.status) {
                ContactRequestNotificationLedger.ClaimStatus.Completed -> return@forEach
                ContactRequestNotificationLedger.ClaimStatus.Busy ->
                    error("Contact notification presentation is already in flight.")
                ContactRequestNotificationLedger.ClaimStatus.Acquired -> requireNotNull(claim.claim)
            }
            try {
                val outcome = AlneMexNotificationPresenter.showNotification(
                    context.applicationContext,
                    event.asPushPayload(context.applicationContext),
                )
                // The claim is completed whatever outcome came back, so a presentation that did
                // not show is still marked done; only Shown raises the count.
                ContactRequestNotificationLedger.complete(context, acquired)
                if (outcome == AlneMexNotificationPresentationOutcome.Shown) {
                    shownCount += 1
                }
            } catch (failure: Throwable) {
                // Free the claim so a later delivery can retry; keep the original failure.
                runCatching { ContactRequestNotificationLedger.release(context, acquired) }
                    .exceptionOrNull()
                    ?.let(failure::addSuppressed)
                throw failure
            }
        }
        // recognized is true if the caller flagged the delivery or any visible request remained,
        // even when nothing was shown.
        return ContactRequestNotificationOutcome(
            recognized = recognizedControl || requests.isNotEmpty(),
            displayedCount = shownCount,
        )
    }

    /**
     * Maps an event to a push payload, with a localized title chosen by state and a codec-encoded
     * message as the contextual payload.
     */
    private fun ContactRequestNotificationEvent.asPushPayload(context: Context): AlneMexPushPayload {
        val title = context.alnemexString(
            when (state) {
                ContactRequestNotificationState.Received -> R.string.notification_contact_request_received
                ContactRequestNotificationState.Accepted -> R.string.notification_contact_request_accepted
                ContactRequestNotificationState.Rejected -> R.string.notification_contact_request_rejected
                ContactRequestNotificationState.Retracted -> R.string.notification_contact_request_retracted
            },
        )
        val message = when (state) {
            ContactRequestNotificationState.Received -> ContactRequestPayloadCodec.buildRequest(
                requestKey = requestKey,
                requesterAddress = requesterAddress,
                targetAddress = targetAddress,
                requesterDisplayName = displayName,
                requestedAtMillis = eventAtMillis,
            )
            // Accepted and Rejected share the response encoding: the target address is the
            // responder and the state's wire value is the status.
            ContactRequestNotificationState.Accepted,
            ContactRequestNotificationState.Rejected,
            -> ContactRequestPayloadCodec.buildResponse(
                requestKey = requestKey,
                requesterAddress = requesterAddress,
                responderAddress = targetAddress,
                status = state.wireValue,
                respondedAtMillis = eventAtMillis,
            )
            ContactRequestNotificationState.Retracted -> ContactRequestPayloadCodec.buildRetract(
                requestKey = requestKey,
                requesterAddress = requesterAddress,
                targetAddress = targetAddress,
                retractedAtMillis = eventAtMillis,
            )
        }
        // Stable id per request, state and source event so repeated deliveries map to the same notification.
        val txId = MessageDigest.getInstance("SHA-256")
            .digest("$requestKey:${state.wireValue}:${sourceEventId.orEmpty()}".toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        // The localized title is the body, the event time becomes a decimal string timestamp, and
        // the sender is the event's peer address.
        return AlneMexPushPayload(
            type = "contact_request",
            txId = "contact-request-$txId",
            sender = peerAddress,
            postId = null,
            actorDisplayName = displayName,
            body = title,
            previewText = null,
            timestamp = eventAtMillis.toString(),
            smokeId = null,
            hintBlob = null,
            contextualPayload = message,
        )
    }

}
