/*
 * Reads the mempool size through the gateway client's own fetch call.
 */
package com.alnemex.android.wallet

private suspend fun AlneMexNodeGatewayClient.fetchGatewayMempoolSize(): Long =
    fetchMempoolSize()
