/*
 * Fixed lookup parameters: the origin, the id pattern, the response size cap and the URL built
 * from them.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3RawTransactionContract {
    const val origin = "https://api.kaspa.org"
    val transactionId = Regex("^[0-9a-f]{64}$")
    /**
     * 262144 bytes, the limit parseResponse passes to readWithHardLimit.
     */
    const val maximumResponseBytes = 256 * 1024

    fun url(transactionId: String): String =
        "$origin/transactions/$transactionId?$query"

    private const val query =
        "inputs=true&outputs=false&resolve_previous_outpoints=light"
}
