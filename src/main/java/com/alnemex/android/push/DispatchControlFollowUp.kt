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
    // With no stored row, an entity is built from the payload with no alias or invite role so
    // dispatch can still run; this function does not save it.
    val conversation = database.conversationDao().get(control.conversationId) ?: ConversationEntity(
        conversationId = control.conversationId,
        peerAddress = control.peerAddress,
        peerAlias = null,
        createdAtMillis = System.currentTimeMillis(),
        contactInviteRole = null,
    )
    // appContext must be non-null, because both the preferences store and the outbox drain enqueue
    // assert it with !!.
    dispatchConversationControlPayload(
        payload = control,
        conversation = conversation,
        walletRepository = walletRepository,
        database = database,
        preferencesStore = ContactChatPreferencesStore(appContext!!),
        logTag = "AlneMexPush",
        onAcceptedResponseReady = {
            AlneMexOutboxBackgroundDrainWorker.enqueue(
                context = appContext!!,
                reason = "push_control_ack_enqueued",
            )
        },
    )
}
