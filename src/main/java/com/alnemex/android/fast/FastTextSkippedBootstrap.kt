package com.alnemex.android.fast

import com.alnemex.android.db.ConversationEntity

/** No-op bootstrap that always reports a skipped capability bootstrap. */
internal val fastTextSkippedBootstrap: suspend (
    ConversationEntity,
    FastLocalFinalizationAuthority,
) -> FastDirectAuxiliaryCapabilityBootstrapResult = { _, _ ->
    FastDirectAuxiliaryCapabilityBootstrapResult(FastDirectAuxiliaryCapabilityBootstrapOutcome.Skipped)
}
