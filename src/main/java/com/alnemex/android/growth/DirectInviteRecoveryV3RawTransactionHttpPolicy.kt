/*
 * Checks that a request is exactly what the transaction client builds: GET, the same three headers
 * in order, and the contract URL for a well-formed id.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3RawTransactionHttpPolicy {

    /**
     * The id is whatever sits between the transactions path and the first '?'. Rebuilding the URL
     * from it and comparing whole strings rejects any extra path segment, altered query or
     * trailing text.
     */
    fun valid(request: DirectInviteRecoveryV3RawHttpRequest): Boolean =
        request.method == "GET" &&
            request.headers == headers &&
            request.url.startsWith("${DirectInviteRecoveryV3RawTransactionContract.origin}/transactions/") &&
            request.url.removePrefix("${DirectInviteRecoveryV3RawTransactionContract.origin}/transactions/")
                .substringBefore('?')
                .let { transactionId ->
                    DirectInviteRecoveryV3RawTransactionContract.transactionId.matches(transactionId) &&
                        request.url == DirectInviteRecoveryV3RawTransactionContract.url(transactionId)
                }

    private val headers = listOf(
        "Accept" to "application/json",
        "Accept-Encoding" to "identity",
        "Cache-Control" to "no-store",
    )
}
