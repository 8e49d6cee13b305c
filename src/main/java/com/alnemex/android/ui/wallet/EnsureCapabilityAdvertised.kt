/*
 * Bundles a capability bootstrap runtime with one conversation and a finalization authority. When
 * run later as a suspend function, it asks the runtime to ensure the capability is advertised for
 * that conversation, passing the held authority as the frozen one.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapResult
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastLocalFinalizationAuthority

private class EnsureCapabilityAdvertised(
    private val runtime: FastDirectAuxiliaryCapabilityBootstrapRuntime,
    private val entity: ConversationEntity,
    private val authority: FastLocalFinalizationAuthority,
) : suspend () -> FastDirectAuxiliaryCapabilityBootstrapResult {
    override suspend operator fun invoke(): FastDirectAuxiliaryCapabilityBootstrapResult =
        runtime.ensureAdvertised(
            conversation = entity,
            frozenAuthority = authority,
        )
}
