/*
 * Wraps the dispatch of a conversation control payload in a suspend lambda so it can either be
 * queued on the post-commit sink or run inline.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.chat.ConversationControlPayload
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.WalletRepository

// Hands the follow-up to the post-commit sink when present, otherwise runs it right away.
internal suspend fun deferOrRunControlFollowUp(
    sink: AlneMexPushPostCommitEffectSink?,
    payload: ConversationControlPayload,
    database: AlneMexDatabase,
    walletRepository: WalletRepository,
    appContext: Context?,
) {
    // The lambda captures every argument, so the sink can run it later with no parameters.
    val followUp: suspend () -> Unit = {
        dispatchControlFollowUp(
            database = database,
            control = payload,
            walletRepository = walletRepository,
            appContext = appContext,
        )
    }
    if (sink != null) {
        sink.defer(followUp)
    } else {
        // With no sink, the dispatch finishes before this function returns.
        followUp()
    }
}
