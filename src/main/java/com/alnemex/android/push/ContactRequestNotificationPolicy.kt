/*
 * Turns a stored contact request into a notification event, but only when its direction and status
 * form one of four notifiable pairs. It also picks the request or the response transaction id and
 * block time that go with the event. The matching helpers trim and lowercase the request's
 * transaction ids, then look them up in a set of source ids. That set is compared as given, so it
 * should be built with normalizedSourceIds for the ids to line up.
 */
package com.alnemex.android.push

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestStatus
import java.util.Locale

object ContactRequestNotificationPolicy {
    fun eventFor(request: ContactRequestEntity): ContactRequestNotificationEvent? {
        // If either canonical lookup gives null, there is no event.
        val direction = ContactRequestDirection.canonical(request.direction) ?: return null
        val status = ContactRequestStatus.canonical(request.status) ?: return null
        // Only four pairs yield a state: incoming pending, outgoing accepted, outgoing rejected
        // and incoming retracted; an incoming accepted request, for example, returns null.
        val state = when {
            direction == ContactRequestDirection.Incoming && status == ContactRequestStatus.Pending ->
                ContactRequestNotificationState.Received
            direction == ContactRequestDirection.Outgoing && status == ContactRequestStatus.Accepted ->
                ContactRequestNotificationState.Accepted
            direction == ContactRequestDirection.Outgoing && status == ContactRequestStatus.Rejected ->
                ContactRequestNotificationState.Rejected
            direction == ContactRequestDirection.Incoming && status == ContactRequestStatus.Retracted ->
                ContactRequestNotificationState.Retracted
            else -> return null
        }
        // Received uses the request's block time; the other states prefer the response block time
        // and fall back to updatedAtMillis when it is null.
        val blockTime = when (state) {
            ContactRequestNotificationState.Received -> request.requestBlockTimeMillis
            ContactRequestNotificationState.Accepted,
            ContactRequestNotificationState.Rejected,
            ContactRequestNotificationState.Retracted ->
                request.responseBlockTimeMillis ?: request.updatedAtMillis
        }
        // A display name that is empty or only whitespace becomes null; the last argument pairs
        // Received with requestTxId and every other state with responseTxId.
        return ContactRequestNotificationEvent(
            request.requestKey,
            state,
            request.peerAddress,
            request.displayName.trim().takeIf { it.isNotEmpty() },
            request.requesterAddress,
            request.targetAddress,
            blockTime,
            when (state) {
                ContactRequestNotificationState.Received -> request.requestTxId
                ContactRequestNotificationState.Accepted,
                ContactRequestNotificationState.Rejected,
                ContactRequestNotificationState.Retracted -> request.responseTxId
            },
        )
    }

    fun matchesSource(
        request: ContactRequestEntity,
        sourceIds: Set<String>,
    ): Boolean {
        // An empty set never matches, so no ids are normalized at all.
        if (sourceIds.isEmpty()) return false
        // Null transaction ids are dropped and the rest are normalized, but sourceIds is not, so
        // it must already be trimmed and lowercased.
        return listOfNotNull(request.requestTxId, request.responseTxId)
            .map(::normalize)
            .any(sourceIds::contains)
    }

    fun matchingSourceRequests(
        requests: List<ContactRequestEntity>,
        sourceIds: Set<String>,
    ): List<ContactRequestEntity> {
        if (sourceIds.isEmpty()) return emptyList()
        return requests.filter { matchesSource(it, sourceIds) }
    }

    /**
     * Null and blank inputs are skipped and duplicates collapse after normalizing; for example "
     * AB " and "ab" give the single entry "ab".
     */
    fun normalizedSourceIds(vararg values: String?): Set<String> =
        values.mapNotNull { value ->
            value?.let(::normalize)?.takeIf(String::isNotEmpty)
        }.toSet()

    private fun normalize(value: String): String =
        value.trim().lowercase(Locale.US)
}
