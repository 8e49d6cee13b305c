/*
 * The result category of one capability bootstrap attempt.
 */
package com.alnemex.android.fast

enum class FastDirectAuxiliaryCapabilityBootstrapOutcome {
    Skipped,
    RemoteDurable,
    LocallyQueued,
    Rejected,
    Failed,
}
