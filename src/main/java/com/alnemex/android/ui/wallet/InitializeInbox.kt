/*
 * Sets the inbox's wallet address, then refreshes from the store and processes pending contact
 * ingress, in that order.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabaseProvider
import java.util.Locale

internal suspend fun initializeInbox(context: Context) {
    val database = AlneMexDatabaseProvider.get(context.applicationContext)
    // " AB " becomes "ab"; a missing wallet or a blank address gives null.
    ContactInviteDeepLinkInbox.activeWalletAddress = database.walletDao().getWallet()
        ?.address
        ?.trim()
        ?.lowercase(Locale.US)
        ?.takeIf(String::isNotEmpty)
    ContactInviteDeepLinkInbox.refreshFromStore()
    ContactInviteDeepLinkInbox.processPendingContactIngress()
}
