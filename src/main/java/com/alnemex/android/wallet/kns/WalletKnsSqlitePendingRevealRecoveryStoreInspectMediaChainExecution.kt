/*
 * Returns the persisted execution snapshot for a media-chain ticket, passing the ticket's handle
 * to be spared from pruning and checking the ticket against the stored payload before reading it.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.inspectMediaChainExecution(
    inspectedAtMillis: Long,
    ticket: WalletKnsMediaChainExecutionTicket,
): WalletKnsPersistedMediaChainExecutionSnapshot {
    pruneExpiredAuthenticated(inspectedAtMillis, ticket.recoveryHandle)
    val payload = decodeAndValidate(requiredRecord(ticket.recoveryHandle))
    validateMediaChainTicket(ticket, payload)
    return payload.persistedMediaChainExecutionSnapshot()
}
