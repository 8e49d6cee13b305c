package com.alnemex.android.fast

/**
 * Outcome of a local finalization.
 */
sealed interface FastLocalFinalization {
    /** Local finalization was applied. */
    data object Applied : FastLocalFinalization

    /** Local finalization was deferred. */
    data object Deferred : FastLocalFinalization
}
