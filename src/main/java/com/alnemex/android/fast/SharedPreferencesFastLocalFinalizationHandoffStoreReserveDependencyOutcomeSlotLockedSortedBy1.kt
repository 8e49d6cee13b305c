package com.alnemex.android.fast

// Orders (key, dependency outcome record) pairs by observation time, oldest first.
class SharedPreferencesFastLocalFinalizationHandoffStoreReserveDependencyOutcomeSlotLockedSortedBy1<T> : Comparator<T> {

    /**
     * Throws ClassCastException unless each element is a Pair whose second value is a dependency
     * outcome record.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            ((a as Pair<*, *>).second as FastLocalFinalizationDependencyOutcomeRecord).observedAtMillis,
            ((b as Pair<*, *>).second as FastLocalFinalizationDependencyOutcomeRecord).observedAtMillis,
        )
    }
}
