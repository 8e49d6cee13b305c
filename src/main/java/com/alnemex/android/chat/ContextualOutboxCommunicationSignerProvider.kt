/*
 * Supplies the contextual transaction signer for an outbox message. A message that does not
 * support a communication identity gets null, and any other message gets the wallet chat signer
 * that the repository returns for the sender address.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletCommunicationContextualTransactionSigner

internal class ContextualOutboxCommunicationSignerProvider(
    private val walletRepository: WalletRepository?,
) : suspend (OutboxMessageEntity, String) -> WalletCommunicationContextualTransactionSigner? {
    override suspend fun invoke(
        outboxMessage: OutboxMessageEntity,
        senderAddress: String,
    ): WalletCommunicationContextualTransactionSigner? =
        if (!outboxMessage.supportsCommunicationIdentity()) {
            // Sending then goes ahead with no contextual signer, whatever the repository holds.
            null
        } else {
            // A null repository also yields a null signer.
            walletRepository?.walletV2ChatTransactionSigner(senderAddress)
        }
}
