/*
 * Runs one direct-send admission check for a fixed database, conversation and expected owner,
 * callable as a bare invoke.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase

internal class DirectSendAdmissionBlock(
    private val chatSendUseCase: ChatSendUseCase,
    private val database: AlneMexDatabase,
    private val entity: ConversationEntity,
    private val owner: ProcessOwnedSendExpectedOwner,
) {
    /**
     * Passes no reservation or control timestamp but asks for local tracking; any exception from
     * the check reaches the caller uncaught.
     */
    suspend operator fun invoke() {
        // Admission check only: no message text and no attachment are sent.
        chatSendUseCase.requireDirectSendAdmission(
            database = database,
            conversation = entity,
            normalizedPayload = "",
            reservation = null,
            expectedOwner = owner,
            trackLocally = true,
            controlCreatedAtMillis = null,
        )
    }
}
