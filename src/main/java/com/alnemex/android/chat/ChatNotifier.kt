package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.ui.wallet.AlneMexWalletSessionEvents

/**
 * Asks the wallet UI to reload its contact and conversation lists after the sync learned new
 * aliases.
 */
internal object ChatNotifier {
    fun showContactRefresh(context: Context) {
        AlneMexWalletSessionEvents.requestReload()
    }
}

internal fun Context.requestConversationsListRefresh() = ChatNotifier.showContactRefresh(this)
