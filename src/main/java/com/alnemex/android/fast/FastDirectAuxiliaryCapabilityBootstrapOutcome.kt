package com.alnemex.android.fast

/**
 * Skipped means nothing was sent; Failed means sendControl returned null.
 */
internal enum class FastDirectAuxiliaryCapabilityBootstrapOutcome {
    Skipped,
    RemoteDurable,
    LocallyQueued,
    Rejected,
    Failed,
}
