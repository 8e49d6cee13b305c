/*
 * Declares the suspend persistence operations for outbound fast messages, extending the local
 * finalization store contract.
 */
package com.alnemex.android.fast

internal interface FastMessageLocalStore : FastLocalFinalizationLocalStore {
    suspend fun saveOutboundPending(
        conversationId: String,
        envelope: FastMessageEnvelope,
        localPreviewText: String? = null,
        updateConversationActivity: Boolean = true,
        expectedAuthority: FastLocalFinalizationAuthority? = null,
    ): FastLocalSaveResult

    /**
     * Returns a nullable authority of the same type that saveOutboundPending accepts as
     * expectedAuthority.
     */
    suspend fun captureFinalizationAuthority(
        ownerAddressHint: String?,
        expectedAuthority: FastLocalFinalizationAuthority?,
    ): FastLocalFinalizationAuthority?

    suspend fun markSent(fastMessageId: String): Int
    suspend fun markFailed(fastMessageId: String): Int
}
