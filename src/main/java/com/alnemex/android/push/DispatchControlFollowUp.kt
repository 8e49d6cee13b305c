/*
 * Runs the follow-up for a conversation control payload. It loads the conversation named by the
 * payload, or builds a ConversationEntity from the payload when the DAO has none. It then passes
 * that conversation to dispatchConversationControlPayload, along with the wallet, the database, a
 * preferences store and a callback that schedules the outbox drain worker.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ConversationControlPayload
import com.alnemex.android.chat.AlneMexOutboxBackgroundDrainWorker
import com.alnemex.android.chat.dispatchConversationControlPayload
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.WalletRepository

internal suspend fun dispatchControlFollowUp(
    database: AlneMexDatabase,
    control: ConversationControlPayload,
    walletRepository: WalletRepository,
    appContext: Context?,
) {
    // In the fallback entity, the id and peer address come from the payload, the alias and
    // last-message time are null, and the creation time is the current time; this function does
    // not insert it.
    val conversation = database.conversationDao().get(control.conversationId) ?: ConversationEntity(
        id = control.conversationId,
        peerAddress = control.peerAddress,
        alias = null,
        createdAtMillis = System.currentTimeMillis(),
        lastMessageAtMillis = null,
    )
    // A null appContext throws NullPointerException when the preferences store is built, before
    // dispatch starts.
    dispatchConversationControlPayload(
        control = control,
        conversation = conversation,
        walletRepository = walletRepository,
        database = database,
        contactPreferencesStore = ContactChatPreferencesStore(appContext!!),
        logTag = "AlneMexPush",
        onChainEnqueued = {
            AlneMexOutboxBackgroundDrainWorker.enqueue(
                context = appContext!!,
                reason = "push_control_ack_enqueued",
            )
        },
    )
}
