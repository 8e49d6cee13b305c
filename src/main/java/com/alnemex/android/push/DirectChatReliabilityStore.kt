package com.alnemex.android.push

import android.content.Context

/**
 * Remembers, per peer, when a receipt last reached it over the direct chat backend.
 */
class DirectChatReliabilityStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("alnemex_direct_chat_reliability", Context.MODE_PRIVATE)

    fun noteDirectDelivery(peerAddress: String, atMillis: Long) {
        preferences.edit().putLong(peerAddress, atMillis).apply()
    }
}
