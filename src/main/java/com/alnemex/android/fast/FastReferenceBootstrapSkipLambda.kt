/*
 * Always reports the direct auxiliary capability bootstrap as Skipped, whatever conversation or
 * local finalization authority it is given, so no bootstrap work runs through it.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.ConversationEntity

internal class FastReferenceBootstrapSkipLambda : suspend (
    ConversationEntity,
    FastLocalFinalizationAuthority?,
) -> FastDirectAuxiliaryCapabilityBootstrapResult {
    override suspend fun invoke(
        directReceiverConversation: ConversationEntity,
        localFinalizationAuthority: FastLocalFinalizationAuthority?,
    ): FastDirectAuxiliaryCapabilityBootstrapResult = FastDirectAuxiliaryCapabilityBootstrapResult(
        FastDirectAuxiliaryCapabilityBootstrapOutcome.Skipped,
    )
}
