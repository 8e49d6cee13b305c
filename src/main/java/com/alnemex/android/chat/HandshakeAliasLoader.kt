/*
 * Gathers the two aliases a handshake needs: the local outgoing base alias derived from wallet and
 * conversation, and the alias last learned for the peer.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity

internal class HandshakeAliasLoader(
    private val chatSendUseCase: ChatSendUseCase,
    private val wallet: StoredWallet,
    private val entity: ConversationEntity,
) {
    suspend operator fun invoke(): Pair<String, String?> {
        val localBaseAlias =
            chatSendUseCase.deriveKasiaOutgoingBaseAlias(wallet, entity)
        // This is null when there is no preferences store, no saved entry or alias, or the stored
        // alias fails isKasiaBaseAlias.
        val learnedRouteAlias =
            chatSendUseCase.contactPreferencesStore
                ?.load(entity.peerAddress)
                ?.lastKasiaAlias
                ?.takeIf { it.isKasiaBaseAlias() }
        return localBaseAlias to learnedRouteAlias
    }
}
