/*
 * Keeps the fast message id that completed each record and wallet pair in private shared
 * preferences. A check passes only when the stored id matches exactly, so a different id for the
 * same trio reads as not completed.
 */
package com.alnemex.android.growth

import android.content.Context
import android.content.SharedPreferences

internal class DirectInviteFastCompletionStore(
    context: Context,
) {
    private val preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun isCompleted(
        recordId: String,
        fastMessageId: String,
        localWallet: String,
        peerWallet: String,
    ): Boolean = preferences.getString(completionKey(recordId, localWallet, peerWallet), null) == fastMessageId

    /**
     * Writes synchronously with commit and returns whether the write succeeded; a later call for
     * the same trio overwrites the stored id.
     */
    fun markCompleted(
        recordId: String,
        fastMessageId: String,
        localWallet: String,
        peerWallet: String,
    ): Boolean =
        preferences.edit()
            .putString(completionKey(recordId, localWallet, peerWallet), fastMessageId)
            .commit()

    /**
     * NUL separators keep different id triples from joining into the same text, as with "ab","c"
     * versus "a","bc".
     */
    private fun completionKey(
        recordId: String,
        localWallet: String,
        peerWallet: String,
    ): String = "completed_${sha256Hex("$recordId\u0000$localWallet\u0000$peerWallet".toByteArray(Charsets.UTF_8))}"

    private companion object {
        // Remembers which fast message completed each record and wallet pair, keyed by a hash of those ids.
        const val FILE_NAME: String = "alnemex_direct_invite_fast_completion_v1"
    }
}
