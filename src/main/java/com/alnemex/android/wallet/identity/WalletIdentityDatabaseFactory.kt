/*
 * Single-method interface that builds the identity database from a Context.
 */
package com.alnemex.android.wallet.identity

import android.content.Context

fun interface WalletIdentityDatabaseFactory {
    fun create(context: Context): WalletIdentityDatabase
}
