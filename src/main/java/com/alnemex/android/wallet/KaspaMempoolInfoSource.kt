/*
 * Supplies the current mempool size as a count fetched by a suspending call.
 */
package com.alnemex.android.wallet

interface KaspaMempoolInfoSource {
    suspend fun fetchMempoolSize(): Long
}
