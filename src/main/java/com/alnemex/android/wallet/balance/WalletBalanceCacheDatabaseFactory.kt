/*
 * Builds the cache database from a Context, so the provider can use persistent or in-memory
 * builds.
 */
package com.alnemex.android.wallet.balance

import android.content.Context

internal fun interface WalletBalanceCacheDatabaseFactory {
    fun create(context: Context): WalletBalanceCacheDatabase
}
