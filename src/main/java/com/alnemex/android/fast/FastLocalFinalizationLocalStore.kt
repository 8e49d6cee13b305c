/*
 * Declares, as suspend calls, what the finalization coordinator asks of the local message store.
 * Each call is keyed by a handoff, an authority or an owner provenance.
 */
package com.alnemex.android.fast

/**
 * The local message store as the finalization coordinator sees it.
 */
internal interface FastLocalFinalizationLocalStore {
    suspend fun isTransportAuthorized(handoff: FastLocalFinalizationHandoff): Boolean

    suspend fun cancelConversationOperations(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
    )

    suspend fun discardOwnedPreparedIntent(
        owner: FastLocalMessageOwnerProvenance,
        drainOwnerAuthority: FastLocalFinalizationAuthority?,
    ): Boolean

    /**
     * Null means no pin was taken. A returned pin is Closeable and answers isCurrent for as long
     * as it is held.
     */
    suspend fun acquireFinalizationOperationPin(
        authority: FastLocalFinalizationAuthority,
    ): FastLocalFinalizationOperationPin?

    suspend fun loadAwaitingTransportEnvelope(
        handoff: FastLocalFinalizationHandoff,
    ): FastMessageEnvelope?

    suspend fun finalizeRemoteDurable(handoff: FastLocalFinalizationHandoff): FastLocalFinalization

    suspend fun finalizeTransportFailure(handoff: FastLocalFinalizationHandoff): FastLocalFinalization
}
