/*
 * Decides what to do when an indexer handshake or message arrives for a transaction that may
 * already have a stored message row. A row matches the incoming data only when conversation,
 * sender and direction all agree.
 */
package com.alnemex.android.db

internal object IndexerMessageBindingPolicy {
    fun authoritativeHandshakeAction(
        existing: MessageEntity?,
        conversationId: String,
        senderAddress: String,
        direction: String,
    ): AuthoritativeIndexerHandshakeBindingAction {
        // No stored row means nothing can conflict.
        if (existing == null) return AuthoritativeIndexerHandshakeBindingAction.Accept
        val stableHandshake = existing.payloadType.equals("alnemex/handshake", ignoreCase = true)
        // Indexer control rows and push placeholders may be moved to the authoritative binding.
        val rehomeableControlRow = existing.payloadType.equals("alnemex/indexer-handshake", ignoreCase = true) ||
            existing.payloadType.startsWith("alnemex/push-", ignoreCase = true)
        // The branches are tested in order. A push placeholder or indexer handshake row is
        // accepted if it matches and otherwise rehomed. A stable handshake is accepted only if it
        // matches. Anything else, including a mismatched stable handshake, is rejected as a
        // transaction collision.
        return when {
            rehomeableControlRow && hasExactBinding(existing, conversationId, senderAddress, direction) ->
                AuthoritativeIndexerHandshakeBindingAction.Accept
            rehomeableControlRow ->
                AuthoritativeIndexerHandshakeBindingAction.RehomeControlRow
            stableHandshake && hasExactBinding(existing, conversationId, senderAddress, direction) ->
                AuthoritativeIndexerHandshakeBindingAction.Accept
            else ->
                AuthoritativeIndexerHandshakeBindingAction.RejectTxCollision
        }
    }

    /**
     * Only a push placeholder whose binding matches exactly may be upgraded.
     */
    fun canUpgradePushPlaceholder(
        existing: MessageEntity,
        conversationId: String,
        senderAddress: String,
        direction: String,
    ): Boolean {
        return existing.payloadType.startsWith("alnemex/push-", ignoreCase = true) &&
            hasExactBinding(existing, conversationId, senderAddress, direction)
    }

    private fun hasExactBinding(
        existing: MessageEntity,
        conversationId: String,
        senderAddress: String,
        direction: String,
    ): Boolean {
        // conversationId must match exactly, while sender and direction match after trimming and
        // lowercasing.
        return existing.conversationId == conversationId &&
            existing.senderAddress.canonical() == senderAddress.canonical() &&
            existing.direction.canonical() == direction.canonical()
    }
}
