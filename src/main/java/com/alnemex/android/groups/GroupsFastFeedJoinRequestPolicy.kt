/*
 * Provides stateless join-request helpers that generate request ids and reduce a request list to
 * one entry per requester.
 */
package com.alnemex.android.groups

import java.util.Locale
import java.util.UUID

object GroupsFastFeedJoinRequestPolicy {
    /**
     * The id is gjr_ followed by 32 hex characters.
     */
    fun newRequestId(): String = "gjr_${UUID.randomUUID().toString().replace("-", "")}"

    // Keeps one request per requester wallet: latest update, then latest creation, then lowest request id.
    fun deduplicatedByRequester(requests: List<GroupsFastFeedJoinRequestSummary>): List<GroupsFastFeedJoinRequestSummary> {
        // Blank wallets are dropped; grouping ignores case and surrounding spaces, so ABC and abc
        // merge.
        return requests
            .filter { request -> request.requesterWallet.isNotBlank() }
            .groupBy { request -> request.requesterWallet.trim().lowercase(Locale.ROOT) }
            .mapNotNull { (_, group) ->
                group.maxWithOrNull(
                    compareBy<GroupsFastFeedJoinRequestSummary> { request -> request.updatedAtMillis }
                        .thenBy { request -> request.createdAtMillis }
                        .thenByDescending { request -> request.requestId.lowercase(Locale.ROOT) }
                )
            }
    }
}
