/*
 * Prepares the chain response proof for a control payload without dispatching it. It resolves the
 * conversation the same way the control follow-up does, then calls
 * prepareLiveAcceptedChainResponse with the wallet, the database and a preferences store.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContactInviteLiveAcceptedResponseProof
import com.alnemex.android.chat.ConversationControlPayload
import com.alnemex.android.chat.prepareLiveAcceptedChainResponse
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.WalletRepository

internal suspend fun prepareLiveAcceptedResponse(
    payload: ConversationControlPayload,
    database: AlneMexDatabase,
    walletRepository: WalletRepository,
    appContext: Context?,
): ContactInviteLiveAcceptedResponseProof? {
    // When the DAO has no row, a ConversationEntity is built from the payload's id and peer
    // address, with the current time as its creation time.
    val conversation = database.conversationDao().get(payload.conversationId) ?: ConversationEntity(
        id = payload.conversationId,
        peerAddress = payload.peerAddress,
        alias = null,
        createdAtMillis = System.currentTimeMillis(),
        lastMessageAtMillis = null,
    )
    // Whatever the preparer returns is passed back, null included; a null appContext throws before
    // it runs.
    return prepareLiveAcceptedChainResponse(
        control = payload,
        conversation = conversation,
        walletRepository = walletRepository,
        database = database,
        contactPreferencesStore = ContactChatPreferencesStore(appContext!!),
    )
}
