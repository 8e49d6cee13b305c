/*
 * Decides whether a contact request should be removed because its only bridge transaction is the
 * given source while its requester or target address differs from the expected one.
 */
package com.alnemex.android.db

internal object IndexerContactRequestRemediationPolicy {
    fun shouldRemoveMisboundSingleSource(
        request: ContactRequestEntity,
        sourceTxId: String,
        expectedRequesterAddress: String,
        expectedTargetAddress: String,
    ): Boolean {
        val source = sourceTxId.canonical().takeIf(String::isNotEmpty) ?: return false
        val requestBridgeTransactions = listOfNotNull(
            request.requestTxId?.canonical()?.takeIf(String::isNotEmpty),
            request.responseTxId?.canonical()?.takeIf(String::isNotEmpty),
        ).toSet()
        // Request and response ids are compared as a canonical set: requestTxId "A" with
        // responseTxId "a " gives {a} and matches source "A", while a second, different id or no
        // ids at all returns false.
        if (requestBridgeTransactions != setOf(source)) return false
        return request.requesterAddress.canonical() != expectedRequesterAddress.canonical() ||
            request.targetAddress.canonical() != expectedTargetAddress.canonical()
    }
}
