/*
 * Wraps one conversation and the finalization authority it is expected to have, so that invoking
 * the object with no arguments runs the capability bootstrap for that pair.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapResult
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastLocalFinalizationAuthority

internal class FastMessageBootstrapResult(
    private val capabilityBootstrapRuntime: FastDirectAuxiliaryCapabilityBootstrapRuntime,
    private val conversation: ConversationEntity,
    private val expectedAuthority: FastLocalFinalizationAuthority,
) {
    /**
     * The authority captured at construction goes in as the frozen authority, so every invocation
     * passes the same conversation and authority.
     */
    suspend operator fun invoke(): FastDirectAuxiliaryCapabilityBootstrapResult = capabilityBootstrapRuntime.ensureAdvertised(
        conversation = conversation,
        frozenAuthority = expectedAuthority,
    )
}
