package com.alnemex.android.wallet.privacy

import android.content.Context

/**
 * Creates the wallet privacy evidence database for the given context.
 */
fun interface WalletPrivacyDatabaseFactory {
    /**
     * The returned database's privacyDao() reaches all four privacy tables.
     */
    fun create(context: Context): WalletPrivacyDatabase
}
