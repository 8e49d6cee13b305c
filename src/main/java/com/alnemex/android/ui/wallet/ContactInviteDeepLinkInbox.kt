package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.protocol.Hashing
import java.util.Locale

/**
 * Trimming and lowercasing mean " Bob@x " and "bob@x" map to one conversation id.
 */
private fun contactInviteConversationId(peerAddress: String): String =
    "peer_" + Hashing.sha256Hex(peerAddress.trim().lowercase(Locale.US)).take(24)

/**
 * A peer counts as deleted if either its contact or its derived conversation is deleted.
 */
internal suspend fun isDeletedContactInvitePeer(database: AlneMexDatabase, peerAddress: String): Boolean {
    if (AlneMexLocalTruthPolicy.isContactDeleted(database, peerAddress))
        return true
    return AlneMexLocalTruthPolicy.isConversationDeleted(
        database = database,
        conversationId = contactInviteConversationId(peerAddress),
        peerAddress = peerAddress,
    )
}
