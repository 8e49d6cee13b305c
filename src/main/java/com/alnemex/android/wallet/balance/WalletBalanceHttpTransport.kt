/*
 * Abstracts sending a balance HTTP request, suspending until the response arrives.
 */
package com.alnemex.android.wallet.balance

interface WalletBalanceHttpTransport {
    suspend fun execute(request: WalletBalanceHttpRequest): WalletBalanceHttpResponse
}
