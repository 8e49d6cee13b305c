/*
 * Makes sure the conversation's direct fast capability is advertised for the given finalization
 * authority, running that call through runBestEffortDirectFastCapabilityBootstrap and returning
 * whatever result it produces.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapResult
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastLocalFinalizationAuthority
import com.alnemex.android.fast.runBestEffortDirectFastCapabilityBootstrap

internal class FastAttachmentBootstrap(
    private val capabilityBootstrapRuntime: FastDirectAuxiliaryCapabilityBootstrapRuntime
) {
    suspend operator fun invoke(
        conversation: ConversationEntity,
        authority: FastLocalFinalizationAuthority
    ): FastDirectAuxiliaryCapabilityBootstrapResult {
        // The advertisement is passed as a suspend lambda rather than run here, so the helper
        // decides how it executes and what result is reported.
        return runBestEffortDirectFastCapabilityBootstrap(bootstrap = {
            capabilityBootstrapRuntime.ensureAdvertised(conversation, authority)
        })
    }
}
