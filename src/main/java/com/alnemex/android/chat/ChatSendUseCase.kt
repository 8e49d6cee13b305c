package com.alnemex.android.chat

import com.alnemex.android.core.NativeContextualAliases
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKasiaEncryptedMessage
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.ContextualAliasPolicy

class ChatSendUseCase {
    /**
     * A clock as a function value.
     */
    private object CurrentTimeMillis : () -> Long {
        override fun invoke(): Long = System.currentTimeMillis()
    }

    private suspend fun deriveKasiaOutgoingBaseAliasDerived(
        wallet: StoredWallet,
        entity: ConversationEntity
    ): NativeContextualAliases? {
        // Any failure, including while remembering the aliases, yields null.
        return runCatching {
            // When no preferences store is present, the aliases are still returned, just not
            // remembered.
            NativeAlneMexCore.deriveContextualAliases(wallet.privateKeyHex, entity.peerAddress).also { aliases ->
                contactPreferencesStore?.rememberDeterministicAliases(
                    peerAddress = entity.peerAddress,
                    myAlias = aliases.myAlias,
                    theirAlias = aliases.theirAlias
                )
            }
        }.getOrNull()
    }

    private suspend fun deriveRoutingAliasDerived(
        senderAddress: String,
        receiverAddress: String,
        visiblePush: Boolean
    ): String {
        // No fallback route exists: a null from the policy aborts the send with
        // IllegalStateException.
        return ContextualAliasPolicy.canonicalModernRouteAlias(
            senderAddress = senderAddress,
            receiverAddress = receiverAddress,
            visiblePush = visiblePush
        ) ?: throw IllegalStateException("Moderne AlneMex-Route konnte nicht abgeleitet werden.")
    }

    private suspend fun enqueueDirectSendAdmissionDerived(
        database: AlneMexDatabase,
        entity: ConversationEntity,
        normalizedPayload: String,
        spec: ContactInviteChainReservationSpec,
        owner: ProcessOwnedSendExpectedOwner,
        trackLocally: Boolean,
        controlCreatedAtMillis: Long?
    ) {
        // Any exception from admission propagates to the caller, so nothing is enqueued on
        // rejection.
        requireDirectSendAdmission(
            database = database,
            entity = entity,
            normalizedPayload = normalizedPayload,
            spec = spec,
            owner = owner,
            trackLocally = trackLocally,
            controlCreatedAtMillis = controlCreatedAtMillis
        )
    }

    private fun rememberPlainTextRouteDecisionDerived(
        conversation: ConversationEntity,
        routeDecision: KasiaRouteDecision
    ) {
        // Does nothing without a preferences store; the protocol family is always recorded as
        // "plainText" for this path.
        contactPreferencesStore?.rememberRouteDecision(
            peerAddress = conversation.peerAddress,
            protocolFamily = "plainText",
            routeName = routeDecision.route,
            reason = routeDecision.reason,
            routeAlias = routeDecision.alias
        )
    }

    private suspend fun encryptKasiaDerived(
        recipientPublicKeyHex: String,
        encryptedPlaintext: String
    ): NativeKasiaEncryptedMessage {
        return NativeAlneMexCore.encryptKasiaUtf8(recipientPublicKeyHex, encryptedPlaintext)
    }

    private suspend fun outboundSenderAddressDerived(storedWallet: StoredWallet): String {
        // The chat sender route's address takes precedence; the stored wallet address is used only
        // when that route or its address is null.
        return walletRepository.walletV2ChatSenderRoute()?.address ?: storedWallet.address
    }

}
