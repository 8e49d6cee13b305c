/*
 * Asks the bootstrap runtime to make sure a conversation's auxiliary capability is advertised,
 * passing through the expected local finalization authority and returning the runtime's result
 * unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapResult
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastLocalFinalizationAuthority

internal suspend fun FastDirectAuxiliaryCapabilityBootstrapRuntime.ensureFastTextAdvertised(
    conversation: ConversationEntity,
    expectedAuthority: FastLocalFinalizationAuthority,
): FastDirectAuxiliaryCapabilityBootstrapResult {
    return ensureAdvertised(conversation, expectedAuthority)
}
